/*
 * Tracks the trips of one route in a map keyed by visit id. setRoute switches the route and asks
 * for a reload, and refresh rebuilds the map from the rota's visits for that route. Two refresh
 * handlers keep the map current between reloads: rota visit updates go through addTrip, and
 * agreement updates trigger a reload when a held trip uses that agreement. addTrip keeps only the
 * newest version of each visit on this route and clears its resource state. getAvailableSlots
 * sweeps the trips in start order to find free stretches.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;

/**
 * Visit handler, which tracks a route and get the visits associated
 */
public class VisitByRouteHandler extends ResourcePeriodHandler<Route> {

	/**
	 * Keyed by visit id; refresh swaps in a fresh map instead of clearing this one.
	 */
	private Map<String, Trip> trips = new ConcurrentHashMap<>();
	protected ResourceStateController resourceStateController;
	/**
	 * Receives every rota visit update; addTrip decides whether the visit is added, replaced,
	 * removed or ignored.
	 */
	private EventHandler<VersionRefreshResourceEvent<RotaVisit>> serviceVisitHandler = (s, e) -> addTrip(e.getValue().getResource());

	private EventHandler<VersionRefreshResourceEvent<ServiceAgreement>> serviceAgreementHandler = (s, e) -> {
		// Asks for a reload only when the updated agreement's id matches one used by a held trip.
		if (getTrips().stream().map(t -> t.getVisit().getServiceAgreementId()).anyMatch(e.getValue().getResource().getId()::equals)) {
			requestUpdate();
		}
	};

	public VisitByRouteHandler(ServiceManager serviceManager, JComponent owner, ResourceStateController resourceStateController) {
		super(serviceManager, owner);
		this.resourceStateController = resourceStateController;
		serviceManager.getRota().resourceUpdated().addRefreshHandler(serviceVisitHandler);
		serviceManager.getServiceAgreementService().resourceUpdated().addRefreshHandler(serviceAgreementHandler);
	}

	public void setRoute(Route r) {
		refreshByResource(r);
	}

	@Override
	protected void refreshByResource(Route route) {
		// Only a route with a different id triggers a reload; passing another object with the same
		// id keeps the old one.
		if (assignedResource == null || !assignedResource.getId().equals(route.getId())) {
			assignedResource = route;
			requestUpdate();
		}
	}

	@Override
	protected void refresh(LocalDate loadFrom, LocalDate loadTo) {
		// State is cleared for the trips being discarded before the map is replaced, so no visit
		// left off the new route keeps stale state.
		List<RotaVisit> visits = serviceManager.getRota().getResourcesBySource(Route.class, assignedResource.getId());
		for (Trip t : getTrips()) {
			resourceStateController.clearResourceState(t.getVisit().getId());
		}

		trips = new ConcurrentHashMap<>();

		for (RotaVisit v : visits) {
			addTrip(v);
		}

		owner.repaint();
	}

	private void addTrip(RotaVisit v) {
		Trip prev = trips.get(v.getId());

		// An update that is not strictly newer than the stored version is ignored, equal versions
		// included; a strictly older one is also logged.
		if (prev != null && !prev.getVisit().getVersion().isBefore(v.getVersion())) {
			if (v.getVersion().isBefore(prev.getVisit().getVersion())) {
				serviceManager.getClientLogger().info(
						getClass().getName(), "Legacy trips detected on route=" + assignedResource.getId()
								+ " prev=" + prev.getVisit().getVersion().getId()
								+ " update=" + v.getVersion().getId());
			}
			return;
		}

		// Kept only when not deleted and on the current route; otherwise any stored trip is
		// removed, and a repaint happens only if something was removed.
		if (!v.isDeleted() && assignedResource != null && Objects.equals(assignedResource.getId(), v.getRoute())) {
			trips.put(v.getId(), createTrip(v));
			owner.repaint();
		}
		else if (trips.remove(v.getId()) != null) {
			owner.repaint();
		}
		// Reached after an add or removal, but not for ignored updates.
		resourceStateController.clearResourceState(v.getId());
	}

	/**
	 * Creates the trip for a visit together with its service agreement.
	 */
	protected Trip createTrip(RotaVisit v) {
		ServiceAgreement sa = serviceManager.getServiceAgreementService().getResource(v.getServiceAgreementId());
		Trip t = new Trip(v, sa);
		return t;
	}


	/**
	 * Before returning, looks up each trip's visit in the rota and re-feeds those now on another
	 * route through addTrip, which removes them only when the rota copy is a newer version.
	 */
	public Collection<Trip> getTrips() {
		// Re-check trips whose visits are now on another route
		List<RotaVisit> hanging;
		synchronized (trips) {
			hanging = trips.values().stream()
					.map(t -> t.getVisit().getId())
					.map(((ResourceProviderGetResource<RotaVisit>) serviceManager.getRota())::getResource)
					.filter(Objects::nonNull)
					.filter(rv -> !Objects.equals(assignedResource.getId(), rv.getRoute()))
					.toList();
		}
		if (!hanging.isEmpty()) {
			serviceManager.getClientLogger().info(
					getClass().getName(), "Hanging trips detected on route=" + assignedResource.getId() + " trips=" + hanging.size());
			hanging.forEach(this::addTrip);
		}

		synchronized (trips) {
			// The view is over the live map's values, so later changes show through it.
			return Collections.unmodifiableCollection(trips.values());
		}
	}

	/**
	 * Returns free periods longer than freeDays, keyed by start and capped at to. A cursor starts
	 * at from; a gap before a trip's start becomes a slot, and the cursor moves to the trip's end
	 * when later, so overlapping trips merge. Example: from day 1 to day 31, freeDays 3, trips
	 * 5–10 and 8–12: 1→5 is 4 days, a slot; the cursor moves to 10, then 12; 12→31 is a slot.
	 */
	public Map<LocalDate, LocalDate> getAvailableSlots(LocalDate from, LocalDate to, int freeDays) {
		List<Trip> sorted = getTrips().stream()
				.sorted((p,q) -> p.getFrom().compareTo(q.getFrom()))
				.collect(Collectors.toList());

		Map<LocalDate, LocalDate> slots = new HashMap<>();

		LocalDate d = from;
		for (Trip trip : sorted) {
			LocalDate f = min(to, trip.getFrom());
			LocalDate t = min(to, trip.getTo());

			if (ChronoUnit.DAYS.between(d, f) > freeDays) {
				slots.put(d, f);
			}

			if (d.isBefore(t)) {
				d = t;
			}
		}

		if (ChronoUnit.DAYS.between(d, to) > freeDays) {
			slots.put(d, to);
		}

		return slots;
	}

	/**
	 * Returns b when the dates are equal.
	 */
	private LocalDate min(LocalDate a, LocalDate b) {
		return a.isBefore(b) ? a : b;
	}

}
