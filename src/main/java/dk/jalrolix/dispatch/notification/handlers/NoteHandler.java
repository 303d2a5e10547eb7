/*
 * Reacts to a note update by finding the note's customer's non-tentative service visits from today
 * to seven days ahead. It groups the visit dates by route and sends a "Customer" notification for
 * each route and date under one shared collapse ID. Dates are de-duplicated per route, so several
 * visits on one route and day yield a single notification.
 */
package dk.jalrolix.dispatch.notification.handlers;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notification.impl.NotificationServiceImpl;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NoteHandler implements EventHandler<VersionUpdateEvent<Note>> {
	/**
	 * Shared collapse ID, so repeated note updates within one buffer window replace each other per
	 * client instead of piling up.
	 */
	private static final String NOTE_COLLAPSE_ID = "NOTE_UPDATE";
	private RouteCalendar routeCalendar;
    private NotificationServiceImpl notificationService;

	public NoteHandler(NotificationServiceImpl notificationService, RouteCalendar routeCalendar) {
		this.notificationService = notificationService;
		this.routeCalendar = routeCalendar;
	}

	@Override
	public void handle(Object source, VersionUpdateEvent<Note> e) {
		Note n = e.getValue().getResource();
		String customerId = n.getResourceId();
		// The TreeMap walks routes in sorted id order, and each HashSet drops duplicate dates: two
		// visits on route R1 on the same day give one entry.
		Map<String, Set<LocalDate>> routes = new TreeMap<String, Set<LocalDate>>();
		LocalDate from = LocalDate.now();
		LocalDate to = from.plusDays(7);
		List<ServiceVisit> visits = routeCalendar.getResourcesBySource(Customer.class, customerId, from, to, TentativeFilter.exclude);
		for (ServiceVisit v : visits) {
			Set<LocalDate> dates = routes.get(v.getRouteId());
			if (dates == null) {
				dates = new HashSet<>();
				routes.put(v.getRouteId(), dates);
			}
			dates.add(v.getDate());
		}
		for (Map.Entry<String, Set<LocalDate>> entry : routes.entrySet()) {
			String routeId = entry.getKey();
			for (LocalDate d : entry.getValue()) {
				notificationService.notifyDayRoute(routeId, d, "Customer", NOTE_COLLAPSE_ID);
			}
		}
	}
}
