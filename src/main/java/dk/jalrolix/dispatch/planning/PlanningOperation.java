/*
 * PlanningOperation holds the settings of one planning run as string properties of a named
 * resource. Static helpers read an operation id from a command, look the operation up in
 * PlanningOperationService, and derive lock status, duration and method from it. Instance getters
 * parse single properties and fall back to a default when a property is missing. Activity depends
 * only on ActiveResourceUtil, never on the date asked about.
 */
package dk.jalrolix.dispatch.planning;

import com.google.common.base.Enums;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.version.AbstractNamedResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;

public class PlanningOperation extends NamedResource implements AbstractNamedResource, ActiveResource {

	public final static String PLANNING_PROFILES = "profiles";
	public final static String PLANNING_METHOD = "method";
	public final static String PLANNING_SINGLE_ROUTE = "singleroute";
	public static final String PLANNING_PLAN_COMPLETED = "planCompleted";
	public static final String PLANNING_DURATION = "duration";
	public static final String PLANNING_APROVED_VIOLATION_WHEN_EXTENSION = "approvedViolationWhenExtensionMinutes";
	public static final String COMPACT_VISITS = "compactVisits";
	public final static String SKIP_INITIAL_CHECK = "skipInitialCheck";

	public static boolean isLocked(PlanningOperation operation, ServiceVisit v, ServiceVisitFamilyUtil familyUtil) {
		// The conditions are checked in order, so operation is only dereferenced for a completed
		// visit that is neither family-locked nor externally owned; a null operation is only safe
		// before that point.
		return familyUtil.isLocked(v) ||
			v.getCurrentOwner()==ServiceVisit.Origin.External ||
			(VisitLifeCycleState.getState(v) == VisitLifeCycleState.Completed && !operation.shouldPlanCompleted());
	}
	
	public static boolean isLocked(PlanningOperation operation, RotaVisit v) {
		// The operation is ignored here; rota visits are locked only by their own state.
		return RotaVisitUtil.isLocked(v);
	}

	public static final PlanningOperation getOperation(Command command, PlanningOperationService planningOperationService) {
		// Returns null when the command has no operation property or when the service returns null
		// for that id, since Optional.map turns a null result into an empty Optional.
		return Optional.ofNullable(command.getProperty("operation"))
			.map(planningOperationService::getResource)
			.orElse(null);
	}

	/**
	 * 
	 * @param command command to plan
	 * @return total duration for command
	 * @param planningOperationService lookup for operation
	 */
	public static int getDuration(Command command, PlanningOperationService planningOperationService) {
		PlanningOperation operation = getOperation(command, planningOperationService);
		return getDuration(command, operation);
	}
	
	

	/**
	 * Wrapper around {@link #getDuration(PlanningOperation)} multiplying with the number of selected dayroutes.
	 *
	 * @param operation
	 * @return total planning duration when compacting
	 */
	public static int getDuration(Command command, PlanningOperation operation) {
		// A non-positive duration is returned as is, without reading the day routes. For example,
		// a duration of 30 with 4 day routes to plan on gives 120.
		int raw = getDuration(operation);
		if (raw > 0) {
			int n = PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command).size();
			return raw * n;
		}
		return raw;
	}

	/**
	 * @return planning duration for operation
	 */
	public static int getDuration(PlanningOperation operation) {
		// A null operation counts as a duration of 0.
		return Optional.ofNullable(operation)
			.map(PlanningOperation::getPlanningDuration)
			.orElse(0);
	}

	public static boolean isSingleRoute(Command command) {
		// Only "true", in any letter case, gives true, so a missing property means false.
		return Boolean.parseBoolean(command.getProperty(PLANNING_SINGLE_ROUTE));
	}

	public PlanningOperation(String id, String name, Map<String,String> prop, Version v) {
		super(id,name,prop,v);
	}

	public static PlanningOperationMethod getOperationType(Command command) {
		// An unknown or missing method name gives null instead of an exception; the enum lookup
		// matches names exactly, including case.
		return Optional.ofNullable(command.getProperty(PlanningOperation.PLANNING_METHOD))
			.map(method -> Enums.getIfPresent(PlanningOperationMethod.class, method).orNull())
			.orElse(null);
	}

	public boolean shouldPlanCompleted() {
		return Boolean.parseBoolean(getProperty(PlanningOperation.PLANNING_PLAN_COMPLETED));
	}

	public int getPlanningDuration() {
		// Only plain digit strings are parsed, so "-5", " 30" or "" give 0.
		return Optional.ofNullable(getProperty(PlanningOperation.PLANNING_DURATION))
			.filter(s -> s.matches("\\d+"))
			.map(Integer::parseInt)
			.orElse(0);
	}

	public int getApprovedWhenExtensionMinutes() {
		// Falls back to 60 minutes when the property is missing or not a plain digit string.
		return Optional.ofNullable(getProperty(PlanningOperation.PLANNING_APROVED_VIOLATION_WHEN_EXTENSION))
			.filter(s -> s.matches("\\d+"))
			.map(Integer::parseInt)
			.orElse(60);
	}

	public boolean compactVisits() {
		return getBoolean(COMPACT_VISITS, false);
	}
	
	public boolean skipInitialCheck() {
		return getBoolean(SKIP_INITIAL_CHECK, false);
	}

	private Boolean getBoolean(String id, Boolean defaultValue) {
		// A missing property gives the default, and any present value other than "true" gives
		// false.
		return Optional.ofNullable(getProperty(id))
			.map(Boolean::parseBoolean)
			.orElse(defaultValue);
	}

	@Override
	public boolean isActive() {
		return ActiveResourceUtil.isActive(this);
	}

	@Override
	public boolean isActiveOn(LocalDate date) {
		// The date is ignored, so the result is the same for every day.
		return isActive();
	}

	@Override
	public boolean isSuspendedOn(LocalDate date, final int timeOfDay) {
		return !isActive();
	}

	@Override
	public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods() {
		// Always empty, because activity here depends only on isActive.
		return Collections.emptySortedSet();
	}
}
