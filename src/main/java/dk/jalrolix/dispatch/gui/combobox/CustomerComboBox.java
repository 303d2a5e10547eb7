/*
 * Lists customers of one type (External unless set otherwise) that are active and pass the base
 * filter. Each entry's text includes CPR, phone and address according to GUI properties read once
 * at construction. Changing the type filter reloads the items and clears the selection.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.attributes.CustomerName;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.util.Objects;
import java.util.Optional;

/**
 * Combobox for customers
 *
 *
 */
public class CustomerComboBox extends ResourceComboBox<Customer> {
	private final boolean showAdress;
	private final boolean showCpr;
	private final Boolean showPhone;
	private Customer.Type typeFilter;

	/**
	 *
	 * @param sm
	 *            Service manager
	 * @param addHandler
	 *            True, if the combo should add a default change handler.
	 */
	public CustomerComboBox(ServiceManager sm, boolean addHandler) {
		super(sm, new CustomerName(), sm.getCustomerService(), addHandler);
		// Boolean.valueOf yields true only for "true", ignoring case, so any other property value
		// turns the part off. By default CPR and address are shown and phone is not.
		showCpr = Boolean.valueOf(sm.getGuiProperty("customerComboShowCpr", "true"));
		showPhone = Boolean.valueOf(sm.getGuiProperty("customerComboShowPhone", "false"));
		showAdress = Boolean.valueOf(sm.getGuiProperty("customerComboShowAddress", "true"));
	}

	protected Customer.Type getTypeFilter() {
		// An unset filter counts as External.
		return Optional.ofNullable(typeFilter).orElse(Customer.Type.External);
	}

	public void setTypeFilter(Customer.Type typeFilter) {
		// The comparison uses the effective filter, so setting External while the filter is unset
		// changes nothing. A real change clears the items, fetches them again through
		// acceptResource and clears the selection.
		if (!Objects.equals(getTypeFilter(), typeFilter)) {
			this.typeFilter = typeFilter;
			removeAllItems();
			fetchResources();
			setSelectedItem(null);
		}
	}

	@Override
	protected boolean acceptResource(Customer c) {
		Customer.Type type = getTypeFilter();
		return c.isActive() && (type == null || (c.getType() == type)) && super.acceptResource(c);
	}

	@Override
	public String getResourceAsString(Customer p) {
		return CustomerFactory.getResourceAsString(p, showAdress, showCpr, showPhone);
	}
}
