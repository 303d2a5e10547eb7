/*
 * Shows a note's expiry date as text through DateFormatter.formatDateHour, under the id
 * "noteexpire".
 */
package dk.jalrolix.dispatch.notes.attributes;

import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class NoteExpire extends AbstractResourceAttribute<Note> {

    public static final String DEFAULT_ID = "noteexpire";

    public NoteExpire() {
        super(NoteExpire.DEFAULT_ID);
    }

    @Override
    public String getAttribute(Note n) {
        return DateFormatter.formatDateHour(n.getExpire());
    }
}
