package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.attributes.DeliveryGroupName;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

/**
 * Combobox for delivery groups
 *
 *
 */
public class DeliveryGroupComboBox extends ResourceComboBox<DeliveryGroup> {
	private ServiceManager serviceManager;
	private String customerId;

	/**
	 *
	 * @param sm
	 *            Service manager
	 * @param addHandler
	 *            True, if the combo should add a default change handler.
	 */
	public DeliveryGroupComboBox(ServiceManager sm, boolean addHandler) {
		super(sm, new DeliveryGroupName(), sm.getDeliveryGroupService(), addHandler);
		serviceManager = sm;
		// Names go through the GUI language constants.
		attribute.setTranslater(GuiConstants.getInstance());
	}

	/**
	 * Sets the customer whose delivery groups are listed and reloads the items.
	 *
	 * @param customerId
	 *            Id of the customer
	 */
	public void setCustomer(String customerId) {
		// Setting the customer replaces the listed items straight away.
		this.customerId = customerId;
		fetchResources();
	}

	@Override
	protected void fetchResources() {
		// Always clears first, so a null customer leaves the list empty. Any earlier fetch, while
		// customerId is still null, also yields nothing.
		removeAllItems();
		if (customerId != null) {
			// Only delivery groups whose source is this customer are listed.
			for (DeliveryGroup sa : serviceManager.getDeliveryGroupService().getResourcesBySource(Customer.class,
					customerId)) {
				addItem(sa);
			}
		}
	}
}
