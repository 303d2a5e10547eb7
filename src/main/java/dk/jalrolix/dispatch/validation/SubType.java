package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Violation sub-type description which also includes meta data about
 * the type (supporting grouping of violations).
 */
public enum SubType {
	/* Rota violation sub-types */
	RotaVisit_OutsideServiceAgreementHours(RotaVisit.class),
	RotaVisit_BadEmployeeAssignment(RotaVisit.class),
	RotaVisit_NonPreferredGender(RotaVisit.class),
	RotaVisit_TooFewAssignedEmployees(RotaVisit.class),
	RotaVisit_MissingQualification(RotaVisit.class),
	RotaVisit_MissingTimeRelationConstraintFulfillment(RotaVisit.class),
	RotaVisit_UnfulfilledTimeRelationConstraint(RotaVisit.class),
	RotaVisit_OverlapsCustomerVisit(RotaVisit.class),
	RotaVisit_DeliveryDays(RotaVisit.class),
	
	/* Service visit violation sub-types */
	Visit_BadEmployeeAssignment(ServiceVisit.class, RotaVisit_BadEmployeeAssignment),
	Visit_OutsideServiceAgreementHours(ServiceVisit.class),
	Visit_OutsideServiceCenterHours(ServiceVisit.class),
	Visit_DeliveryDays(ServiceVisit.class),
	Visit_HidesRotaVisit(ServiceVisit.class),
	Visit_NonPreferredGender(ServiceVisit.class),
	Visit_TooFewAssignedEmployees(ServiceVisit.class),
	Visit_MissingQualification(ServiceVisit.class, RotaVisit_MissingQualification),
	Visit_MissingTimeRelationConstraintFulfillment(ServiceVisit.class, RotaVisit_MissingTimeRelationConstraintFulfillment), 
	Visit_UnfulfilledTimeRelationConstraint(ServiceVisit.class, RotaVisit_UnfulfilledTimeRelationConstraint),
	Visit_OverlapsCustomerVisit(ServiceVisit.class),
	Visit_OverlapsEmployeeVisit(ServiceVisit.class),
	Visit_DelayedActualTimeRegistration(ServiceVisit.class),
	
	/* Personal visit sub-types */
	PersonalVisit_OverlapsCustomerVisit(PersonalVisit.class),
	
	/* Employee related errors */
	Employee_AssignedOverlappingRoutes(Employee.class),
	Employee_WorkOutsideHours(Employee.class),
	Employee_WorkDayLength(Employee.class),
	Employee_WorkWeekLength(Employee.class),

	/* DayRoute related errors */
	DayRoute_NoEmployee(DayRouteHeader.class),
	DayRoute_OutsideWorkHours(DayRouteHeader.class),
	DayRoute_AssignedOverlappingRoutes(DayRouteHeader.class, Employee_AssignedOverlappingRoutes),
	
	/* Service agreement related errors */
	ServiceAgreement_MissingVisitsInRota(ServiceAgreement.class),
	ServiceAgreement_ExcessVisitsInRota(ServiceAgreement.class),
	
	/* Calculation errors and meta problems */
	CalculationError(AbstractResource.class)
	;

	Class<? extends AbstractResource> parent;
	/**
	 * Only set through the two-argument constructor, so it stays null for most sub-types.
	 */
	private SubType cancelles;

	SubType(Class<? extends AbstractResource> parent) {
		this.parent = parent;
	}

	/**
	 * The cancelled sub-type must be declared above this one. Constants are created in declaration
	 * order, and naming a later constant here does not compile. That is why the rota sub-types
	 * come before the visit ones, and why Employee_AssignedOverlappingRoutes comes before
	 * DayRoute_AssignedOverlappingRoutes.
	 */
	SubType(Class<? extends AbstractResource> parent, SubType cancelles) {
		this.parent = parent;
		this.cancelles = cancelles;
	}
	
	/**
	 * The class of the resource that this violation applies to.
	 * @return the resource class
	 */
	public Class<? extends AbstractResource> getParentType() {
		// CalculationError reports AbstractResource itself, so grouping by this type keeps it
		// apart from every concrete resource.
		return parent;
	}
	
	/**
	 * The sub-type cancelled by this sub-type, if any.
	 *  
	 * @return the cancelled sub-type, or null if none
	 */
	public SubType getCancelles() {
		return cancelles;
	}

	/**
	 * Simple implementation of valueOf which uses a given default
	 * value if the given name does not match with any of sub-types.
	 * @param name The sub-type name 
	 * @param def The default sub-type to use for invalid sub-type name
	 * 
	 * @return the matching sub-type, or the default
	 */
	public static SubType valueOf(String name, SubType def) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for a null one. Both end up in the catch, so neither reaches the
		// caller. Matching is exact and case-sensitive.
		try {
			return SubType.valueOf(name);
		} catch (Exception ex) {
			ex.printStackTrace();
			// def is returned as given, so a null default makes this return null.
			return def;
		}
	}
}
