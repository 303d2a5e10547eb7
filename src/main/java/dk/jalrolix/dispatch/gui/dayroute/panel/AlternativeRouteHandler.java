/*
 * Link between the day panels and the owner of the alternative calendars. Panels report link and
 * selection events for visits, and the handler switches which alternative is shown, the rota or
 * the history up to a version, or hides it.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AlternativeRouteType;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

import java.util.List;

/**
 * Handles the alternative calendars shown beside the day panels (rota, history, planning
 * suggestion) and the link between a visit and its alternative.
 */
public interface AlternativeRouteHandler {

	/**
	 * Shows the link from the visit to its alternative.
	 */
	public void alternativeVisitLink(ServiceVisit v);

	/**
	 * Removes the link shown by alternativeVisitLink.
	 */
	public void alternativeVisitLinkClear();

	/**
	 * The alternative of the visit is chosen, on the panel's route and date at the given time.
	 */
	public void alternativeVisitSelected(DayPanel panel, ServiceVisit v, When when);

	public void hideExtraColumns();

	public void showRota();

	public void showHistory(Version untilVersion);

	public AlternativeRouteType getCurrentAlternativeRouteType();

	/**
	 * The ids of the routes shown, in display order.
	 */
	public List<String> getRouteIds();
}
