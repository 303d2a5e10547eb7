package dk.jalrolix.dispatch.notification.handlers;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.notification.NotificationService;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

/**
 * Sends notifications when non-tentative calendar visits are updated. To avoid
 * that we notify with a command, ie. "/calendar/update/5", twice within the same
 * notification window we add a collapseID
 *
 */
public class ServiceVisitHandler implements EventHandler<VersionUpdateEvent<ServiceVisit>> {
	private NotificationService notificationService;

	public ServiceVisitHandler(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void handle(Object source, VersionUpdateEvent<ServiceVisit> e) {
		ServiceVisit visit = e.getValue().getResource();

		// Skip if the visit is null, tentative, or not owned by the calendar.
		if (visit == null || visit.isTentative() || visit.getCurrentOwner() != ServiceVisit.Origin.Calendar) {
			return;
		}

		long version = e.getValue().getVersion().getId();
		String id = visit.getId();
		// Same command format and collapse ID as RotaVisitHandler, so for one client a later
		// command from either handler replaces the earlier within a window.
		String cmd = "/calendar/update/" + id + "/" + version;
		Map<LocalDate, Set<String>> routesByDates = ServiceVisitUtil.getRoutesByDates(e);
		// One notification for each date in the event, on each route of that date.
		routesByDates.forEach((date, set) -> {
			set.forEach(routeId ->
				notificationService.notifyDayRoute(routeId, date, cmd, "visitUpdatedBuffer") // TODO: Use module name?
			);
		});
	}
}
