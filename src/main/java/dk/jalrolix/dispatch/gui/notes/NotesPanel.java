/*
 * Combines a notes table, its toolbar and a NoteEditorPanel, and opens them in a single shared
 * modeless dialog. Selecting a table row loads that note into the editor, and clearing the
 * selection resets it. The constructor wires the toolbar, model and editor together so that the
 * toolbar's filters drive both the model and the editor.
 */
package dk.jalrolix.dispatch.gui.notes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.dialogs.DataDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.notes.Note;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NotesPanel extends JPanel {
    /**
     * The dialog and panel are static and are created on the first showNotesDialog call, so all
     * callers share one window.
     */
    private static DataDialog dialog;
    private static NotesPanel notePanel;

    private ResourceTable<Note> noteTable;
    private NoteEditorPanel noteEditorPanel;
    private NotesTableModel notesTableModel;
    private NotesTableToolbar toolbar;

    /**
     * Create the panel.
     */
    public NotesPanel(ServiceManager serviceManager) {
        super(new BorderLayout());

        notesTableModel = new NotesTableModel(serviceManager);
        noteTable = new ResourceTable<Note>(notesTableModel);
        noteEditorPanel = new NoteEditorPanel(serviceManager);
        toolbar = new NotesTableToolbar(noteTable, notesTableModel, noteEditorPanel, serviceManager);

        add(BorderLayout.NORTH, toolbar);
        JScrollPane scrollPane = new JScrollPane(noteTable);
        add(BorderLayout.CENTER, scrollPane);
        add(BorderLayout.SOUTH, noteEditorPanel);

        noteTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e){
                int r = noteTable.getSelectedRow();
                if (r >= 0) {
                    // The table may be sorted or filtered, so the view row is mapped to the model
                    // row before the note is fetched.
                    r = noteTable.convertRowIndexToModel(r);
                    noteEditorPanel.set(notesTableModel.getResource(r));
                } else {
                    noteEditorPanel.reset();
                }
            }
        });
    }

    public void setCustomer(Customer customer) {
        toolbar.setCustomer(customer);
        // Clearing the selection fires the listener above, which resets the editor before it
        // receives the new customer.
        noteTable.getSelectionModel().clearSelection();
        noteEditorPanel.setCustomer(customer);
    }

    public static void showNotesDialog(JComponent owner, ServiceManager serviceManager, Customer customer) {
        // Only the first call's owner and serviceManager are used; later calls just show the
        // dialog again if it is hidden and switch the customer.
        if (dialog == null) {
            notePanel = new NotesPanel(serviceManager);
            dialog = new DataDialog(owner, GuiConstants.noteTab(), GuiConstants.cancel(), GuiConstants.accepted()) {
            };
            dialog.setMiddlePanel(notePanel);
            dialog.setModalityType(Dialog.ModalityType.MODELESS);
            dialog.closeOptionOnly();
            dialog.setVisible(true);
        }
        else if (!dialog.isVisible()) {
            dialog.setVisible(true);
        }

        notePanel.setCustomer(customer);
    }
}
