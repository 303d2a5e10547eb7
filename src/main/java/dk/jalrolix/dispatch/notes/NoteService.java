/*
 * Declares the note service, which is queried both by id and by date. FEATURE_ID names the
 * feature, and PROPERTY_EXPIRE_DAYS is a property key for expiry in days.
 */
package dk.jalrolix.dispatch.notes;

import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceService;

public interface NoteService extends ResourceService<Note>, ResourceByDateService<Note> {

    public final static String FEATURE_ID = "notes";

    public static final String PROPERTY_EXPIRE_DAYS = "expireAfterDays";
}
