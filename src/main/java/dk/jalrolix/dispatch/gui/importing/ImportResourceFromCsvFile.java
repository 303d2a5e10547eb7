/*
 * Reads a semicolon-separated UTF-8 file row by row. Each row becomes a cell map keyed by header
 * plus a property map, and subclasses decide acceptance and storage through accepts and
 * handleLine. Before the rows are read, the outcome counters are reset and initialize fills a
 * lookup map from every stored resource that is not deleted; subclasses add to both while rows are
 * handled. Each row's result and a closing summary of the counters are written to an import
 * dialog. A listener lets the user pick a file, confirm it, and run the import on a separate
 * thread.
 */
package dk.jalrolix.dispatch.gui.importing;

import dk.jalrolix.dispatch.gui.dialogs.ImportFinishedDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Imports resources from a csv file with ';' as delimiter. The first row must
 * consist of header fields, one of which must be id@&lt;property&gt; naming the
 * property that uniquely identifies a resource. Headers of the form
 * p@&lt;property&gt; set properties of the resource, and cells of the form
 * key=value are also read as properties. Progress is shown in an import dialog.
 *
 */
@SuppressWarnings("serial")
public abstract class ImportResourceFromCsvFile<R extends AbstractResource> {

    protected ResourceGroupService resourceGroupService;
    protected ResourceService<R> resourceService;

    /**
     * The property name taken from the id@ header of the current file. It is null until a header
     * has been read.
     */
    protected String uniqueIdPropertyId;
    
    /**
     * Outcome counters for one file, reset at the start of every load and read for the summary.
     */
    int created = 0;
    int ignored = 0;
    int empty = 0;
    int updated = 0;
    int rejected = 0;
    int invalid = 0;

    /**
     * Maps a resource's unique-id property value to its resource id. initialize builds it, and
     * registerResource extends it after each store.
     */
    Map<String, String> resourceOverlapMap;
 
    public ImportResourceFromCsvFile(
            ResourceGroupService resourceGroupService, 
            ResourceService<R> resourceService) {
        super();
        
        this.resourceGroupService = resourceGroupService;
        this.resourceService = resourceService;
    }

    List<R> getResources() {
        return resourceService.getResources();
    }
    R getResource(String id) {
        return resourceService.getResource(id);
    }
    
    protected void registerResource(R r) {
        // Deleted resources are left out so rows in the file cannot match them.
        if(!r.getVersion().isDeleted()) {
            resourceOverlapMap.put(r.getProperty(uniqueIdPropertyId),r.getId());
        }
    }
    
    protected String lookupResourceKey(String uniqueKey) {
        return resourceOverlapMap.get(uniqueKey);
    }

