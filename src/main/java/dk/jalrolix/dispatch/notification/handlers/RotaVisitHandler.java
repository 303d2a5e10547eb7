package dk.jalrolix.dispatch.notification.handlers;

import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.notification.NotificationService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Sends notifications when non-tentative rota visits are updated. To avoid that
 * we notify with a command, ie. "/calendar/update/5", twice within the same
 * notification window we add a collapseID
 *
 */
public class RotaVisitHandler implements EventHandler<VersionUpdateEvent<RotaVisit>> {
	private NotificationService notificationService;

	public RotaVisitHandler(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void handle(Object source, VersionUpdateEvent<RotaVisit> e) {
		RotaVisit visit = e.getValue().getResource();

		// Skip if the visit is null, tentative, or lacks customer or service agreement.
		if (visit == null || visit.isTentative() || visit.getCustomerId() == null ||
				visit.getServiceAgreementId() == null) {
			return;
		}

		long version = e.getValue().getVersion().getId();
		String id = visit.getId();
		// Routes are read from the event, not from the visit.
		Set<String> routes = RotaVisitUtil.getRoutes(e);
		for (String route : routes) {
			// Each repeat of the visit from today up to seven days ahead gets a notification for
			// its date.
			LocalDate until = LocalDate.now().plusDays(7);
			List<LocalDate> whens = RepeatedServiceVisit
				.createRepeatedVisit(visit)
				.getWhens(LocalDate.now(), until)
				.stream()
				.map(WhenDate::getLocalDate)
				.collect(Collectors.toList());
			for (LocalDate date : whens) {
				// The command carries the id and version, e.g. "/calendar/update/42/7". The
				// "visitUpdatedBuffer" collapse ID is shared with ServiceVisitHandler.
				String cmd = "/calendar/update/" + id + "/" + version;
				routes.forEach(routeId ->
					notificationService.notifyDayRoute(route, date, cmd, "visitUpdatedBuffer") // TODO: Use module name?
				);
			}
		}
	}
}
