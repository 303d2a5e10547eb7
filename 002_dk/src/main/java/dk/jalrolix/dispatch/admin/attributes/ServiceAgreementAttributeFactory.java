/*
 * Builds the default attribute set for service agreements. The constructor registers every
 * attribute with a theme group, and some with a type that limits them to views or to the editor.
 * Attributes that need lookups receive the providers passed in: employees, delivery groups, other
 * agreements or qualifications. The two agreement-based attributes are registered only when their
 * provider is non-null, and the same holds for qualifications. Later, getTypes widens the allowed
 * types for one specific report id.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.customer.attributes.CustomerAttributeFactory;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.attributes.AbstractResourceParking;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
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
import dk.jalrolix.dispatch.resource.attributes.BooleanPropertyAttribute;
import dk.jalrolix.dispatch.time.attributes.TimeRelationConstraintAttribute;

import java.util.EnumSet;
import java.util.Set;

/**
 * The factory is typed on ServiceAgreement, so customer fields are not registered directly but
 * reached through ServiceAgreementCustomerAttribute wrappers.
 */
public class ServiceAgreementAttributeFactory extends ResourceAttributeFactory<ServiceAgreement> {

	/**
	 * Passed to the base constructor as the identifier of this attribute set.
	 */
	public static final String ATTRIBUTE_SET_ID = "ServiceAgreement";

