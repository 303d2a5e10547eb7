/*
 * Shows the version history of one note in a dialog whose title is the note's text.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.notes.Note;

public class NoteHistoryPanel extends ResourceHistoryPanel<Note> {
	public NoteHistoryPanel(ServiceManager serviceManager) {
		super(serviceManager, new ResourceHistoryTable<>(serviceManager, Note.class));
	}

	@Override
	protected String getTitle(Note r) {
		// The note text is used whole as the title, with no 50-character cut.
		return r.getNote();
	}

	public static void showPanel(ServiceManager sm, Note resource) {
		showHistoryDialog(new NoteHistoryPanel(sm), resource);
    }
}
