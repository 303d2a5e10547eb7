/*
 * Builds the attribute set for service agreements in the constructor. It first orders the
 * agreement and planning themes after the address theme, then registers each attribute under a
 * theme, some with a VIEW_ONLY or EDITOR_ONLY type. Attributes that need adminService, qualService
 * or servicePackageService are added only when that provider is non-null. getTypes adds EDITOR
 * only for one report id, working on a copy of the inherited type set, and the other two overrides
 * return a fixed true.
 */
package dk.jalrolix.dispatch.admin.attributes;

import static dk.jalrolix.dispatch.resource.ResourceAttributeType.EDITOR_ONLY;
import static dk.jalrolix.dispatch.resource.ResourceAttributeType.VIEW_ONLY;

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
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.time.attributes.TimeRelationConstraintAttribute;

import java.util.EnumSet;
import java.util.Set;

/**
 * Registers the attributes shown for a ServiceAgreement and the themes they are grouped under.
 */
public class ServiceAgreementAttributeFactory extends ResourceAttributeFactory<ServiceAgreement> {

	/**
	 * Passed to the superclass constructor as the id of this attribute set.
	 */
	public static final String ATTRIBUTE_SET_ID = "ServiceAgreement";

	/**
	 * Shared static group; the constructor orders it after the inherited addressTheme, and
	 * planningTheme is then ordered after it.
	 */
	public static final ResourceAttributeGroup agreementTheme = new ResourceAttributeGroup(
			ResourceAttributeGroup.Type.Theme, "agreement");
	public static final ResourceAttributeGroup planningTheme = new ResourceAttributeGroup(
			ResourceAttributeGroup.Type.Theme, "planning");

