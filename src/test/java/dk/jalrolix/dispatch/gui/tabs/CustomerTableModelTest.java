package dk.jalrolix.dispatch.gui.tabs;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static dk.jalrolix.dispatch.gui.Components.untranslatedTexts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.attributes.CustomerAttributeFactory;
import dk.jalrolix.dispatch.customer.attributes.CustomerName;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The customers tab as MainPanel builds it: its table model lists the external customers the
 * customer service hands it, one row each with the report's columns, shows a customer's new name
 * when the server sends a newer version; the toolbar's search field narrows the rows shown, and
 * its view choice sets the columns.
 */
class CustomerTableModelTest {

	private final DefaultResourceEventStream<Customer> customerEvents = new DefaultResourceEventStream<>(true);

	/** A client whose customer service holds the given customers, with a name and phone view. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ServiceManager client(Customer... held) {
		untranslatedTexts();
		PropertyService properties = noPropertySets();
		ResourceService<Customer> customers = mock(ResourceService.class);
		when(customers.resourceUpdated()).thenReturn(customerEvents);
		when(customers.getResources()).thenReturn(List.of(held));
		GeoLocationService locations = mock(GeoLocationService.class);
		when(locations.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));

		CustomerAttributeFactory factory = new CustomerAttributeFactory(null, mock(ResourceService.class), properties, null, null, null);
		factory.addReport(new ResourceReport<>("default", "default",
				List.<ResourceAttribute<Customer>>of(new CustomerName(), (ResourceAttribute) new PropertyAttribute("phone", false)),
				List.of("name", "phone"), true));
		factory.addReport(new ResourceReport<>("1", "Telefonliste",
				List.<ResourceAttribute<Customer>>of((ResourceAttribute) new PropertyAttribute("phone", false)), List.of("phone"), true));
		ServiceManager sm = mock(ServiceManager.class);
		when(sm.getResourceService(Customer.class)).thenReturn((ResourceService) customers);
		when(sm.getFactory(Customer.class)).thenReturn(factory);
		when(sm.getPropertyService()).thenReturn(properties);
		when(sm.getGeoLocationService()).thenReturn(locations);
		when(sm.getResourceGroupController()).thenReturn(new ResourceGroupController(Set.of(), mock(User.class), true));
		return sm;
	}

	/** Rows come from a fetch thread through the event queue. */
	private static void waitForRows(ResourceTableModel<?> model, int rows) throws Exception {
		for (int i = 0; i < 100 && model.getRowCount() < rows; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> { });
		}
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void showsExternalCustomersAndTheirUpdates() throws Exception {
		Customer anna = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of("phone", "1234"));
		Customer staff = CustomerFactory.createCustomer("c2", "Kontor", List.of(), Map.of("type", "Internal"));
		CustomerTableModel model = new CustomerTableModel(client(anna, staff));
		model.setupEventHandlers();
		waitForRows(model, 1);
		assertEquals(2, model.getColumnCount());
		assertEquals(1, model.getRowCount()); // the internal customer is not shown
		assertEquals("Anna", model.getValueAt(0, 0));
		assertEquals("1234", model.getValueAt(0, 1));

		customerEvents.publishRefresh(this, CustomerFactory.createCustomer("c1", "Anna Berg", List.of(), Map.of("phone", "1234"),
				new Version(2, new Date(), "planner", Version.State.Modified, false)));
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, model.getRowCount());
		assertEquals("Anna Berg", model.getValueAt(0, 0));
	}

	@Test
	void customerMadeInternalRightAfterAnUpdateLeavesTheTable() throws Exception {
		CustomerTableModel model = new CustomerTableModel(client(CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of())));
		model.setupEventHandlers();
		waitForRows(model, 1);
		assertEquals(1, model.getRowCount());

		// Both versions arrive before the event thread gets to the first one
		SwingUtilities.invokeAndWait(() -> {
			customerEvents.publishRefresh(this, CustomerFactory.createCustomer("c1", "Anna Berg", List.of(), Map.of(),
					new Version(2, new Date(), "planner", Version.State.Modified, false)));
			customerEvents.publishRefresh(this, CustomerFactory.createCustomer("c1", "Anna Berg", List.of(), Map.of("type", "Internal"),
					new Version(3, new Date(), "planner", Version.State.Modified, false)));
		});
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, model.getRowCount());
	}

	@Test
	void searchFieldNarrowsTheRowsShown() throws Exception {
		ServiceManager sm = client(CustomerFactory.createCustomer("c1", "Aage Holm", List.of(), Map.of()),
				CustomerFactory.createCustomer("c2", "Bo Berg", List.of(), Map.of()));
		CustomerTableModel model = new CustomerTableModel(sm);
		ResourceTable<Customer> table = new ResourceTable<>(model);
		CustomerTableToolbar[] toolbar = new CustomerTableToolbar[1]; // on the event thread, as the tab builds it
		SwingUtilities.invokeAndWait(() -> toolbar[0] = new CustomerTableToolbar(table, model, sm));
		waitForRows(model, 2);
		// While fetches overlap the view may count a row twice, until the model's delayed full refresh (250 ms)
		for (int i = 0; i < 100 && table.getRowCount() != 2; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertEquals(2, table.getRowCount());

		// Typed and read on the event thread, as the user does, so no data change of the model interleaves
		SwingUtilities.invokeAndWait(() -> {
			toolbar[0].filterText.setText("å"); // "å" is also written "aa"
			toolbar[0].updateFilter();
			assertEquals(1, table.getRowCount());
			assertEquals("Aage Holm", table.getValueAt(0, 0));
		});
	}

	@Test
	void chosenViewSetsTheColumns() throws Exception {
		ServiceManager sm = client(CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of("phone", "1234")));
		CustomerTableModel model = new CustomerTableModel(sm);
		ResourceTable<Customer> table = new ResourceTable<>(model);
		CustomerTableToolbar[] toolbar = new CustomerTableToolbar[1]; // on the event thread, as the tab builds it
		SwingUtilities.invokeAndWait(() -> toolbar[0] = new CustomerTableToolbar(table, model, sm));
		waitForRows(model, 1);
		assertEquals(2, table.getColumnCount());

		toolbar[0].reportCombo.setSelectedItem(model.getAttributeFactory().getReport("1"));
		assertEquals(1, table.getColumnCount());
		assertEquals("phone", table.getColumnName(0));
		assertEquals("1234", table.getValueAt(0, 0));
	}
}
