/*
 * Exercises two visit table models over a mocked route calendar. One lists a single route's visits
 * for a date range, and the other lists the visits of every route in a chosen resource group. A
 * shared helper wires the service manager that both models read, and another helper builds visit
 * v1 for a given day and version. Each test stubs the calendar's source query with the exact
 * arguments the model is expected to pass; any other route id, class or date range gets Mockito's
 * empty list. Rows arrive from a fetch thread, and published updates through the event queue.
 */
package dk.jalrolix.dispatch.gui.tabs;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.attributes.ServiceVisitAttributeFactory;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByRouteByResourceGroupTableModel;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByRouteTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The visits by route table: for a route and a period it lists the visits the route calendar holds,
 * and a visit moved out of the period leaves the table. The table by resource group lists the
 * visits of the routes in the chosen group.
 */
class VisitByRouteTableModelTest {

	/**
	 * Every visit it builds has id v1, customer c1 and route route1, starting 480 minutes into the
	 * day (8:00) and lasting 30. Only the day and version vary, so a second call stands for the
	 * same visit after it has been moved.
	 */
	private static ServiceVisit visit(LocalDate day, Version v) {
		return ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v1",
				CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of()), null, "route1",
				new WhenDate(day, 480, 30), Map.of(), v);
	}

	/** A client whose route calendar is the given one, with the visits' views and no property sets. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ServiceManager client(RotaCalendar calendar) {
		PropertyService properties = noPropertySets();
		ServiceAgreementService agreements = mock(ServiceAgreementService.class);
		when(agreements.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		ResourceService any = mock(ResourceService.class);
		// The same calendar mock serves as the factory's calendar, the visit resource service and
		// the route calendar, so every visit lookup lands on one stubbed object.
		ServiceVisitAttributeFactory factory = new ServiceVisitAttributeFactory(null, agreements, any, any, properties, any, any, calendar, any, null,
				mock(DayTimeIntervalUtil.class));
		ServiceManager sm = mock(ServiceManager.class);
		when(sm.getResourceService(ServiceVisit.class)).thenReturn((ResourceService) calendar);
		when(sm.getRouteCalendar()).thenReturn(calendar);
		when(sm.getServiceAgreementService()).thenReturn(agreements);
		when(sm.getFactory(ServiceVisit.class)).thenReturn(factory);
		when(sm.getPropertyService()).thenReturn(properties);
		return sm;
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void listsTheRoutesVisitsInThePeriod() throws Exception {
		LocalDate monday = LocalDate.of(2026, 3, 2);
		DefaultResourceEventStream<ServiceVisit> visitEvents = new DefaultResourceEventStream<>(true);
		RotaCalendar calendar = mock(RotaCalendar.class);
		when(calendar.resourceUpdated()).thenReturn(visitEvents);
		List<ServiceVisit> held = List.of(visit(monday, Version.getNullVersion()));
		// Stubbed for route1 from Monday through the following Sunday, with tentative visits
		// included; the model must ask with exactly these arguments to get v1.
		when(calendar.getResourcesBySource(Route.class, "route1", monday, monday.plusDays(6), TentativeFilter.include)).thenReturn(held);
		ServiceManager sm = client(calendar);

		VisitByRouteTableModel model = new VisitByRouteTableModel(sm, "routeCalender");
		// Event handlers are wired before the source is set, so the update published later in the
		// test reaches the model.
		model.setupEventHandlers();
		// The route carries no properties; only its id enters the stubbed query.
		model.setSource(RouteFactory.createRoute("route1", null, Map.of()), monday, monday.plusDays(6));
		Thread.sleep(300); // rows come from a fetch thread through the event queue
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, model.getRowCount());
		assertEquals("v1", model.getResource(0).getId());

		// v1 comes back at version 2, seven days after Monday, which is one day past the range's
		// last day, so it no longer belongs in the table.
		visitEvents.publishRefresh(this, visit(monday.plusDays(7), new Version(2, new Date(), "planner", Version.State.Modified, false)));
		// No sleep is needed here: the update is applied through the event queue, so a single
		// empty task queued behind it is enough.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, model.getRowCount());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void listsTheVisitsOfTheGroupsRoutes() throws Exception {
		LocalDate monday = LocalDate.of(2026, 3, 2);
		RotaCalendar calendar = mock(RotaCalendar.class);
		when(calendar.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		// The group model queries with the ResourceGroup class but a route's id, here over a range
		// of one day.
		when(calendar.getResourcesBySource(ResourceGroup.class, "route1", monday, monday, TentativeFilter.include))
				.thenReturn(List.of(visit(monday, Version.getNullVersion())));
		RouteService routes = mock(RouteService.class);
		// route1 belongs to group north and route2 to south. Only route1's query is stubbed, so
		// picking north can give v1 alone.
		when(routes.getResources()).thenReturn(List.of(RouteFactory.createRoute("route1", null, Map.of("rgroup", "north")),
				RouteFactory.createRoute("route2", null, Map.of("rgroup", "south"))));
		ServiceManager sm = client(calendar);
		// The shared helper leaves the route service unstubbed, so it is added here for the group
		// model's route lookup.
		when(sm.getRouteService()).thenReturn(routes);

		VisitByRouteByResourceGroupTableModel model = new VisitByRouteByResourceGroupTableModel(sm);
		model.setupEventHandlers();
		// Choosing north brings in route1's visits alone, which gives a single row, v1.
		model.setSource(new ResourceGroup("north", Map.of(), Version.getNullVersion()), monday, monday);
		Thread.sleep(300); // rows come from a fetch thread through the event queue
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, model.getRowCount());
		assertEquals("v1", model.getResource(0).getId());
	}
}
