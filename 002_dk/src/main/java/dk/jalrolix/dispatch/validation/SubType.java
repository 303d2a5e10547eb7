/*
 * Lists the kinds of violation the validators can raise. Each constant is tied to the resource
 * class it is raised on (its parent type), and some also name an earlier constant that they
 * cancel. ViolationVisitUtil reads the cancel link: a Cancelled visit violation removes, from the
 * calendar view, the rota violations of the subtype it names.
 */
package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.version.AbstractResource;

public enum SubType {
	RotaVisit_OutsideServiceAgreementHours(RotaVisit.class), 
	RotaVisit_BadEmployeeAssignment(RotaVisit.class), 
	RotaVisit_TooFewAssignedEmployees(RotaVisit.class),
	RotaVisit_MissingQualification(RotaVisit.class),
	RotaVisit_MissingTimeRelationConstraintFulfillment(RotaVisit.class),
	RotaVisit_UnfulfilledTimeRelationConstraint(RotaVisit.class),
	RotaVisit_OverlapsCustomerVisit(RotaVisit.class),
	RotaVisit_DeliveryDays(RotaVisit.class),
	
	/**
	 * The second argument is the subtype this one cancels. It must be declared above, because an
	 * enum constant may not refer to a later constant in its arguments.
	 */
	Visit_BadEmployeeAssignment(ServiceVisit.class, RotaVisit_BadEmployeeAssignment),
	Visit_TooFewAssignedEmployees(ServiceVisit.class),
	Visit_OutsideServiceAgreementHours(ServiceVisit.class),
	Visit_OutsideServiceCenterHours(ServiceVisit.class),
	Visit_DeliveryDays(ServiceVisit.class),
	Visit_HidesRotaVisit(ServiceVisit.class),
	Visit_MissingQualification(ServiceVisit.class, RotaVisit_MissingQualification),
	Visit_MissingTimeRelationConstraintFulfillment(ServiceVisit.class, RotaVisit_MissingTimeRelationConstraintFulfillment),
	Visit_UnfulfilledTimeRelationConstraint(ServiceVisit.class, RotaVisit_UnfulfilledTimeRelationConstraint),
	Visit_OverlapsCustomerVisit(ServiceVisit.class),
	Visit_OverlapsEmployeeVisit(ServiceVisit.class),
	Visit_DelayedActualTimeRegistration(ServiceVisit.class),
	
	PersonalVisit_OverlapsCustomerVisit(PersonalVisit.class),
	
	Employee_AssignedOverlappingRoutes(Employee.class),
	Employee_WorkOutsideHours(Employee.class),
	Employee_WorkDayLength(Employee.class),
	Employee_WorkWeekLength(Employee.class),

	DayRoute_NoEmployee(DayRouteHeader.class),
	DayRoute_OutsideWorkHours(DayRouteHeader.class),
	/**
	 * A link may cross resource types: this DayRouteHeader subtype cancels an Employee subtype.
	 */
	DayRoute_AssignedOverlappingRoutes(DayRouteHeader.class, Employee_AssignedOverlappingRoutes),

	ServiceAgreement_MissingVisitsInRota(ServiceAgreement.class),
	ServiceAgreement_ExcessVisitsInRota(ServiceAgreement.class),
	
	/**
	 * Uses AbstractResource as parent, so it is not tied to any one resource type.
	 */
	CalculationError(AbstractResource.class);

	Class<? extends AbstractResource> parent;
	
	/**
	 * Null for every constant built with the one-argument constructor.
	 */
	private SubType cancelles;
	
	SubType(Class<? extends AbstractResource> parent) {
		this.parent = parent;
	}
	
	SubType(Class<? extends AbstractResource> parent, SubType cancelles) {
		this.parent = parent;
		this.cancelles = cancelles;
	}
	
	
	
	public Class<? extends AbstractResource> getParentType() {
		return parent;
	}

	
		
	
	public SubType getCancelles() {
		return cancelles;
	}

	/**
	 * Enum.valueOf throws for an unknown or null name. Both cases are caught, the stack trace is
	 * printed, and defaultValue is returned.
	 */
	public static SubType valueOf(String s, SubType defaultValue) {
		try {
			return SubType.valueOf(s);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return defaultValue;
		}
	
	}
	

	
}
