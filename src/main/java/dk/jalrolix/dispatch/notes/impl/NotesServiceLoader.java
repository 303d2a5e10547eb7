/*
 * Builds a note service with its property and database services bound; it does not call activate
 * itself.
 */
package dk.jalrolix.dispatch.notes.impl;

import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class NotesServiceLoader {

    public static NoteService load(PropertyService propertyService, DatabaseService databaseService) {
        NoteServiceOSGi s = new NoteServiceOSGi();
        s.bindPropertyService(propertyService);
        s.bindDatabaseConnection(databaseService);
        return s;
    }

}
