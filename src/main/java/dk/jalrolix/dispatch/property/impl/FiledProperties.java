package dk.jalrolix.dispatch.property.impl;

import dk.jalrolix.dispatch.property.DefaultPropertySet;
import dk.jalrolix.dispatch.property.PropertySet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The {@link FiledProperties} class is responsible for loading and storing a
 * propertySet to a file.
 */
public class FiledProperties extends DefaultPropertySet {
    protected final static Logger log = Logger.getLogger(FiledProperties.class.getName());
    private final File file;
    private static final String VERSION_SET_ID = "_versionMap";

    /**
     * {@link File} where values are normally located on file system<br>
     * Files for this type are named as
     * <code>propertySetId + FILE_EXTENSION</code>
     */
    private static File getBasedir(String tenantId) {
        // The path is relative to the working directory. Example: tenant "t1" and set "abc" give
        // t1/properties/abc.prop.
        return new File(tenantId + File.separator + "properties");
    }

    private final static String FILE_EXTENSION = ".prop";

    /**
     * Return the directory to scan for updates
     */
    private static File getBasedirUpdate(String tenantId) {
        return new File(tenantId + File.separator + "properties-update");
    }

    /**
     * Update files are named by set id, optionally followed by "-" and extra text. Example:
     * abc-2.prop-update updates set "abc".
     */
    private final static String FILE_EXTENSION_UPDATE = ".prop-update";

    /**
     * Return the directory where dump files are written
     */
    private static File getBasedirDump(String tenantId) {
        return new File(tenantId + File.separator + "properties-dump");
    }

    private final static String FILE_EXTENSION_DUMP = ".prop-dump";

    /**
     * Convert a propertySet into a dump file for debugging and analysis
     * 
     * @param propertySet
     * @throws IOException
     */
    public static void dumpProperties(PropertySet propertySet, String tenantId) throws IOException {
        // The dump directory is never created here. Without it every dump fails.
        if (getBasedirDump(tenantId).exists()) {
            final FiledProperties fp = new FiledProperties(propertySet, tenantId);
            try {
                fp.store(tenantId);
                log.log(Level.INFO, String.format("ProertySet dump completed, id=%s, file=%s", propertySet.getId(), fp.file.getAbsolutePath()));
                return;
            } catch (IOException e) {
                log.log(Level.WARNING, String.format("ProertySet dump failed, id=%s, file=%s", propertySet.getId(), fp.file.getAbsolutePath()), e);
                throw e;
            }
        }
        // Reached only when the dump directory is missing.
        throw new IOException("dump directory does not exist");
    }

    /**
     * This constructor creates a {@link FiledProperties} filled with content
     * from a {@link PropertySet}. See
     * {@link FiledProperties#dumpProperties(PropertySet, String)}
     * 
     * @param propertySet
     */
    private FiledProperties(PropertySet propertySet, String tenantId) {
        super(propertySet.getId());
        this.properties = propertySet.getProperties();
        // Dumps go to tenant/properties-dump/<id>.prop-dump and overwrite any earlier dump of the
        // same set.
        this.file = new File(getBasedirDump(tenantId), propertySet.getId() + FILE_EXTENSION_DUMP);
    }

    /**
     * Create a properties set from a file named propertySetId + FILE_EXTENSION.
     * If the file exists, it is loaded, otherwise an empty properties is
     * created
     * 
     * @param propertySetId
     * @throws IOException
     */
    public FiledProperties(String propertySetId, String tenantId) throws IOException {
        this(propertySetId, getBasedir(tenantId), propertySetId + FILE_EXTENSION);
    }

    /**
     * Constructor. This is the most general constructor to load the properties
     * 
     * @param propertySetId
     * @param basedir
     * @param filename
     * @throws IOException
     */
    private FiledProperties(String propertySetId, File basedir, String filename) throws IOException {
        super(propertySetId);
        this.file = new File(basedir, filename);
        // A missing file is not an error. The set is simply not loaded from disk.
        if (file.exists()) {
            log.info("Loading properties from file=" + file.getAbsolutePath());
            load();
        }
    }

