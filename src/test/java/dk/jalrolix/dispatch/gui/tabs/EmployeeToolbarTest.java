/*
 * Builds the employees tab's table model, table and toolbar over mocked services that hold one
 * active and one inactive employee, then checks which row the table shows before and after the
 * include toggle is clicked. The mocks are stubbed first and the toolbar is built on the event
 * thread. The test then waits for the model's asynchronous fetch before asserting. The model keeps
 * both employees throughout, and only the table's view decides which of them is visible.
 */
package dk.jalrolix.dispatch.gui.tabs;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static dk.jalrolix.dispatch.gui.Components.untranslatedTexts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.attributes.EmployeeAttributeFactory;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.ActiveResource;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The employees tab as MainPanel builds it: the table shows the active employees, and with
 * "Vis inaktive" checked the inactive ones instead.
 */
class EmployeeToolbarTest {

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void showInactiveSwitchesToTheInactiveEmployees() throws Exception {
		untranslatedTexts();
		PropertyService properties = noPropertySets();
		// Every feature lookup, whatever its key, gets the same mocked monitor, whose boolean
		// queries answer false by Mockito's defaults.
		FeatureConfigurationMonitor off = mock(FeatureConfigurationMonitor.class);
		when(properties.getFeatureMonitor(anyString())).thenReturn(off);
		ResourceService<Employee> employees = mock(ResourceService.class);
		// A live event stream rather than a mock, because an unstubbed resourceUpdated would
		// return null to whatever subscribes to it.
		when(employees.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		// e1 carries no state property and e2 is marked inactive, so each side of the toggle has
		// exactly one employee.
		when(employees.getResources()).thenReturn(List.of(
				EmployeeFactory.createEmployee("e1", "Anna", List.of(), Map.of()),
				EmployeeFactory.createEmployee("e2", "Bo", List.of(), Map.of(ActiveResource.PROPERTY_STATE, ActiveResource.INACTIVE))));
		ResourceService any = mock(ResourceService.class);
		// One unstubbed mock fills every service slot of the attribute factory that the test does
		// not care about, and the remaining arguments are null.
		EmployeeAttributeFactory factory = new EmployeeAttributeFactory(null, any, properties, any, any, any, null);
		ServiceManager sm = mock(ServiceManager.class);
		when(sm.getResourceService(Employee.class)).thenReturn((ResourceService) employees);
		when(sm.getFactory(Employee.class)).thenReturn(factory);
		when(sm.getPropertyService()).thenReturn(properties);
		// A real group controller with an empty group set and a mocked user.
		when(sm.getResourceGroupController()).thenReturn(new ResourceGroupController(Set.of(), mock(User.class), true));

		// Built on the event thread, as MainPanel builds it: the model's rows arrive there too
		EmployeeTableModel model = new EmployeeTableModel(sm);
		ResourceTable<Employee> table = new ResourceTable<>(model);
		// A one-element array carries the toolbar out of the event-thread lambda, since a lambda
		// may only capture effectively final locals.
		EmployeeToolbar[] built = new EmployeeToolbar[1];
		SwingUtilities.invokeAndWait(() -> built[0] = new EmployeeToolbar(table, model, sm));
		EmployeeToolbar toolbar = built[0];
		Thread.sleep(300); // rows come from a fetch thread through the event queue
		// The empty task runs after everything queued before it, so rows the fetch thread posted
		// during the sleep are in the model once this returns.
		SwingUtilities.invokeAndWait(() -> { });
		// The model holds both employees, but the view shows one row: e1's. convertRowIndexToModel
		// maps view row 0 through the table's sorter and filter to its model index.
		assertEquals(2, model.getRowCount());
		assertEquals(1, table.getRowCount());
		assertEquals("e1", model.getResource(table.convertRowIndexToModel(0)).getId());

		// doClick runs the toggle's listeners on the calling thread, so the view is checked
		// straight away, with no wait on the event queue.
		toolbar.include.doClick();
		assertEquals(1, table.getRowCount());
		assertEquals("e2", model.getResource(table.convertRowIndexToModel(0)).getId());
	}
}
