/*
 * Drives the planning board's drag controller, the constraint badge painter and the time scale,
 * with mocked columns and services instead of a real screen. For the drag, two fake day-route
 * columns are registered. A drag over the second column is captured through a VisitActionListener.
 * The captured MovedVisit is then stubbed back onto that column so that the release commits it
 * through the route calendar mock. The badge and time-scale tests each build one component and
 * check a single result it returns.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.icons.ConstraintPainter;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationSlot;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * The planning board: a visit dragged from one day route column onto another is placed on that
 * route at the time under the pointer, and on release handed to the route calendar (the calendar
 * proxy) as one update.
 */
class MyVisitActionControllerTest {

	/** A day route column on screen: 100 px wide, one pixel a minute from 06:00. */
	private static VisitDisplayComponent column(String route, int x, LocalDate day) {
		// A mocked column reports a fixed on-screen position and a fixed size. It maps a y pixel
		// to minutes as 360 + y, so y=0 is 06:00 and y=240 is 600, which is 10:00.
		VisitDisplayComponent c = mock(VisitDisplayComponent.class);
		when(c.isShowing()).thenReturn(true);
		when(c.getLocationOnScreen()).thenReturn(new Point(x, 0));
		when(c.getWidth()).thenReturn(100);
		when(c.getHeight()).thenReturn(1000);
		when(c.getRoute()).thenReturn(route);
		when(c.getCurrentDayLocal()).thenReturn(day);
		when(c.getTime(anyInt())).thenAnswer(i -> 360 + (int) i.getArgument(0));
		when(c.getWorkMode()).thenReturn(WorkMode.Calendar);
		return c;
	}

	@Test
	@SuppressWarnings("unchecked")
	void visitDraggedToAnotherRouteIsSavedThere() {
		ServiceManager sm = mock(ServiceManager.class);
		RotaCalendar calendar = mock(RotaCalendar.class);
		when(sm.getRouteCalendar()).thenReturn(calendar);
		when(sm.getRota()).thenReturn(mock(Rota.class));
		PropertyService settings = mock(PropertyService.class); // no gui_config set: defaults apply
		when(settings.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		when(sm.getPropertyService()).thenReturn(settings);
		// The timeout returned by getSwingAsyncTimeout, 5000 ms.
		when(sm.getSwingAsyncTimeout()).thenReturn(5000L);
		// Each version modifier is stamped with the editor "planner", which the last assertion in
		// this test checks on the sent update.
		when(sm.getVersionModifier(any(Version.class), anyBoolean())).thenAnswer(
				i -> DefaultVersionModifierFactory.getVersionModifier(i.getArgument(0), "planner", i.getArgument(1)));
		LocalDate day = LocalDate.of(2026, 3, 2);
		// The visit starts on route1 at minute 480 (08:00) and lasts 30 minutes. A null-version
		// visit counts as one that is not yet versioned.
		ServiceVisit visit = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v1",
				CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of()), null, "route1",
				new WhenDate(day, 480, 30), Map.of(), Version.getNullVersion());

		MyVisitActionController controller = new MyVisitActionController(sm);
		// Columns at x 0–100 and x 200–300, so a point at x 230–270 can only fall in route2.
		VisitDisplayComponent route1 = column("route1", 0, day);
		VisitDisplayComponent route2 = column("route2", 200, day);
		controller.addVisitDisplayComponent(route1);
		controller.addVisitDisplayComponent(route2);
		List<MovedVisit> dragged = new ArrayList<>();
		// Only visitDragged matters. It records the MovedVisit that the controller builds for the
		// column under the pointer.
		controller.addVisitActionListener(new VisitActionListener() {
			public void visitReleased(ServiceVisit v, boolean tentative, boolean isRight) { }
			public void visitSelected(ServiceVisit v) { }
			public void visitDeselected(ServiceVisit v) { }
			public void visitDragged(MovedVisit mv, boolean shift) { dragged.add(mv); }
		});

		// Dragged over the second column with its top at y=240, that is 10:00.
		Rectangle where = new Rectangle(230, 240, 40, 30);
		// The rectangle spans x 230–270 and y 240–270. It lies wholly in route2's 200–300 band,
		// and its top at y=240 maps to 360+240 = 600. The assertions expect route "route2" and
		// start 600.
		controller.visitDragged(new MovedVisit(visit), 30, where, false);
		MovedVisit inserted = dragged.get(0);
		assertEquals("route2", inserted.getRouteId());
		assertEquals(600, inserted.getWhen().getFrom());

