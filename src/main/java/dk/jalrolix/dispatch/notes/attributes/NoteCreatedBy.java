/*
 * Shows who wrote a note by resolving the login in its "editor" property to an employee name.
 */
package dk.jalrolix.dispatch.notes.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class NoteCreatedBy extends AbstractResourceAttribute<Note> {

    public static final String DEFAULT_ID = "notecreatedby";
    private ResourceProvider<Employee> employeeService;

    public NoteCreatedBy(ResourceProvider<Employee> employeeService) {
        super(NoteCreatedBy.DEFAULT_ID);
        this.employeeService = employeeService;
    }

    @Override
    public Object getAttribute(Note n) {
        String creator = n.getProperty(NoteFactory.PROPERTY_EDITOR);
        // Notes without an editor property show the fixed text "unknown creator" and skip the
        // employee lookup.
        if (creator == null) {
            return "unknown creator";
        }

        Employee e = employeeService.getResource(creator);
        // The employee is null when the login matches no employee. The raw login is passed as
        // well, so the formatter receives it in either case.
        return EmployeeFactory.getNameWithLogin(e, creator);
    }
}