	// Grouping the parameters visually together
	public final static ResourceAttributeGroup agreementTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "agreement");
	/**
	 * Holds the scheduling entries registered below: order status, the responsible employee and
	 * the lockedByDefault flag.
	 */
	public final static ResourceAttributeGroup planningTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "planning");

	public ServiceAgreementAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<ResourceGroup> groupService, PropertyService propertyService,
			ResourceProvider<DeliveryGroup> deliveryGroupService, ResourceProvider<ServiceAgreement> adminService,
			ResourceProvider<Employee> employeeService, ResourceProvider<Qualification> qualService,
			AttributeTranslater translater, DayTimeIntervalUtil dayTimeIntervalUtil) {
		
		// The group and property providers go to the base class; the other providers are used only
		// by attributes created in this constructor.
		super(controller, groupService, propertyService, ATTRIBUTE_SET_ID, translater);

		// Each call places one theme relative to another, which chains the address, agreement and
		// planning groups into a fixed display order.
		setGroupOrder(agreementTheme, addressTheme);
		setGroupOrder(planningTheme, agreementTheme);
		
		// Customer
		addDefaultAttribute(new ServiceAgreementCustomer(), customerTheme, ResourceAttributeType.VIEW_ONLY);
		// Registered without a type, so the phone keeps the default type, unlike the view-only
		// customer name above.
		addDefaultAttribute(new ServiceAgreementCustomerPhone(), customerTheme);

		// Task description
		addDefaultAttribute(new ServiceAgreementDescription(), agreementTheme);
		addDefaultAttribute(new ServiceAgreementDescriptionHeader(), agreementTheme, ResourceAttributeType.VIEW_ONLY);

		// Visit frequency
		addDefaultAttribute(new ServiceAgreementFrequency(dayTimeIntervalUtil), agreementTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementDaysInWeek(), agreementTheme, ResourceAttributeType.VIEW_ONLY);

		// Address
		addDefaultAttribute(new AbstractResourceParking(), CustomerAttributeFactory.addressTheme);
		
		addDefaultAttribute(new ServiceAgreementPeriod(), agreementTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementEnd(), agreementTheme);
		addDefaultAttribute(new ServiceAgreementStart(), agreementTheme);
		// The status is view-only; the periods themselves are exposed further down through the
		// editor-only inactivePeriods property.
		addDefaultAttribute(new ServiceAgreementInactivityStatus(), agreementTheme, ResourceAttributeType.VIEW_ONLY);

		addDefaultAttribute(new PropertyAttribute("notes", false), agreementTheme);
		addDefaultAttribute(new PropertyAttribute("visitationcode", false), agreementTheme);
		addDefaultAttribute(new ServiceAgreementRequiredEmployees(), agreementTheme);
		addDefaultAttribute(new ServiceAgreementWhen(dayTimeIntervalUtil), agreementTheme, ResourceAttributeType.VIEW_ONLY);
		// Registered without a type, but the attribute itself reports that it is not editable and
		// falls back to the agreement's duration.
		addDefaultAttribute(new ServiceAgreementAllottedTime(), agreementTheme);
		
		addDefaultAttribute(new ServiceAgreementOrderStatusAttribute(), planningTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new ResourceColorAttribute(), genericTheme);
		addDefaultAttribute(new ServiceAgreementRepeats(), agreementTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementCount(), agreementTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementResponsible(employeeService), planningTheme);
		addDefaultAttribute(new ServiceAgreementDeliveryGroup(deliveryGroupService), agreementTheme, ResourceAttributeType.VIEW_ONLY);
		// This is the same property id that ResourceInactivityStatus reads and reports, so editing
		// it changes what the status text shows.
		addDefaultAttribute(new PropertyAttribute("inactivePeriods", false), 
				agreementTheme, ResourceAttributeType.EDITOR_ONLY);
		
		addDefaultAttribute(new ServiceAgreementFamilyType(), agreementTheme, ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new BooleanPropertyAttribute("anywhere"), addressTheme);

		addDefaultAttribute(new ServiceAgreementOrderChangeReport(), agreementTheme, ResourceAttributeType.VIEW_ONLY);
 		addDefaultAttribute(new ServiceAgreementDelegation(), agreementTheme, ResourceAttributeType.VIEW_ONLY);
		// The agreement address prefers the agreement's own geolocation and falls back to the
		// customer's. The three customer-address entries after it always read from the customer.
		addDefaultAttribute(new ServiceAgreementAddressToday(), addressTheme);
		addDefaultAttribute(new ServiceAgreementAddressCustomer1(), addressTheme);
		addDefaultAttribute(new ServiceAgreementAddressCustomer2(), addressTheme);
		addDefaultAttribute(new ServiceAgreementAddressCustomerToday(), addressTheme, ResourceAttributeType.VIEW_ONLY);
		
		addDefaultAttribute(new VisitDeliveryDays(), agreementTheme);

		addDefaultAttribute(new BooleanPropertyAttribute("lockedByDefault"), planningTheme);

		// The one-argument wrapper constructor builds the id as "customer." followed by the
		// wrapped attribute's id.
		addDefaultAttribute(new ServiceAgreementCustomerAttribute(new AbstractPropertyAttribute("cpr","cpr")), customerTheme,
				ResourceAttributeType.VIEW_ONLY);

		// Support
		if (adminService != null) {

			// Without an agreement provider, both the support type and the time relation
			// constraint are missing from the set.
			addDefaultAttribute(
					new ServiceAgreementSupportType(adminService),
					agreementTheme, ResourceAttributeType.EDITOR_ONLY);
			
			// The agreement provider fills two of the constructor's roles.
			addDefaultAttribute(new TimeRelationConstraintAttribute<>(adminService, new ServiceAgreementTimeRelationUtil(), adminService),
					agreementTheme);
		}

		// Qualifications
		if (qualService != null) {
			// Without a qualification provider, no qualification attribute is offered.
			addDefaultAttribute(new ServiceAgreementQualifications(qualService), agreementTheme);
		}

	}

	@Override
	protected boolean editResourceGroups() {
		// Always true for this factory; the base class decides what the flag enables.
		return true;
	}

	@Override
	protected boolean hasExternalRessource() {
		// Always true for this factory; the base class decides what the flag enables.
		return true;
	}

	@Override
	public Set<ResourceAttributeType> getTypes(ResourceReport<ServiceAgreement> r) {
		// Starts from the types the base class allows for this report.
		Set<ResourceAttributeType> types = super.getTypes(r);
		
		// Only the report whose id is exactly "taskdailog" gains EDITOR; every other report gets
		// the base result back unchanged.
		if (r.getId().equals("taskdailog")){
			// Works on a copy, so the set returned by super is never modified.
			types = EnumSet.copyOf(types);
			types.add(ResourceAttributeType.EDITOR);
		}
		
		return types;
	}
	

}
