/*
 * Lists the employees who have seen a note as one comma-joined string of names, read from the
 * "seen_by" property.
 */
package dk.jalrolix.dispatch.notes.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class NoteSeenBy extends AbstractResourceAttribute<Note> {

    public static final String DEFAULT_ID = "noteseenby";
    private ResourceProvider<Employee> employeeService;

    public NoteSeenBy(ResourceProvider<Employee> employeeService) {
        super(NoteSeenBy.DEFAULT_ID);
        this.employeeService = employeeService;
    }

    @Override
    public String getAttribute(Note n) {
        // The ids go into a TreeSet before trimming, so exact duplicates are dropped and names
        // follow the sorted order of the raw ids. Ids with no employee are skipped, and a missing
        // property gives "". For example, "u2,u1,u2" yields the name for u1, then the name for u2,
        // joined with ", ".
        return Optional.ofNullable(n.getProperty(NoteFactory.PROPERTY_SEEN_BY))
                .map(seenby -> seenby.split(","))
                .map(Arrays::asList)
                .map(TreeSet::new).stream()
                .flatMap(Collection::stream)
                .map(String::trim)
                .map(employeeService::getResource)
                .filter(Objects::nonNull)
                .map(e -> EmployeeFactory.getNameWithLogin(e))
                .collect(Collectors.joining(", "));
    }
}
