/*
 * Action keyed by ID that, for a selected note, opens the note history panel through the service
 * manager; the component and day handed to performAction play no part in it.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.history.NoteHistoryPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.notes.Note;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowNoteHistoryAction extends AbstractAction<Note> {

  public static final String ID = "showNoteHistoryAction";

  public ShowNoteHistoryAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(Note resource, JComponent component, LocalDate day) {
    NoteHistoryPanel.showPanel(sm, resource);
  }

}
