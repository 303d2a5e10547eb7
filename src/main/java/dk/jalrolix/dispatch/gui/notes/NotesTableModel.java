/*
 * Table model for notes in a date range, for either one customer or all customers. setSelection
 * stores the filter, clears the rows and starts an asynchronous fetch. acceptResource then decides
 * which delivered notes stay in the model.
 */
package dk.jalrolix.dispatch.gui.notes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.notes.Note;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class NotesTableModel extends ResourceTableModel<Note> {
    /**
     * Stays null until setSelection runs, which blocks fetching through fetchResourcesCondition.
     */
    private LocalDate since;
    private String resourceId;
    private LocalDate until;

    @Override
    protected boolean acceptResource(Note n) {
        // With no customer chosen, a note passes only if the base check accepts it and its
        // customer still exists; otherwise its resource id must match the chosen one.
        if (resourceId == null && super.acceptResource(n)) {
            if (serviceManager.getCustomerService().getResource(n.getResourceId()) != null) {
                return true;
            }
        }

        return n.getResourceId().equals(resourceId) && super.acceptResource(n);
    }

    public NotesTableModel(ServiceManager serviceManager){
        super(serviceManager, Note.class, null);
    }

    public void setSelection(String resourceId, LocalDate since, LocalDate until) {
        this.resourceId = resourceId;
        this.since = since;
        // The end is moved one day later, so a To date of the 10th is passed on as the 11th.
        this.until = until.plusDays(1);

        clearResourceList();
        fetchResourcesAsync();
        fireTableDataChanged();
    }

    @Override
    protected boolean fetchResourcesCondition() {
        return since != null;
    }

    @Override
    protected java.util.List<Note> fetchResources(){
        List<Note> notes;

        if (resourceId == null) {
            List<Customer> customers = serviceManager.getCustomerService().getResources();
            Map<String, Long> resourceIds = new TreeMap<>();
            for (Customer c : customers) {
                resourceIds.put(c.getId(), null);
            }

            notes = serviceManager.getNoteService().getResourcesByDate(since, until);
        } else {
            notes = serviceManager.getNoteService().
                    getResourcesBySource(Customer.class, resourceId, since, until);
        }

        return notes;
    }

    public static boolean seenByMe(Note n, Employee me) {
        if (me == null) {
            return false;
        }

        // seen_by holds employee ids separated by commas; for "a1,b2" and an employee with id b2
        // the result is true, while a missing property or a null employee gives false.
        String seenby = n.getProperty("seen_by");
        if (seenby != null) {
            Set<String> users = new TreeSet<>(Arrays.asList(seenby.split(",")));
            return users.contains(me.getId());
        }

        return false;
    }
}
