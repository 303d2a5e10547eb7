package dk.jalrolix.dispatch.property.impl;

import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.DefaultPropertySet;
import dk.jalrolix.dispatch.property.PropertyResourceService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.Version;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * This class implements the {@link PropertyService} to store
 * {@link PropertySet}s as XML documents in the database.
 * 
 * Some {@link PropertySet}s load content from the XML files in the
 * {@link FiledProperties} class when the {@link PropertySet} is initially
 * activated.
 */
public class PropertyServiceImpl extends AbstractResourceService<PropertySet> implements PropertyService, MonitorableService {

    /**
     * A property in an update file whose value is exactly this marker is passed on as null.
     */
    private final static String DELETE_COMMAND = "!$!DELETE!$!";
    /**
     * Filled once during activation, keyed by set id.
     */
    private final Map<String, FiledProperties> maps = new TreeMap<>();

    /**
     * Set that keep the file names of all update files that could not be moved
     * to an archive
     */
    private final Set<String> quarantine = new HashSet<>();
    /**
     * Created in activate. deactivate assumes activate has run.
     */
    private ScheduledExecutorService timer;
    private final PropertyUtils propertyUtils;
    private final Map<String, FeatureConfigurationMonitor> featureMonitors = new ConcurrentHashMap<>();
    private final Map<Class<? extends PropertyResourceService<?>>, PropertyResourceService<?>> propertyResourceServices = new ConcurrentHashMap<>();

    /**
     * Create the service without OSGi activation
     * 
     * @param propertyUtils
     */
    public PropertyServiceImpl(PropertyUtils propertyUtils) {
        this.tenantId = propertyUtils.getTenantId();
        this.propertyUtils = propertyUtils;
    }

    /**
     * computeIfAbsent on the concurrent map gives one instance per class. The supplier is called
     * only when none exists.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <R extends PropertyResourceService<?>> R getPropertyResourceService(Class<R> type, Supplier<R> supplier) {
        // Supress warning - cast of R is ok because the id is guaranteed to be
        // the class R
        R service = (R) propertyResourceServices.computeIfAbsent(type, x -> supplier.get());
        return service;
    }

    @Override
    public void deactivate() {
        super.deactivate();
        timer.shutdown();
    }

    @Override
    public void activate(ResourcesStorageInterface<PropertySet> storage, PropertyService propertyService) {
        // Load all {@link PropertySets} from disk
        loadFiledProperties();

        // Migrate existing {@link PropertySets} from disk to the DB
        migrateFiledProperties(storage);

        // Polling for update files starts only after the storage is activated.
        super.activate(storage, this);
        timer = TenantExecutors.newSingleThreadScheduledExecutor(this.getTenantId(), "Property loader");
        // The first run is after 10 s, then every 30 s. The single thread means runs never
        // overlap, so the quarantine set is only touched by that thread.
        timer.scheduleAtFixedRate(this::updateProperties, 10, 30, TimeUnit.SECONDS);
        resourceUpdated().addSideEffectHandler((s, r) -> {
            log.log(Level.INFO, "PropertySet changed, id=" + r.getUpdated().getId() + ", employeeId="
                    + r.getUpdated().getVersion().getEditorId());
        });
    }

    /**
     * Load all XML files into the cache
     */
    private void loadFiledProperties() {
        try {
            log.info("Property Service activated");
            List<FiledProperties> sets = FiledProperties.loadPropertySets(getTenantId());
            for (FiledProperties ps : sets) {
                maps.put(ps.getId(), ps);
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Could not load filed properties", ex);
        }
    }

    /**
     * Only sets missing from trunk are created. Database content is never overwritten by files.
     */
    private void migrateFiledProperties(ResourcesStorageInterface<PropertySet> storage) {
        log.info("Version numbers: Property (" + storage.getVersionController().getCurrentVersion().getId() + ")");
        for (FiledProperties fp : maps.values()) {
            PropertySet res = storage.getResource(fp.getId(), ResourceBranchFilter.trunk);
            if (res == null) {
                try {
                    storage.createResource(fp, getVersionModifierFactory().getVersionModifier(Version.Users.migration), false);
                } catch (StorageException e) {
                    log.log(Level.SEVERE, "Could not migrate filed property set, id " + fp.getId(), e);
                }
            }
        }
    }

    /**
     * Load all available updates from file and apply them to the corresponding
     * {@link PropertySet}s. After the update, the update file is archived by
     * renaming it; files that could not be archived are quarantined and not
     * applied again.
     */
    private void updateProperties() {
        List<FiledProperties> updates = FiledProperties.loadPropertySetUpdates(getTenantId());
        for (FiledProperties fp : updates) {
            PropertySet res = storage.getResource(fp.getId(), ResourceBranchFilter.trunk);
            // Updates for sets that are not in trunk are skipped, and their files stay in place to
            // be retried on every run.
            if (res != null) {
                // A quarantined file is taken out of quarantine and not applied again; only
                // archiving is retried. If archiving fails again, it goes back into quarantine.
                // Quarantine is held in memory only.
                if (!quarantine.remove(fp.getFileName())) {
                    // Create a replacement list where DELETE_COMMAND is
                    // replaced by null
                    Map<String, String> properties = new HashMap<>(fp.getProperties());
                    properties.replaceAll((k, v) -> v.equals(DELETE_COMMAND) ? null : v);
                    addResourceProperties(fp.getId(), properties, getVersionModifierFactory().getVersionModifier(res, Version.Users.service));
                    log.log(Level.WARNING, "Updated property set, id=" + fp.getId() + ", filename=" + fp.getFileName());
                }
                try {
                    if (fp.archiveUpdateFile()) {
                        log.log(Level.INFO, "Updated property set archived, id=" + fp.getId() + ", filename=" + fp.getFileName());
                    } else {
                        log.log(Level.SEVERE, "Could not archive update property set, id=" + fp.getId() + ", filename=" + fp.getFileName());
                        quarantine.add(fp.getFileName());
                    }
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "Could not archive update property set, id=" + fp.getId() + ", filename=" + fp.getFileName(), ex);
                    quarantine.add(fp.getFileName());
                }
            }
        }
    }