    public JFileChooser getImportCsvFileChooser() {
        JFileChooser fc = new JFileChooser();

        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only the two filters below are offered. The CSV filter also accepts directories so the
        // user can still navigate.
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter() {
            @Override
            public String getDescription() {
                return "Alle filer";
            }

            @Override
            public boolean accept(File f) {
                return true;
            }
        });
        fc.addChoosableFileFilter(new FileFilter() {
            @Override
            public String getDescription() {
                return "CSV Filer";
            }

            @Override
            public boolean accept(File f) {
                // The check is case-insensitive and only looks at the end of the name, so data.CSV
                // passes.
                if (!f.getName().toLowerCase().endsWith("csv") && !f.isDirectory()) {
                    return false;
                }
                return true;
            }
        });
        return fc;
    }

    abstract String handleLine(Map<String, String> lineElements, Map<String, String> propertyUpdate);
    
    protected abstract boolean accepts(Map<String, String> lineElements);

    protected void initialize() {
        // A fresh map for each load, so entries from a previous file do not carry over.
        resourceOverlapMap = new HashMap<>();
        for (R c : getResources()) {
            registerResource(c);
        }
    }

    
    protected boolean matches(Map<String, String> lineElements, String id, String regex) {
        // An absent column counts as no match, while an empty cell is tested against the regex.
        return Optional.ofNullable(lineElements.get(id)).map(s -> s.matches(regex)).orElse(false);
    }
    

    /**
     * loads resources from a csv file and displays progress in the import dialog
     * @param csvFile the csv file to import
     * @throws IOException
     */
    public void loadResourcesFromCsvFile(File csvFile) throws IOException {
        ImportFinishedDialog importFinishedDialog = new ImportFinishedDialog(GuiConstants.import_(), "Importing from " + csvFile.getAbsolutePath() + "\n\n");

        StringBuilder informationText = new StringBuilder();
        try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), "UTF-8"));) {
        	
            // HEADER
            String line = lineReader.readLine();
            int lineCounter = 1;
            uniqueIdPropertyId = null;
            // The id@ header is renamed to p@ so the id column is also read as a property in each
            // row.
            String[] headers = line.split(";");
            for (int i=0;i<headers.length;i++) {
                if (headers[i].startsWith("id@")) {
                    uniqueIdPropertyId = headers[i].substring(3);
                    headers[i] = headers[i].replaceFirst("id@", "p@");
                }
            }

            // Reset values
            created = 0;
            ignored = 0;
            updated = 0;
            rejected = 0;
            invalid = 0;
            empty = 0;
            
            // initialize runs before the id check, so the lookup map is rebuilt even when the file
            // is then refused for lacking an id@ header.
            initialize();
            
            if(uniqueIdPropertyId==null) {
                throw new Exception("No ID field found (defined by header name id@<property>)");
            }
                   
            while ((line = lineReader.readLine()) != null) {           
                lineCounter++;
                // correct lines with faulty linebreaks
                while (line.split(";", -1).length < headers.length) {
                    String next = lineReader.readLine();
                    if (next == null) {
                        break;
                    }
                    line += "\n" + next;
                }

                // Once the dialog is no longer running, the remaining lines are still read but not
                // handled.
                if (importFinishedDialog.isRunning()) {                    
                    String msg = "";
                    int ign = ignored;
                    try {
                        // All double quotes are removed, so a quoted cell cannot hold a semicolon.
                        line = line.replaceAll("\"", "");
                        String[] lineElements = line.split(";");
                        
                        Map<String, String> lineMap = new HashMap<>();
                        boolean allEmpty = true;
                        for (int i=0;i<lineElements.length;i++) {
                            lineElements[i] = lineElements[i].trim(); // trimmed before it is stored in lineMap
                            lineMap.put(headers[i], lineElements[i]);
                            // A row counts as empty when each cell is blank, lies under a p@
                            // column, or has the form key= with no value. A row holding only an id
                            // is therefore empty.
                            allEmpty &= lineElements[i].isEmpty() || headers[i].startsWith("p@") || lineElements[i].matches("[^=]+=");
                        }

                        if (allEmpty) {
                        	empty++;
                        	continue;
                        } else {
	                        // Set properties
	                        Map<String, String> propertyUpdate = new TreeMap<>();
	                        for (int i=0;i<lineElements.length;i++) {                        	
	                        	String k=null,v=null;
	                        	// Cells under p@ headers become properties named after the header.
	                        	// Other cells become properties only when written as key=value,
	                        	// for example colour=red.
	                        	if (headers[i].startsWith("p@")) {
	                        		k = headers[i].substring(2);
	                        		v = lineElements[i];
	                        	} else {
		                        	// check if we have a k=v form (so it can still be added as a proper property)
		                        	if (lineElements[i].matches("[^=]+=.+")) {
		                        		Matcher m = Pattern.compile("([^=]+)=(.+)").matcher(lineElements[i]);
		                        		if (m.matches()) {
		                        			k = m.group(1);
		                        			v = m.group(2);		                        			
		                        		}
		                        	}
	                        	}
	                        	
                        		if(k!=null) {
									// mapProperty may translate the value. A null result means it
									// could not be mapped and the property is skipped; a blank
									// value is stored as null.
									v = mapProperty(k,v);									
									//properties that could not be mapped are skipped
									if(v!=null) {
										propertyUpdate.put(k,v.isBlank()?null:v);
									}
	                        	}
	                        }
	                        
	                        if (accepts(lineMap)) {
	                            msg = handleLine(lineMap, propertyUpdate);
	                        } else {
	                            msg = "følger ikke csv format ["+line+"]";
	                            invalid++;
	                        }
                        }
                    } catch (Exception ex) {
                        // Any exception while handling the row is printed, shown with its message
                        // and counted as invalid. This includes a row with more cells than
                        // headers.
                        ex.printStackTrace();
                        msg = "Fejl i indlæsningen: " + ex.getMessage();
                        invalid++;
                    }
                    importFinishedDialog.append(lineCounter + " " + msg + "\n");
                    // The 10 ms pause follows only rows that did not raise the ignored counter, so
                    // unchanged rows pass without delay.
                    if (ign == ignored) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            informationText.append("\n");
            // The handled total leaves out empty rows, and lineCounter includes the header line.
            informationText.append(GuiConstants.customerImportInformation(lineCounter, (created + updated + ignored + rejected + invalid)));

            informationText.append("\n");
            informationText.append("Oprettet: " + created);
            informationText.append("\n");
            informationText.append("Opdateret: " + updated);
            informationText.append("\n");
            informationText.append("Eksisterede inden: " + ignored);
            informationText.append("\n");
            informationText.append("Afvist pga. overlappende navn og adresse: " + rejected);
            informationText.append("\n");
            informationText.append("Kunne ikke indlæses: " + invalid);
            informationText.append("\n");
            informationText.append("Tomme linjer: " + empty);
            informationText.append("\n");
        } catch (Exception ex) {
            // Errors outside the row loop, such as a missing header line or a missing id@ header,
            // end the import with Fejl and the exception message.
            informationText.append("Fejl");
            informationText.append("\n");
            informationText.append(ex.getMessage());
            informationText.append("\n");
        }
        importFinishedDialog.append(informationText.toString());
    }

    protected String mapProperty(String k, String v) {
		// Only the rgroup property is translated. A group name becomes that group's id, and a name
		// matching no group gives null, so the property is dropped; other values pass unchanged.
		if(k.equals("rgroup")) {
            for(ResourceGroup rg:resourceGroupService.getResources()) {
            	if(rg.getName().equals(v)) {
            		return rg.getId();
            	}
            }            
            return null;
    	} else {
    		return v;
    	}
	}

	protected boolean compateProperies(String ny, String original) {      
        // Objects.equals treats two nulls as equal and otherwise compares the strings by content.
        return Objects.equals(ny,original);
    }

    /**
     * A listener for actions related to importing a csv-file
     * @param owner - the component that holds the importActionlistener
     * @return a listener that lets the user pick a csv file and imports it
     */
    public ActionListener getImportActionListener(JComponent owner) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                JFileChooser fc = getImportCsvFileChooser();
                int returnVal = fc.showOpenDialog(owner);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = fc.getSelectedFile();
                    int dialogResult = JOptionPane.showConfirmDialog(owner, GuiConstants.customerImportWarning(selectedFile.getName()), GuiConstants.warning(),
                            JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                    if (dialogResult == JOptionPane.YES_OPTION) {
                        // The import runs on its own thread so the Swing event thread stays free
                        // while rows are read and geocoded.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    loadResourcesFromCsvFile(selectedFile);
                                } catch (IOException e) {
                                    JOptionPane.showMessageDialog(owner, e);
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
            }
        };

    }
}
