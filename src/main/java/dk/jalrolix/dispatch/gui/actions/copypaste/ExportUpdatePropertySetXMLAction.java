/*
 * Writes a PropertySet's XML attribute to a file the user picks in a save dialog. performAction
 * only delegates to exportToFile. That method builds the XML text first, then asks for the target
 * file, then writes the text as UTF-8.
 */
package dk.jalrolix.dispatch.gui.actions.copypaste;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.property.attributes.PropertySetXML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ExportUpdatePropertySetXMLAction extends AbstractAction<PropertySet> {
    public final static String ID = "exportUpdatePropertySetXML";

    private PropertySetXML xmlAttr = new PropertySetXML();

    public ExportUpdatePropertySetXMLAction(ServiceManager sm) {
        super(ID, sm);
    }

    public void performAction(PropertySet ps, JComponent component, LocalDate day) {
        exportToFile(ps);
    }

    public void exportToFile(PropertySet ps) {
        String xml = xmlAttr.getAttribute(ps).toString();

        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The filter takes extensions without a leading dot, so the dot is stripped, which leaves
        // prop-update.
        fc.setFileFilter(new FileNameExtensionFilter("Property update files", ".prop-update".replace(".", "")));

        // Suggests the set's id followed by the extension, so an id of 42 gives 42.prop-update.
        String filename = ps.getId() + "" + ".prop-update";
        fc.setSelectedFile(new File(filename));
        int returnVal = fc.showSaveDialog(null);

        File exportFile = null;
        // Cancel or an error leaves exportFile null, so nothing is written.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            exportFile = fc.getSelectedFile();
        }
        if (exportFile != null) {
            try {
                OutputStreamWriter f;
                f = new OutputStreamWriter(new FileOutputStream(exportFile), "UTF-8");
                f.write(xml);
                f.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
