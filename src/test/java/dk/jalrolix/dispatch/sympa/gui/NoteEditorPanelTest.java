/*
 * Builds a note editor panel on the event dispatch thread and points it at the project customer,
 * with the c.jens employee as author. It writes a text, presses the create button, and polls the
 * server's note service for a note with that text on the project.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.notes.NoteEditorPanel;

import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * A note written through the client's note editor (in the Sympa test client), whose dates use the
 * shipped date patterns, is saved on the server.
 */
class NoteEditorPanelTest {

    @Test
    void aNoteIsWrittenThroughTheNoteEditor() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        SympaClient c = SympaClient.get();
        // A one-element array lets the lambda run by invokeAndWait hand the panel back, since a
        // lambda cannot assign a local variable.
        NoteEditorPanel[] editor = new NoteEditorPanel[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = new NoteEditorPanel(c.sm));
        EmployeeComboBox author = find(editor[0], EmployeeComboBox.class, b -> true);
        // The author combo loads its employees after construction, so selection waits until the
        // employee is listed.
        waitFor(() -> author.getResourceById(c.jens.getId()) != null);
        SwingUtilities.invokeAndWait(() -> {
            editor[0].setCustomer(c.project);
            editor[0].enableEdit();
            author.setSelectedResource(c.jens.getId());
            find(editor[0], JTextArea.class, t -> true).setText("Kranen er lejet");
            // Found by the literal text Opret rather than a GuiConstants message, so this lookup
            // depends on the client's language.
            find(editor[0], JButton.class, b -> "Opret".equals(b.getText())).doClick();
        });
        waitFor(() -> c.server.noteService.getResources().stream().anyMatch(n -> "Kranen er lejet".equals(n.getNote())
                && c.project.getId().equals(n.getResourceId())));
    }
}
