package dk.jalrolix.dispatch.gui.customer;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static dk.jalrolix.dispatch.gui.Components.untranslatedTexts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAttributeFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroups;
import dk.jalrolix.dispatch.gui.Components;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTable;
import dk.jalrolix.dispatch.gui.utils.ContextClearedListener;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The customer's delivery plan: a customer in focus gets a band of her agreements, and a row chosen
 * there is let go when the focus on agreements is cleared (a click on empty space in the day
 * routes does that).
 */
class CustomerDeliveryPlanTest {

	private static ServiceAgreement agreement(String id, Customer customer) {
		return ServiceAgreementFactory.createServiceAgreement(id, LocalDate.now().minusDays(7), null, customer, "Morning help",
				new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), new Hours(), 30, List.of(), Map.of(), Version.getNullVersion());
	}

	/** The client's services for Anna (c1) with two agreements without a delivery group. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ServiceManager serviceManager(Customer anna) {
		untranslatedTexts();
		PropertyService properties = noPropertySets();
		CustomerService customers = mock(CustomerService.class);
		when(customers.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		ServiceAgreementService agreements = mock(ServiceAgreementService.class);
		when(agreements.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		List<ServiceAgreement> annas = List.of(agreement("sa1", anna), agreement("sa2", anna)); // active, without a delivery group
		when(agreements.getResourcesBySource(Customer.class, "c1")).thenReturn(annas);
		DeliveryGroupService deliveryGroups = mock(DeliveryGroupService.class);
		when(deliveryGroups.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		when(deliveryGroups.getResourcesBySource(Customer.class, "c1")).thenReturn(List.of()); // only the band for agreements without a group
		ValidationService violations = mock(ValidationService.class);
		when(violations.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		ResourceService none = mock(ResourceService.class);
		ServiceManager sm = mock(ServiceManager.class, RETURNS_MOCKS);
		when(sm.getPropertyService()).thenReturn(properties);
		when(sm.getCustomerService()).thenReturn(customers);
		when(sm.getServiceAgreementService()).thenReturn(agreements);
		when(sm.getResourceService(ServiceAgreement.class)).thenReturn((ResourceService) agreements);
		when(sm.getDeliveryGroupService()).thenReturn(deliveryGroups);
		ServiceAgreementAttributeFactory factory = new ServiceAgreementAttributeFactory(null, none, properties,
				none, none, none, none, null, null, mock(DayTimeIntervalUtil.class));
		when(sm.getFactory(ServiceAgreement.class)).thenReturn(factory);
		when(sm.getValidationService()).thenReturn(violations);
		ResourceGroupController groups = new ResourceGroupController(Set.of(), mock(User.class), true);
		when(sm.getResourceGroupController()).thenReturn(groups);
		when(sm.isServiceAgreementParentsEnabled()).thenReturn(false);
		// The focus and its clearing go to the listeners registered, as the client's ServiceManager hands them on
		List<ContextListener> listeners = new ArrayList<>();
		List<ContextClearedListener> clearedListeners = new ArrayList<>();
		doAnswer(i -> listeners.add(i.getArgument(0))).when(sm).addContextListener(any());
		doAnswer(i -> clearedListeners.add(i.getArgument(0))).when(sm).addContextClearedListener(any());
		doAnswer(i -> {
			new ArrayList<>(listeners).forEach(l -> l.focusOn(i.getArgument(0), null));
			return null;
		}).when(sm).focusOn(any(AbstractResource.class));
		doAnswer(i -> {
			new ArrayList<>(clearedListeners).forEach(l -> l.focusCleared(i.getArgument(0)));
			return null;
		}).when(sm).focusCleared(any());
		return sm;
	}

	@Test
	void clearedFocusLetsGoOfTheBandsRows() throws Exception {
		Customer anna = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of());
		ServiceManager sm = serviceManager(anna);
		CustomerDeliveryPlan[] built = new CustomerDeliveryPlan[1];
		SwingUtilities.invokeAndWait(() -> built[0] = new CustomerDeliveryPlan(sm));
		SwingUtilities.invokeAndWait(() -> sm.focusOn(anna)); // as a click on Anna in the customers tab does
		ServiceAgreementTable band = Components.waitFor(() -> Components.find(built[0], ServiceAgreementTable.class).stream()
				.filter(t -> t.getRowCount() == 2).findFirst().orElse(null));
		SwingUtilities.invokeAndWait(() -> band.setRowSelectionInterval(0, 0)); // a row chosen in the band

		SwingUtilities.invokeAndWait(() -> sm.focusCleared(ServiceAgreement.class));
		assertEquals(0, band.getSelectedRowCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	void aNewTimeFrameIsLaidOutInTheShownPlan() throws Exception {
		Customer anna = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of());
		ServiceManager sm = serviceManager(anna);
		JFrame frame = new JFrame();
		CustomerDeliveryPlan[] built = new CustomerDeliveryPlan[1];
		SwingUtilities.invokeAndWait(() -> {
			built[0] = new CustomerDeliveryPlan(sm);
			frame.add(built[0]);
			frame.setSize(600, 400);
			frame.setVisible(true);
		});
		SwingUtilities.invokeAndWait(() -> sm.focusOn(anna)); // as a click on Anna in the customers tab does
		Components.waitFor(() -> Components.find(built[0], ServiceAgreementTable.class).stream() // Anna's band shown
				.anyMatch(t -> t.getRowCount() == 2 && SwingUtilities.getAncestorOfClass(JScrollPane.class, t).getHeight() > 0));

		// a day shift time frame for Anna, as the add button makes it, comes back from the server
		((DefaultResourceEventStream<DeliveryGroup>) sm.getDeliveryGroupService().resourceUpdated()).publishRefresh(this, new DeliveryGroup("dg1", "c1",
				DeliveryGroups.DAYSHIFT.name(), new When(420, 900), Map.of(), Version.getNullVersion()));
		ServiceAgreementTable dayShift = Components.waitFor(() -> Components.find(built[0], ServiceAgreementTable.class).stream()
				.filter(t -> t.getRowCount() == 0).findFirst().orElse(null));
		int[] shownHeight = new int[1];
		SwingUtilities.invokeAndWait(() -> {}); // the rebuild that added the band has ended
		SwingUtilities.invokeAndWait(() -> { // after the Swing thread's pending work
			shownHeight[0] = SwingUtilities.getAncestorOfClass(JScrollPane.class, dayShift).getHeight();
			frame.dispose();
		});
		assertTrue(shownHeight[0] > 0); // the new band is laid out on screen, not left at no size
	}
}
