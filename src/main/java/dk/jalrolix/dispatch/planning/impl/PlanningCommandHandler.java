/*
 * Contract for handlers that carry out one kind of planning command, accept named planning
 * measures and can be shut down. Static helpers test a resource for violations of a given subtype
 * in chosen states.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.planning.measures.PlanningMeasure;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.validation.ViolationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TimedResource;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public interface PlanningCommandHandler<R extends AbstractResource, V extends TimedResource> {

	public static <V extends AbstractResource> boolean hasApprovedViolation(V v, Function<V, List<Violation>> violationProvider, SubType violation) {
		// Counts only Accepted violations, whereas the overload below counts both Raised and
		// Accepted.
		return hasViolation(v, violationProvider, violation, ViolationState.Accepted::equals);
	}

	public static <V extends AbstractResource> boolean hasViolation(V v, Function<V, List<Violation>> violationProvider, SubType violation) {
		return hasViolation(v, violationProvider, violation, Set.<ViolationState> of(ViolationState.Raised, ViolationState.Accepted)::contains);
	}

	public static <V extends AbstractResource> boolean hasViolation(V v, Function<V, List<Violation>> violationProvider, SubType violation, Predicate<ViolationState> includeState) {
		// The visit and rota visit variants of the same rule form one group, so asking for either
		// outside-hours subtype also matches the other, and the same holds for missing
		// qualification. Any other subtype is checked alone.
		Set<SubType> OutSideViolations = Set.of(SubType.Visit_OutsideServiceAgreementHours, SubType.RotaVisit_OutsideServiceAgreementHours);
		Set<SubType> QualificationViolations = Set.of(SubType.Visit_MissingQualification, SubType.RotaVisit_MissingQualification);
		if (OutSideViolations.contains(violation)) {
			return ViolationUtil.hasViolations(v, violationProvider, OutSideViolations, includeState);
		} else if (QualificationViolations.contains(violation)) {
			return ViolationUtil.hasViolations(v, violationProvider, QualificationViolations, includeState);
		} else {
			return ViolationUtil.hasViolations(v, violationProvider, Set.of(violation), includeState);
		}
	}

	/**
	 * The event rule calls this on a pool thread for each requested planning command routed to
	 * this handler.
	 */
	public void handle(Command command);

	public void addPlanningMeasure(String key, PlanningMeasure<R, V> measure);

	public void shutdown();

}
