/*
 * Checks that the service agreements table model refetches only the agreement that holds a
 * customer when a newer version of that customer is published. The model is built over mocked
 * agreement, customer and validation services, each of which hands out a live event stream. The
 * customer stream is kept in a local so that the test can publish on it. Mockito verification with
 * a timeout then waits for the refetch, which happens away from the test thread.
 */
package dk.jalrolix.dispatch.gui.tabs;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAttributeFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The service agreements tab: when the server sends a newer version of a customer, the table
 * model fetches again the agreements it shows that hold an older copy of that customer, and no
 * others.
 */
public class ServiceAgreementTableModelTest {

	/** A held agreement of the customer (also the board's lower table's test's). */
	public static ServiceAgreement agreement(String id, Customer customer) {
		// A mock that answers only id, version, customer id and customer; every other getter
		// returns Mockito's defaults.
		ServiceAgreement sa = mock(ServiceAgreement.class);
		when(sa.getId()).thenReturn(id);
		when(sa.getVersion()).thenReturn(Version.getNullVersion());
		when(sa.getCustomerId()).thenReturn(customer.getId());
		// The agreement carries its own customer object, and that copy is the one the model can
		// compare with a published customer.
		when(sa.getCustomer()).thenReturn(customer);
		return sa;
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void newerCustomerRefetchesItsAgreements() throws Exception {
		PropertyService properties = noPropertySets();
		Customer anna = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of());
		ServiceAgreementService agreements = mock(ServiceAgreementService.class);
		// Every service the model may take events from gets a live stream, since an unstubbed
		// resourceUpdated would answer null.
		when(agreements.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		List<ServiceAgreement> held = List.of(agreement("sa1", anna),
				agreement("sa2", CustomerFactory.createCustomer("c2", "Bo", List.of(), Map.of())));
		when(agreements.getResources()).thenReturn(held);
		// Unlike the other streams, this one is held in a local because the test publishes the
		// customer update through it.
		DefaultResourceEventStream<Customer> customerEvents = new DefaultResourceEventStream<>(true);
		CustomerService customers = mock(CustomerService.class);
		when(customers.resourceUpdated()).thenReturn(customerEvents);
		ValidationService violations = mock(ValidationService.class);
		when(violations.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		ResourceService any = mock(ResourceService.class);
		ServiceManager sm = mock(ServiceManager.class);
		when(sm.getResourceService(ServiceAgreement.class)).thenReturn((ResourceService) agreements);
		when(sm.getServiceAgreementService()).thenReturn(agreements);
		// Unstubbed mocks and nulls fill the factory's other slots; only the property service and
		// the interval utility are of a specific kind.
		ServiceAgreementAttributeFactory factory = new ServiceAgreementAttributeFactory(null, any, properties,
				any, any, any, any, null, null, mock(DayTimeIntervalUtil.class));
		when(sm.getFactory(ServiceAgreement.class)).thenReturn(factory);
		when(sm.getPropertyService()).thenReturn(properties);
		when(sm.getCustomerService()).thenReturn(customers);
		when(sm.getValidationService()).thenReturn(violations);

		ServiceAgreementTableModel model = new ServiceAgreementTableModel(sm, "tab");
		Thread.sleep(300); // rows come from a fetch thread through the event queue
		SwingUtilities.invokeAndWait(() -> { });
		// Both agreements, of c1 and c2, are loaded before any customer event is published.
		assertEquals(2, model.getRowCount());

		// c1 comes back with a changed name and version 2 in the Modified state, while sa1 still
		// holds the copy with the null version.
		customerEvents.publishRefresh(this, CustomerFactory.createCustomer("c1", "Anna Berg", List.of(), Map.of(),
				new Version(2, new Date(), "planner", Version.State.Modified, false)));
		// timeout keeps checking for up to 2000 ms, because the refetch runs off the test thread;
		// sa1 holds c1 and so must be fetched again.
		verify(agreements, timeout(2000)).getResource("sa1");
		// never() is checked once sa1's fetch has been seen: sa2 holds c2, which the event does
		// not touch.
		verify(agreements, never()).getResource("sa2");
	}
}
