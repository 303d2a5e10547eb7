/*
 * Supplies the action listeners for a resource table toolbar: create and copy get the table and
 * service manager, delete gets only the parent component.
 */
package dk.jalrolix.dispatch.gui.utils;

import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JTable;

public interface ResourceTableToolbarConfiguration {

    ActionListener getActionCreateListener(JComponent parent, JTable table, ServiceManager serviceManager);
    ActionListener getActionCopyListener(JComponent parent, JTable table, ServiceManager serviceManager);
    ActionListener getActionDeleteListener(JComponent parent);

}
