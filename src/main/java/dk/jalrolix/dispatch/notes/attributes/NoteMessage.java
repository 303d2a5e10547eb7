/*
 * Shows the note text on a single line, while the tooltip keeps the full multi-line text.
 */
package dk.jalrolix.dispatch.notes.attributes;

import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class NoteMessage extends AbstractResourceAttribute<Note> {
    public static final String DEFAULT_ID = "notemessage";

    public NoteMessage() {
        super(NoteMessage.DEFAULT_ID);
    }

    @Override
    public String getAttribute(Note n) {
        // Each newline becomes " || ", so "a", a newline, then "b" shows as "a || b".
        return n.getNote().replaceAll("\n", " || ");
    }

    @Override
    public String getToolTipText(Note n) {
        return n.getNote();
    }
}