		// The column shows the visit inserted there, and the drop commits it.
		when(route2.getInsertedVisit()).thenReturn(inserted);
		when(route2.getMovedVisits()).thenAnswer(i -> List.of(inserted));
		// Releasing at the same place commits the move.
		controller.visitReleased(visit, where, false, false);

		ArgumentCaptor<List<ResourceUpdate<ServiceVisit>>> sent = ArgumentCaptor.forClass(List.class);
		// Exactly one call to setResources is expected, carrying a single update for the moved
		// visit.
		verify(calendar).setResources(sent.capture());
		assertEquals(1, sent.getValue().size());
		ServiceVisit saved = sent.getValue().get(0).getResource();
		assertEquals("v1", saved.getId());
		assertEquals("route2", saved.getRouteId());
		assertEquals(600, saved.when().getFrom());
		// The day is unchanged, because both columns show the same date.
		assertEquals(day, saved.when().getLocalDate());
		assertEquals("planner", sent.getValue().get(0).getVersionModifier().getNewEditor());
	}

	/** A visit linked by slot to a visit before and one after it gets its constraint badge drawn. */
	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	void visitWithTwoSlotLinksGetsItsConstraintBadge() {
		ServiceManager sm = mock(ServiceManager.class);
		// Every GUI property lookup returns the default value it is given.
		when(sm.getGuiProperty(anyString(), anyString())).thenAnswer(i -> i.getArgument(1));
		// Raw casts let a ServiceAgreementTimeRelationUtil stand in where getTimeRelationUtil is
		// declared with another generic type.
		when(sm.getTimeRelationUtil(ServiceAgreement.class)).thenReturn((TimeRelationUtil) new ServiceAgreementTimeRelationUtil());
		LocalDate day = LocalDate.of(2026, 3, 2);
		Customer anna = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of());
		ServiceAgreement sa = ServiceAgreementFactory.createServiceAgreement("sa1", day.minusDays(7), null, anna, "Morning help",
				new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), new Hours(), 30, 1, List.of(), Map.of(), List.of(),
				Version.getNullVersion());
		// Two fulfilment links, one Before and one After, both with the visit on the Demander
		// side. They are encoded into the single property string that the visit carries.
		String links = TimeRelationUtil.encodeTimeRelationFulfillments(List.of(
				new TimeRelationFulfillment("v0", TimeRelationSlot.Before, TimeRelationFulfillment.Part.Demander),
				new TimeRelationFulfillment("v2", TimeRelationSlot.After, TimeRelationFulfillment.Part.Demander)));
		ServiceVisit visit = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v1", anna, sa, "route1",
				new WhenDate(day, 480, 30), Map.of(TimeRelationUtil.PROPERTY_TIMERELATION_FULFILLMENT, links), Version.getNullVersion());

		// The family util works over a mocked date provider. The painter is given it through a
		// supplier.
		ServiceVisitFamilyUtil family = new ServiceVisitFamilyUtil(mock(ResourceByDateProvider.class));
		// The painter draws into a 100×20 image in memory and returns an offset. The test expects
		// 17 for a visit with both links.
		int offset = new ConstraintPainter(sm, () -> family).paintIcon(
				new BufferedImage(100, 20, BufferedImage.TYPE_INT_ARGB).createGraphics(), visit, new Rectangle(0, 0, 100, 20), 0, false);
		assertEquals(17, offset);
	}

	/** Dragging the time scale's top edge below its bottom stretches the timespan, never inverts it. */
	@Test
	void timeScaleTopDraggedPastTheBottomKeepsAPositiveSpan() {
		// Built with the flag true and given an 800 px height by setBounds.
		TimePanel scale = new TimePanel(true);
		scale.setBounds(0, 0, 40, 800);
		// Listeners are called directly, with no display: the press is at y=100, near the top.
		scale.getMouseListeners()[0].mousePressed(new MouseEvent(scale, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 100, 1, false));
		// The drag ends at y=900, below the component's 800 px bottom.
		scale.getMouseMotionListeners()[0].mouseDragged(new MouseEvent(scale, MouseEvent.MOUSE_DRAGGED, 0, 0, 20, 900, 1, false));
		assertTrue(scale.getTimespan().getDuration() > 0);
		// The test expects the end of the span at 360 + 540 = minute 900, and a duration above
		// zero.
		assertEquals(360 + 540, scale.getTimespan().getTo());
	}
}
