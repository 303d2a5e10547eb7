package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.util.Arrays;
import java.util.List;

public class NoteServiceProxy extends GenericServiceProxy<Note> implements NoteService, WebClient {

    public NoteServiceProxy(String host, ResourceJSONUtil<Note> util) {
        super(host, util);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return Note.class;
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        // Customer is the only source type, returned in a fixed-size list.
        return Arrays.asList(Customer.class);
    }

}
