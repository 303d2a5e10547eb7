/*
 * Builds the visits-by-resource-group toolbar over a model that has no day period configured. It
 * then checks two effects: only the start date selector is placed in the toolbar, and picking a
 * start date sets both the model's from date and its to date to that day. A helper wires the
 * services around a service manager whose unstubbed methods return mocks, and builds the toolbar
 * on the event thread. Each test builds its own toolbar, so no state passes between them.
 */
package dk.jalrolix.dispatch.gui.tabs;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static dk.jalrolix.dispatch.gui.Components.untranslatedTexts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.attributes.ServiceVisitAttributeFactory;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByRouteByResourceGroupTableModel;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceService;

import java.time.LocalDate;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The visits by resource group toolbar over a model that allows no day period (the gui_config
 * setting left unset): it is built with the start date alone, without the end date, and a start
 * date picked lists that day alone.
 */
class VisitBySourceTableToolbarTest {

	/** The toolbar over a model whose day period is left unset, built on the event thread as the visits tab builds its toolbars. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static VisitByResourceGroupTableToolbar toolbar() throws Exception {
		untranslatedTexts();
		PropertyService properties = noPropertySets();
		RotaCalendar calendar = mock(RotaCalendar.class);
		// The calendar, agreement and group mocks are plain rather than RETURNS_MOCKS, so each
		// needs a live stream stubbed for resourceUpdated, or it would answer null.
		when(calendar.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		ServiceAgreementService agreements = mock(ServiceAgreementService.class);
		when(agreements.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		ResourceGroupService groups = mock(ResourceGroupService.class);
		when(groups.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		ResourceService any = mock(ResourceService.class);
		ServiceVisitAttributeFactory factory = new ServiceVisitAttributeFactory(null, agreements, any, any, properties, any, any, calendar, any, null,
				mock(DayTimeIntervalUtil.class));
		// RETURNS_MOCKS makes every getter that is not stubbed below answer a mock instead of
		// null, so services the toolbar reaches without this test stubbing them are still objects.
		ServiceManager sm = mock(ServiceManager.class, RETURNS_MOCKS);
		when(sm.getResourceService(ServiceVisit.class)).thenReturn((ResourceService) calendar);
		when(sm.getRouteCalendar()).thenReturn(calendar);
		when(sm.getServiceAgreementService()).thenReturn(agreements);
		when(sm.getResourceGroupService()).thenReturn(groups);
		when(sm.getFactory(ServiceVisit.class)).thenReturn(factory);
		when(sm.getPropertyService()).thenReturn(properties);
		// A real group controller with no groups and a mocked user.
		when(sm.getResourceGroupController()).thenReturn(new ResourceGroupController(Set.of(), mock(User.class), true));

		VisitByRouteByResourceGroupTableModel model = new VisitByRouteByResourceGroupTableModel(sm);
		ResourceTable<ServiceVisit> table = new ResourceTable<>(model);
		// The toolbar is built on the event thread and handed out through a one-element array,
		// because the lambda cannot assign a local variable.
		VisitByResourceGroupTableToolbar[] built = new VisitByResourceGroupTableToolbar[1];
		SwingUtilities.invokeAndWait(() -> built[0] = new VisitByResourceGroupTableToolbar(table, model, sm));
		return built[0];
	}

	@Test
	void noDayPeriodBuildsTheToolbarWithoutTheEndDate() throws Exception {
		VisitByResourceGroupTableToolbar toolbar = toolbar();
		// isAncestorOf is true for any descendant, not only direct children, so the selectors may
		// sit inside nested panels.
		assertTrue(toolbar.isAncestorOf(toolbar.dateSelectorFrom));
		// The end date selector still exists as a field, but it is not placed anywhere inside the
		// toolbar.
		assertFalse(toolbar.isAncestorOf(toolbar.dateSelectorTo));
	}

	@Test
	void noDayPeriodListsTheStartDateAlone() throws Exception {
		VisitByResourceGroupTableToolbar toolbar = toolbar();
		// A day relative to today keeps the test free of any fixed calendar date.
		LocalDate yesterday = LocalDate.now().minusDays(1);
		// invokeAndWait returns only after setDate and the listeners it triggers have run on the
		// event thread, so the model's dates can be read straight afterwards.
		SwingUtilities.invokeAndWait(() -> toolbar.dateSelectorFrom.setDate(yesterday)); // picked in its calendar
		// The toolbar's model field has a wider type, and the cast reaches the from and to dates.
		VisitBySourceTableModel<?> model = (VisitBySourceTableModel<?>) toolbar.model;
		assertEquals(yesterday, model.fromDate);
		// With no day period the end follows the start, so the range covers exactly one day.
		assertEquals(yesterday, model.toDate);
	}
}