	/**
	 * The attributes registered here are fixed per factory instance; only the three optional
	 * providers change which ones appear.
	 */
	public ServiceAgreementAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<ResourceGroup> groupService, PropertyService propertyService,
			ResourceProvider<DeliveryGroup> deliveryGroupService, ResourceProvider<ServiceAgreement> adminService,
			ResourceProvider<Employee> employeeService, ResourceProvider<Qualification> qualService,
			ResourceProvider<ServicePackage> servicePackageService, AttributeTranslater translater,
			DayTimeIntervalUtil dayTimeIntervalUtil) {
		// addressTheme, customerTheme, genericTheme and supportTheme used below are not declared
		// in this class, so they resolve to inherited members.
		super(controller, groupService, propertyService, ATTRIBUTE_SET_ID, translater);

		// Move agreement theme after address theme
		setGroupOrder(agreementTheme, addressTheme);
		// Planning is ordered after agreement, which is itself after address, so the chain must be
		// set in this order.
		setGroupOrder(planningTheme, agreementTheme);

		// Add customer attributes
		addDefaultAttribute(new ServiceAgreementCustomer(), customerTheme, VIEW_ONLY);
		// Calls with only a theme pass no VIEW_ONLY or EDITOR_ONLY type, so the inherited
		// two-argument overload decides how they are typed.
		addDefaultAttribute(new ServiceAgreementCustomerPhone(), customerTheme);
		addDefaultAttribute(new ServiceAgreementDescriptionSortedByPackage(adminService), agreementTheme);
		addDefaultAttribute(new ServiceAgreementDescriptionHeader(), agreementTheme, VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementDescriptionIncludeFamilyHead(adminService), agreementTheme, VIEW_ONLY);
		// The same dayTimeIntervalUtil instance is shared with ServiceAgreementWhen further down.
		addDefaultAttribute(new ServiceAgreementFrequency(dayTimeIntervalUtil), agreementTheme, VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementDaysInWeek(), agreementTheme, VIEW_ONLY);

		// This one is placed under the customer factory's address theme rather than the inherited
		// one.
		addDefaultAttribute(new AbstractResourceParking(), CustomerAttributeFactory.addressTheme);
		// Period is view-only while End and Start below are registered without a type, so only the
		// dates themselves are editable here.
		addDefaultAttribute(new ServiceAgreementPeriod(), agreementTheme, VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementEnd(), agreementTheme);
		addDefaultAttribute(new ServiceAgreementStart(), agreementTheme);
		addDefaultAttribute(new ServiceAgreementInactivityStatus(), agreementTheme, VIEW_ONLY);
		addDefaultAttribute(new PropertyAttribute("notes", false), agreementTheme);
		addDefaultAttribute(new PropertyAttribute("visitationcode", false), agreementTheme);

		// Required employees and allotted time stay editable in the agreement theme, while When
		// between them is view-only.
		addDefaultAttribute(new ServiceAgreementRequiredEmployees(), agreementTheme);
		addDefaultAttribute(new ServiceAgreementWhen(dayTimeIntervalUtil), agreementTheme, VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementAllottedTime(), agreementTheme);
		// The only order-status attribute, and it goes under the planning theme rather than the
		// agreement theme.
		addDefaultAttribute(new ServiceAgreementOrderStatusAttribute(), planningTheme, VIEW_ONLY);

		// The only attribute placed under genericTheme in this factory.
		addDefaultAttribute(new ResourceColorAttribute(), genericTheme);

		addDefaultAttribute(new ServiceAgreementRepeats(), agreementTheme, VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementCount(), agreementTheme, VIEW_ONLY);
		// Responsible sits in the planning theme and is looked up through employeeService.
		addDefaultAttribute(new ServiceAgreementResponsible(employeeService), planningTheme);
		addDefaultAttribute(new ServiceAgreementDeliveryGroup(deliveryGroupService), agreementTheme, VIEW_ONLY);
		// Kept in a local before registering. EDITOR_ONLY keeps it out of the view-only listings.
		final PropertyAttribute inactivePeriods = new PropertyAttribute("inactivePeriods", false);
		addDefaultAttribute(inactivePeriods, agreementTheme, EDITOR_ONLY);
		addDefaultAttribute(new ServiceAgreementFamilyType(), agreementTheme, VIEW_ONLY);
		// Uses the inherited addressTheme, unlike the parking attribute above, which uses the
		// customer factory's theme.
		addDefaultAttribute(new BooleanPropertyAttribute("anywhere"), addressTheme);

		addDefaultAttribute(new ServiceAgreementOrderChangeReport(), agreementTheme, VIEW_ONLY);
		addDefaultAttribute(new ServiceAgreementDelegation(), agreementTheme, VIEW_ONLY);

		// Of the four address attributes, only ServiceAgreementAddressCustomerToday is marked
		// VIEW_ONLY.
		addDefaultAttribute(new ServiceAgreementAddressToday(), addressTheme);
		addDefaultAttribute(new ServiceAgreementAddressCustomer1(), addressTheme);
		addDefaultAttribute(new ServiceAgreementAddressCustomer2(), addressTheme);
		addDefaultAttribute(new ServiceAgreementAddressCustomerToday(), addressTheme, VIEW_ONLY);
		// Needs both adminService and groupService, and is the only attribute under supportTheme.
		addDefaultAttribute(new ServiceAgreementFamilyAssessment(adminService, groupService), supportTheme, VIEW_ONLY);

		addDefaultAttribute(new VisitDeliveryDays(), agreementTheme);

		// A boolean property placed with the planning attributes and left editable.
		addDefaultAttribute(new BooleanPropertyAttribute("lockedByDefault"), planningTheme);	

		// Wraps a plain property attribute keyed "cpr" so it is shown under the customer theme,
		// view-only.
		addDefaultAttribute(
				new ServiceAgreementCustomerAttribute(new AbstractPropertyAttribute("cpr", "cpr")),
				customerTheme, VIEW_ONLY);

		// Each of the following attributes needs its provider, so a null provider simply leaves
		// that attribute out of the set.
		if (adminService !=null) {
		// Support type is editor-only, so it stays out of view-only listings like inactivePeriods.
		addDefaultAttribute(new ServiceAgreementSupportType(adminService), agreementTheme, EDITOR_ONLY);
		// adminService is passed twice, as the first and third constructor arguments.
		addDefaultAttribute(
				new TimeRelationConstraintAttribute<>(adminService, new ServiceAgreementTimeRelationUtil(),
						adminService),
				agreementTheme);
		}

		if (qualService!=null) {
		// Qualifications are registered without a type, so they stay editable like the other
		// two-argument calls.
		addDefaultAttribute(new ServiceAgreementQualifications(qualService), agreementTheme);
		}

		if (servicePackageService != null) {
			addDefaultAttribute(new ServiceAgreementServicePackage(servicePackageService), agreementTheme);
		}
	}

	/**
	 * Always true: resource groups are editable for every service agreement.
	 */
	@Override
	protected boolean editResourceGroups() {
		return true;
	}

	/**
	 * Always true for this factory.
	 */
	@Override
	protected boolean hasExternalRessource() {
		return true;
	}

	@Override
	public Set<ResourceAttributeType> getTypes(ResourceReport<ServiceAgreement> r) {
		// The task dialog report also gets editor attributes on top of the base types.
		Set<ResourceAttributeType> types = super.getTypes(r);
		// Exact, case-sensitive id match. The report id must not be null.
		if (r.getId().equals("taskdailog")) {
			// Add the editor type for the task dialog
			types = EnumSet.copyOf(types);
			// EnumSet.copyOf gives a modifiable copy, so the inherited set is not changed; a base
			// set holding only VIEW_ONLY becomes VIEW_ONLY plus EDITOR.
			types.add(ResourceAttributeType.EDITOR);
		}
		// For any other report id this is the inherited set itself, returned unchanged.
		return types;
	}
}
