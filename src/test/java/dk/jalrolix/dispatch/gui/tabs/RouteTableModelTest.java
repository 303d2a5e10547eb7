/*
 * Checks that the routes table model hides a child route from a user who is not a system
 * administrator and lists it once the service manager reports an administrator. A mocked route
 * service serves a parent route and its child. The model fetches when it is constructed and
 * fetches again when its filters are set. The isSystemAdmin stub is therefore changed between the
 * two fetches.
 */
package dk.jalrolix.dispatch.gui.tabs;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.attributes.RouteAttributeFactory;

import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The routes tab: its table model lists the routes the route service holds, but a child route of
 * a route family only for a system administrator.
 */
class RouteTableModelTest {

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void childRoutesShowOnlyForTheSystemAdministrator() throws Exception {
		PropertyService properties = noPropertySets();
		ResourceService<Route> routes = mock(ResourceService.class);
		when(routes.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		// r1a names r1 as its family parent and is marked Child, while r1 is marked Parent.
		when(routes.getResources()).thenReturn(List.of(
				RouteFactory.createRoute("r1", null, Map.of("name", "Rute 1", "familyMember", "Parent")),
				RouteFactory.createRoute("r1a", null, Map.of("name", "Rute 1a", "familyMember", "Child", "familyParent", "r1"))));
		ResourceService any = mock(ResourceService.class);
		RouteAttributeFactory factory = new RouteAttributeFactory(null, any, any, any, properties, any, any, any, null);
		// A single default report whose only column is the name property, so column 0 of a row
		// holds the route's name.
		factory.addReport(new ResourceReport<>("default", "default",
				List.<ResourceAttribute<Route>>of((ResourceAttribute) new PropertyAttribute("name", false)), List.of("name"), true));
		ServiceManager sm = mock(ServiceManager.class);
		when(sm.getResourceService(Route.class)).thenReturn((ResourceService) routes);
		when(sm.getFactory(Route.class)).thenReturn(factory);
		when(sm.getPropertyService()).thenReturn(properties);

		RouteTableModel model = new RouteTableModel(sm, null);
		waitForFetch();
		// isSystemAdmin is still unstubbed here and answers false, so only the parent r1 is
		// listed.
		assertEquals(1, model.getRowCount());
		assertEquals("Rute 1", model.getValueAt(0, 0));

		when(sm.isSystemAdmin()).thenReturn(true);
		// An empty filter list is enough to make the model fetch again, this time with the
		// administrator stub in place.
		model.setFilters(List.of());
		waitForFetch();
		assertEquals(2, model.getRowCount());
	}

	/** Rows come from a fetch thread through the event queue. */
	private static void waitForFetch() throws Exception {
		Thread.sleep(300);
		// The empty task is queued behind whatever the fetch thread posted during the sleep, so
		// returning means those rows have reached the model.
		SwingUtilities.invokeAndWait(() -> { });
	}
}
