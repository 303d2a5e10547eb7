/*
 * Builds the default attributes shown and edited for customers, each placed in a theme group and
 * some limited to view-only or editor-only use. The base factory gets the resource type name
 * "Customer". The four employee-list attributes are added only when an employee provider is
 * supplied. The factory also enables group editing and external resources, and adds the VIEW type
 * for the report with id "anonymize".
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.dispatch.location.attributes.AbstractResourceParking;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceColorAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReport;

import java.util.EnumSet;
import java.util.Set;

public class CustomerAttributeFactory extends ResourceAttributeFactory<Customer> {
	/**
	 * Theme group for the geo-location area attribute, which uses the filter passed to the
	 * constructor.
	 */
	public static final ResourceAttributeGroup geoLocationFilterFeature
			= new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "geoLocationFilter");

	public CustomerAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, ResourceProvider<Employee> employeeService, GeoLocationFilter filter, AttributeTranslater translater) {
		super(controller, groupService, propertyService, "Customer", translater);
		
		addDefaultAttribute(new CustomerName(), genericTheme);
		addDefaultAttribute(new CustomerAddress1(), addressTheme);
		addDefaultAttribute(new CustomerAddress2(), addressTheme);
		// The two attributes for today's address are derived from the current date, so they are
		// registered as view-only.
		addDefaultAttribute(new CustomerAddressToday(), addressTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new CustomerAddressTodayGeo(), addressTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new CustomerInactivityStatus(), customerTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new CustomerTriagePlan(), customerTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new PropertyAttribute(Customer.PROPERTY_CPR, false), customerTheme);
		addDefaultAttribute(new PropertyAttribute("phone", false), customerTheme);
		// Raw property attributes for inactive periods and geolocations are offered only in the
		// editor.
		addDefaultAttribute(new PropertyAttribute("inactivePeriods", false), customerTheme, ResourceAttributeType.EDITOR_ONLY);
		addDefaultAttribute(new PropertyAttribute("geolocations", false), addressTheme, ResourceAttributeType.EDITOR_ONLY);
		addDefaultAttribute(new ResourceColorAttribute(), genericTheme);
		addDefaultAttribute(new GeoLocatedResourceAreaAttribute(filter), geoLocationFilterFeature, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new CustomerVideoLink(), customerTheme);
		addDefaultAttribute(new AbstractResourceParking(), addressTheme);
		addDefaultAttribute(new PropertyAttribute(Customer.PROPERTY_PREFERRED_HOURS, false), customerTheme, ResourceAttributeType.EDITOR_ONLY);
		// Without an employee provider the references could not be resolved to names, so all four
		// attributes are left out.
		if (employeeService!=null) {
			addDefaultAttribute(new CustomerEmployeeMatch(employeeService), customerTheme);
			addDefaultAttribute(new CustomerContactEmployees(employeeService), customerTheme);
			addDefaultAttribute(new CustomerCoordinatorEmployees(employeeService), customerTheme);
			addDefaultAttribute(new CustomerNegativeConsentEmployees(employeeService), customerTheme);
		}
	}

	@Override
	protected boolean editResourceGroups() {
		return true;
	}

	@Override
	protected boolean hasExternalRessource() {
		return true;
	}
	
	/**
	 * Returns the base types, except that the report with id "anonymize" also gets VIEW.
	 */
	@Override
	public Set<ResourceAttributeType> getTypes(ResourceReport<Customer> r) {
		Set<ResourceAttributeType> types = super.getTypes(r);
		if (r.getId().equals("anonymize")) {
			// The base set is copied before VIEW is added, so the set returned by the base factory
			// itself is not changed.
			types = EnumSet.copyOf(types);
			types.add(ResourceAttributeType.VIEW);
		}
		return types;
	}
}
