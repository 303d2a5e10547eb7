/*
 * Connects the note service to SQL storage when it is activated. It opens a connection chosen for
 * the Note type, wraps it in the notes table store and registers both with the database service.
 * It then hands the store to the generic service setup.
 */
package dk.jalrolix.dispatch.notes.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.storage.NotesDatabase;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class NoteServiceOSGi extends NotesServiceImpl implements CommandProvider, ServerModule {

    private DatabaseService databaseService;
    private PropertyService propertyService;

    public NoteServiceOSGi() {
        super();
    }

    /**
     * Both bind methods must have run first, since this reads the two fields they set.
     */
    @Override
    public void activate() {
        SQLDatabase noteConn = SQLDatabaseFactory.getConnection(Note.class, propertyService);
        NotesDatabase dbNote = new NotesDatabase(noteConn);
        // The store is registered with the database service before the service itself is set up on
        // it.
        databaseService.activate(dbNote, noteConn);
        super.activate(dbNote, propertyService);
    }

    protected void bindDatabaseConnection(DatabaseService conn) {
        this.databaseService = conn;
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    @Override
    public String getHelp() {
        return "";
    }
}