    public String getFileName() {
        return file.getName();
    }

    /**
     * Load all properties from disk. This can be called periodically to update
     * the content
     * 
     * @return
     */
    public static List<FiledProperties> loadPropertySets(String tenant) {
        List<FiledProperties> list = new LinkedList<>();
        try {
            if (getBasedir(tenant).exists()) {
                // If listFiles returns null, the loop throws and the outer catch logs it, so the
                // method returns whatever was collected.
                File[] files = getBasedir(tenant).listFiles((dir, name) -> name.endsWith(FILE_EXTENSION));

                for (File f : files) {
                    try {
                        String s = f.getName();
                        // Strips the extension. Example: "abc.prop" gives id "abc".
                        String id = s.substring(0, s.length() - FILE_EXTENSION.length());
                        // The version map file shares the directory but is not a property set.
                        if (!id.equals(VERSION_SET_ID)) {
                            FiledProperties fp = new FiledProperties(id, tenant);
                            list.add(fp);
                        }
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Could not load filed property set, file=" + f.getAbsolutePath(), e);
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not load filed properties", e);
        }
        return list;
    }

    /**
     * Load all update properties from disk. This can be called periodically to
     * update the content.
     * 
     * This method create instances of {@link FiledProperties} with the update
     * content. The caller of the method must load the actual corresponding
     * {@link PropertySet}. {@link PropertySet}s for which there is no
     * corresponding files are not included in the list.
     * 
     * @return
     */
    public static List<FiledProperties> loadPropertySetUpdates(String tenant) {
        List<FiledProperties> list = new LinkedList<>();
        try {
            if (getBasedirUpdate(tenant).exists()) {
                File[] files = getBasedirUpdate(tenant).listFiles((dir, name) -> name.endsWith(FILE_EXTENSION_UPDATE));
                for (File f : files) {
                    try {
                        String s = f.getName();
                        String id = s.substring(0, s.length() - FILE_EXTENSION_UPDATE.length());
                        // Remove any extension from the id. This enables other
                        // to add metadata to the update file
                        if (id.contains("-")) {
                            // Everything from the first "-" is dropped, so a set whose id contains
                            // "-" cannot be targeted by an update file.
                            id = id.substring(0, id.indexOf("-"));
                        }

                        // The real file name is kept so that archiving renames exactly the file
                        // that was loaded.
                        FiledProperties fp = new FiledProperties(id, getBasedirUpdate(tenant), s);
                        list.add(fp);
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Could not load filed property update set, file=" + f.getAbsolutePath(), e);
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not load filed update properties", e);
        }
        return list;
    }

    /**
     * This method archive the update file that was loaded when the
     * {@link FiledProperties} was created from an update file by adding the
     * extension <code>-done</code>. This method should only be called if the
     * update content were successfully applied to the {@link PropertySet}
     * 
     * @return <code>true</code> if the rename was successful
     */
    public boolean archiveUpdateFile() {
        // The archived name, e.g. abc.prop-update-done, no longer ends with the update extension,
        // so it is not picked up again. renameTo reports failure by returning false.
        return file.renameTo(new File(file.getParentFile(), file.getName() + "-done"));
    }

    private void load() throws IOException {
        FileInputStream in = new FileInputStream(file);
        Properties prop = new Properties();
        // The file must be in the Properties XML format, otherwise an exception is thrown.
        prop.loadFromXML(in);
        in.close();
        // Properties keys are unique, so toMap cannot hit a duplicate key.
        properties = prop.entrySet().stream().collect(Collectors.toMap(e -> (String) e.getKey(), e -> (String) e.getValue()));
    }

    private void store(String tenantId) throws IOException {
        Properties prop = new Properties();
        prop.putAll(properties);
        FileOutputStream out = new FileOutputStream(file);
        // The header comment records the tenant and the current date.
        prop.storeToXML(out, tenantId + " dump " + LocalDate.now());
        out.close();
    }

}