    @Override
    public PropertySet getResource(String setId, ResourceBranchFilter branch) {
        PropertySet p = super.getResource(setId, ResourceBranchFilter.trunk);
        // A set not yet stored is created empty on first access.
        if (p == null) {
            try {
                p = new FiledProperties(setId, getTenantId());
                p = storage.createResource(new DefaultPropertySet(setId), getVersionModifierFactory().getVersionModifier(Version.Users.service),
                        false);
            } catch (StorageException | IOException e) {
                log.log(Level.SEVERE, "Could not create filed property set, id " + setId, e);
            }
        }
        return p;
    }

    /**
     * Load an property set from disk to database. This method does not check if
     * the set already exist. It thus overrides any other content. This method
     * should only be used for initialisation and recovery purposes.
     * 
     * @param setId
     */
    public void reloadPropertySet(String setId) {

        try {
            List<FiledProperties> sets = FiledProperties.loadPropertySets(getTenantId());
            for (FiledProperties fp : sets) {
                // The match ignores case, so every file whose id differs only in case is written.
                if (fp.getId().equalsIgnoreCase(setId)) {
                    setResource(fp, getVersionModifierFactory().getVersionModifier(getResource(fp.getId()), Version.Users.service));
                }
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Could not reload filed property set, id " + setId, ex);
        }
    }

    /**
     * This method reads the PropertySet models whose lower-cased ids match the
     * regex from the database and then dump/save each to an XML file.
     * 
     * The files are written to the tenant's dump directory and named as the
     * property set id with the dump extension.
     * 
     * @param regex
     * @throws IOException
     */
    public Set<String> dumpPropertySet(String regex) throws IOException {
        // String.matches needs the whole lower-cased id to match. Example: "abc.*" matches
        // "ABCdef".
        Set<String> ids = getResourceIds().stream().filter(s -> s.toLowerCase().matches(regex)).collect(Collectors.toSet());
        for (String id : ids) {
            PropertySet ps = getResource(id);
            // The first failed dump throws, and the remaining ids are not dumped.
            FiledProperties.dumpProperties(ps, getTenantId());
        }
        return ids;
    }

    @Override
    public PropertySet getResourceUpdateInstance(PropertySet model, Map<String, String> properties, Version v) {
        return new DefaultPropertySet(model.getId(), v, properties);
    }

    @Override
    public PropertyUtils getEnvironmentPropertyUtils() {
        return propertyUtils;
    }

    @Override
    public FeatureConfigurationMonitor getFeatureMonitor(String featureId) {
        // One monitor per feature id, created on first request.
        return featureMonitors.computeIfAbsent(featureId, x -> new FeatureConfigurationMonitor(this, featureId));
    }
}
