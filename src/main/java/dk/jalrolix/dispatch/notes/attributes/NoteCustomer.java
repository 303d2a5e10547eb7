/*
 * Shows the customer a note belongs to as "full name (address)", looked up by the note's resource
 * id.
 */
package dk.jalrolix.dispatch.notes.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class NoteCustomer extends AbstractResourceAttribute<Note> {
    public static final String DEFAULT_ID = "notecustomer";
    private ResourceProvider<Customer> customerService;

    public NoteCustomer(ResourceProvider<Customer> customerService) {
        super(NoteCustomer.DEFAULT_ID);
        this.customerService = customerService;
    }

    @Override
    public String getAttribute(Note n) {
        if (n.getResourceId() != null) {
            Customer c = customerService.getResource(n.getResourceId());
            if (c != null) {
                return c.getFullName() + " (" + c.getAddress() + ")";
            }
        }
        // Returns null both when the note has no resource id and when no customer matches that id.
        return null;
    }
}
