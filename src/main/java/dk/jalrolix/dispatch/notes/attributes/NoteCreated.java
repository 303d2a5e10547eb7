/*
 * Shows a note's creation date as text through DateFormatter.formatDateHour, under the id
 * "notecreated".
 */
package dk.jalrolix.dispatch.notes.attributes;

import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class NoteCreated extends AbstractResourceAttribute<Note> {
    public static final String DEFAULT_ID = "notecreated";

    public NoteCreated() {
        super(NoteCreated.DEFAULT_ID);
    }

    @Override
    public String getAttribute(Note n) {
        return DateFormatter.formatDateHour(n.getCreated());
    }
}
