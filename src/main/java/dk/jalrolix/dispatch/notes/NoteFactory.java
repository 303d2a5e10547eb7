/*
 * Creates DefaultNote instances and decodes a note's comma-separated "seen_by" property into a set
 * of trimmed ids.
 */
package dk.jalrolix.dispatch.notes;

import dk.jalrolix.dispatch.notes.impl.DefaultNote;
import dk.jalrolix.dispatch.version.Version;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class NoteFactory {

    public static final String PROPERTY_SEEN_BY = "seen_by";
    public static final String PROPERTY_EDITOR = "editor";

    public static Note createNote(String id, String resourceId, Date created, Date expire, String note,
	    Map<String, String> properties, Version version) {
	return new DefaultNote(id, resourceId, created, expire, note, properties, version);

    }

    public static Set<String> getSeenBy(Note n) {
	String seenby = n.getProperty(PROPERTY_SEEN_BY);
	// For example, "u1, u2,u1" splits into three pieces, which are trimmed and collapse to {u1,
	// u2}. A missing property gives an empty set instead.
	if (seenby != null)
	    return Arrays.asList(seenby.split(",")).stream().map(String::trim).collect(Collectors.toSet());

	return new TreeSet<>();
    }

}
