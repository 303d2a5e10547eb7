/*
 * Builds the lower agreement table over a ServiceManager mock that knows one customer, "c1", with
 * two agreements, then picks that customer in the table's auto-complete field on the event thread
 * and polls until the table's model holds two rows. Services the test stubs give event streams
 * built with true, and calls it leaves unstubbed on the manager answer with further mocks. Context
 * listeners the table registers through the manager are kept, and each focusOn call is relayed to
 * all of them in registration order.
 */
package dk.jalrolix.dispatch.gui;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static dk.jalrolix.dispatch.gui.Components.untranslatedTexts;
import static dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModelTest.agreement;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAttributeFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTable;
import dk.jalrolix.dispatch.gui.utils.AutoCompleteCombobox;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The planning board's lower table: a customer chosen in its customer field lists that customer's
 * agreements, the rows a visit is dragged from onto a route.
 */
class ServiceAgreementBottomTableTest {

	/**
	 * Nothing is asserted directly; the test fails only if waitFor runs out of its 600 polls 100
	 * ms apart and throws "timed out".
	 */
	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void customerChosenInItsFieldListsItsAgreements() throws Exception {
		untranslatedTexts();
		PropertyService properties = noPropertySets();
		// Its id "c1" is the key the agreement stub below matches; any other id gets Mockito's
		// default empty list.
		Customer anna = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of());
		CustomerService customers = mock(CustomerService.class);
		when(customers.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		when(customers.getResources()).thenReturn(List.of(anna));
		ServiceAgreementService agreements = mock(ServiceAgreementService.class);
		when(agreements.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		List<ServiceAgreement> annas = List.of(agreement("sa1", anna), agreement("sa2", anna));
		// Only a lookup with exactly Customer.class and "c1" returns the two agreements.
		when(agreements.getResourcesBySource(Customer.class, "c1")).thenReturn(annas);
		ValidationService violations = mock(ValidationService.class);
		when(violations.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		ResourceService none = mock(ResourceService.class);
		// RETURNS_MOCKS makes every unstubbed getter return a mock instead of null, so the table
		// can reach services this test does not set up.
		ServiceManager sm = mock(ServiceManager.class, RETURNS_MOCKS);
		when(sm.getPropertyService()).thenReturn(properties);
		when(sm.getCustomerService()).thenReturn(customers);
		when(sm.getServiceAgreementService()).thenReturn(agreements);
		// The raw cast lets the agreement mock also answer the generic lookup by type; the
		// unchecked warning is suppressed on the method.
		when(sm.getResourceService(ServiceAgreement.class)).thenReturn((ResourceService) agreements);
		// The factory is a real one, built from the empty property service and the bare resource
		// mock.
		ServiceAgreementAttributeFactory factory = new ServiceAgreementAttributeFactory(null, none, properties,
				none, none, none, none, null, null, mock(DayTimeIntervalUtil.class));
		when(sm.getFactory(ServiceAgreement.class)).thenReturn(factory);
		when(sm.getValidationService()).thenReturn(violations);
		ResourceGroupController groups = new ResourceGroupController(Set.of(), mock(User.class), true);
		when(sm.getResourceGroupController()).thenReturn(groups);
		// The focus goes to the context listeners, as the client's ServiceManager hands it on
		List<ContextListener> listeners = new ArrayList<>();
		// Each listener handed to addContextListener is appended to the list, in the order it
		// arrives.
		doAnswer(i -> listeners.add(i.getArgument(0))).when(sm).addContextListener(any());
		doAnswer(i -> {
			// Every kept listener gets the resource with null as its second argument.
			listeners.forEach(l -> l.focusOn(i.getArgument(0), null));
			return null;
		}).when(sm).focusOn(any(AbstractResource.class));

		// A one-element array lets the lambda run on the event thread store the table, since a
		// captured local must stay effectively final.
		ServiceAgreementBottomTable[] bottom = new ServiceAgreementBottomTable[1];
		SwingUtilities.invokeAndWait(() -> bottom[0] = new ServiceAgreementBottomTable(sm));
		// The first auto-complete combo found in layout order is taken as the customer field; the
		// raw class literal is why the method suppresses unchecked warnings.
		AutoCompleteCombobox<Customer> field = Components.find(bottom[0], AutoCompleteCombobox.class).get(0);
		// Index 0 is Anna, the only customer the customer service returns.
		SwingUtilities.invokeAndWait(() -> field.setSelectedIndex(0)); // as a click on Anna in its list does

		ServiceAgreementTable table = Components.find(bottom[0], ServiceAgreementTable.class).get(0);
		// The supplier gives false until the model holds two rows, and waitFor treats false as not
		// yet.
		Components.waitFor(() -> table.getModel().getRowCount() == 2);
	}
}
