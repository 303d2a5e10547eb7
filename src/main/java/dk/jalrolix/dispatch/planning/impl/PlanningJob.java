/*
 * Bundles one planning request: the command, the operation, the profile, visits grouped per route,
 * and a predicate that decides whether a visit gets planned. Route and time questions are passed
 * to a RouteWhenProvider, and day-route id sets are read from the command. A family helper is
 * built once from all grouped visits and is used by the one-argument planVisit and by isLocked.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.VisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TimedResource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

public abstract class PlanningJob<R extends AbstractResource, V extends TimedResource> {

	/**
	 * Decides per visit whether it is planned; the second argument is the family helper the test
	 * may consult.
	 */
	private final BiPredicate<V, ResourceFamilyUtil<V>> planVisit;
	private final Command command;
	private final PlanningOperation operation;

	private final PlanningProfile profile;

	private final Map<R, List<V>> visitsByRoute;

	private final RouteWhenProvider routeWhenProvider;

	/**
	 * Set once in the constructor from every visit in visitsByRoute, so later changes to the map
	 * do not reach it.
	 */
	private final VisitFamilyUtil<V> visitFamilyUtil;

	public PlanningJob(Command command, PlanningOperation operation, PlanningProfile profile,
					   Map<R, List<V>> visitsByRoute,
					   BiPredicate<V, ResourceFamilyUtil<V>> planVisit,
					   RouteWhenProvider routeWhenProvider) {
		this.command = command;
		this.operation = operation;
		this.profile = profile;
		this.routeWhenProvider = routeWhenProvider;
		this.visitsByRoute = visitsByRoute;
		this.planVisit = planVisit;
		// This call runs inside the superclass constructor, before any subclass constructor body,
		// so an override may rely only on its argument and not on subclass fields.
		this.visitFamilyUtil = getVisitFamilyUtil(visitsByRoute);
	}

	protected abstract VisitFamilyUtil<V> getVisitFamilyUtil(Map<R, List<V>> visitsByRoute);

	/**
	 * Joins the two ids with a dot, so command "c1" and profile "p2" give "c1.p2".
	 */
	public String getId() {
		return command.getId() + "." + profile.getId();
	}

	public Command getCommand() {
		return command;
	}

	public PlanningProfile getProfile() {
		return profile;
	}

	public PlanningOperation getOperation() {
		return operation;
	}

	public boolean planOnRoute(final Route route) {
		return this.routeWhenProvider.planOnRoute(route.getId());
	}

	public boolean planOnRoute(final String routeId) {
		return this.routeWhenProvider.planOnRoute(routeId);
	}

	/**
	 * Day-route headers are checked with planOnDayRoute, while the Route and String overloads both
	 * check by route id.
	 */
	public boolean planOnRoute(final DayRouteHeaderId dayRouteHeaderId) {
		return this.routeWhenProvider.planOnDayRoute(dayRouteHeaderId);
	}

	/**
	 * Derived from the command on every call, so nothing is cached here.
	 */
	public Set<DayRouteHeaderId> getDayRouteIdsToPlanFrom() {
		return PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(this.command);
	}

	public Set<DayRouteHeaderId> getDayRouteIdsToPlanOn() {
		return PlanningDayRouteCommand.getDayRouteIdsToPlanOn(this.command);
	}

	public Map<R, List<V>> getVisitsByRoute() {
		return visitsByRoute;
	}

	public boolean planVisit(V v, ResourceFamilyUtil<V> util) {
		return this.planVisit.test(v, util);
	}

	/**
	 * Uses the helper built from all visits across every route, so family lookups can span routes.
	 */
	public boolean planVisit(V v) {
		return this.planVisit.test(v, this.visitFamilyUtil);
	}

	/**
	 * V must be a ServiceVisit or a RotaVisit; any other visit type fails the cast.
	 */
	public boolean isLocked(V v) {
		if (v instanceof ServiceVisit sv) {
			// The cast relies on the calendar subclass having built the helper through
			// ServiceVisitFamilyUtil.
			return PlanningOperation.isLocked(operation, sv, (ServiceVisitFamilyUtil) visitFamilyUtil);
		}
		return PlanningOperation.isLocked(operation, (RotaVisit) v);
	}

	public List<When> planWhen(DayRouteHeaderId id) {
		return this.routeWhenProvider.planWhen(id);
	}

	public RouteWhenProvider getRouteWhenProvider() {
		return this.routeWhenProvider;
	}
}
