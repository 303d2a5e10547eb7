/*
 * Decides whether a service agreement's needed qualifications are missing for a day route header
 * or a route. The assigned or default employee decides when the id is set and the employee is
 * found. Otherwise the qualifications reported by the route qualification provider are checked.
 * When the provider reports none, the result is the negation of the ignore property.
 */
package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteQualificationProvider;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.route.Route;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class MissingQualificationUtil {
	
	private static final String PROPERTY_IGNORE_ROUTES_WITH_NO_QUALIFICATIONS = "qualificationValidator_ignoreRoutesWithUndefinedQualitications";
	
	private final PropertySetValueMonitor<Boolean> ignoreRoutesWithUndefinedQualifications;
	private final EmployeeService employeeService;
	private final QualificationUtil qualificationUtil;
	private final RouteDayRouteQualificationProvider qualificationProvider;
	

	public MissingQualificationUtil(EmployeeService employeeService, QualificationService qualificationService, PropertyService propertyService) {
		this.employeeService = employeeService;
		this.qualificationUtil = new QualificationUtil(qualificationService);
		
		this.qualificationProvider = new RouteDayRouteQualificationProvider();

		// Defaults to true, so a route without defined qualifications gives no violation unless
		// the property is set to false.
		ignoreRoutesWithUndefinedQualifications = PropertySetValueMonitor.getBooleanValueMonitor(propertyService,
				"validationConfiguration", PROPERTY_IGNORE_ROUTES_WITH_NO_QUALIFICATIONS, Boolean.valueOf(true));
	}
	

	public boolean hasServiceVisitViolation(DayRouteHeader drh, ServiceAgreement sa) {
		boolean missing;
		String employeeId = drh.getAssignedEmployeeId();
		// Empty when the employee id is null or the lookup returns null, and in that case the
		// route fallback is used.
		Optional<Boolean> missingByEmployee = Optional.ofNullable(employeeId).map(employeeService::getResource)
				.map(r -> qualificationUtil.missingQualifications(r, sa));
		// A Supplier, so the provider lookup only runs when the employee check gave no answer. If
		// the provider returns null, the result is !ignore, for example false with the default
		// true.
		Supplier<Boolean> missingByRoute = () -> Optional.of(drh).map(qualificationProvider::getProperty).filter(Objects::nonNull)
				.map(has -> !qualificationUtil.hasNeededQualifications(has, QualificationUtil.getNeededQualifications(sa)))
				.orElse(!ignoreRoutesWithUndefinedQualifications.get().booleanValue());
		missing = missingByEmployee.orElseGet(missingByRoute);
		return missing;
	}

	public boolean hasRotaVisitViolation(Route route, ServiceAgreement sa) {
		boolean missing;
		String employeeId = route.getDefaultEmployee();
		Optional<Boolean> missingByEmployee = Optional.ofNullable(employeeId).map(employeeService::getResource)
				.map(r -> qualificationUtil.missingQualifications(r, sa));
		// Route qualifications are taken as of today's date, through a raw Set cast.
		Supplier<Boolean> missingByRoute = () -> Optional.of(route).map(r -> (Set) qualificationProvider.getProperty(r, LocalDate.now())).filter(Objects::nonNull)
				.map(has -> !qualificationUtil.hasNeededQualifications(has, QualificationUtil.getNeededQualifications(sa)))
				.orElse(!ignoreRoutesWithUndefinedQualifications.get().booleanValue());
		missing = missingByEmployee.orElseGet(missingByRoute);
		return missing;
	}
}
