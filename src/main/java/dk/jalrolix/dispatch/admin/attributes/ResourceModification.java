/*
 * Builds a one-line summary of a resource's current version: the modification time, a display name
 * for the editor, and the version id with a deleted marker. The time pattern is fixed at
 * construction by showSeconds. Editor names are resolved through the employee provider, except for
 * two fixed system names.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

/**
 * Returns the last modification of a resource.
 *  
 *
 */
public class ResourceModification<R extends AbstractResource> extends AbstractResourceAttribute<R> {

	private final ThreadLocalSimpleDateFormat format; 

	private ResourceProvider<Employee> employeeService;


	public ResourceModification(ResourceProvider<Employee> employeeService, boolean showSeconds) {
		super("modification");
		
		if (showSeconds)
			format = new ThreadLocalSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		else
			format = new ThreadLocalSimpleDateFormat("yyyy-MM-dd HH:mm");
		this.employeeService = employeeService;
	}
	
	
	@Override
	public Object getAttribute(R resource) {
		Version version = resource.getVersion();
		String editor = version.getEditor();
		// A null editor and the literal text "null" both produce "unknown editor".
		if (editor!=null && !("null".equals(editor))){
			Employee e = null;
			// These two editor names are used as they are, with no employee lookup.
			if (editor.equalsIgnoreCase("System administrator") || editor.equals("cura"))
				;// No translation
			else if (Version.isSystemEncoded(editor)) {
				e = employeeService.getResource(version.getEditorId());
				String system = version.getEditorSystem();
				
				editor = EmployeeFactory.getNameWithLogin(e,editor);
				editor = editor + ", " + system;
			} else {
				e = employeeService.getResource(editor);
				editor = EmployeeFactory.getNameWithLogin(e, editor);
			}
			
		} else {
			editor = "unknown editor";
		}
		String time = format.format(version.getModified());
		String state = (version.isDeleted() ? " / Deleted" : "");
		// The result reads as the time, then the editor, then the version id in parentheses, with
		// " / Deleted" inside them when the version is deleted.
		return time + ", " + editor + " (" + version.getId() + state +  ")";
	}
}
