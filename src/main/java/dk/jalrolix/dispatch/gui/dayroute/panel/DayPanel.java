/*
 * Contract for one planning-board column. The owner sets date, title, hours, mode and offline
 * state, connects the visit action and alternative route listeners, and calls deactivate later to
 * release them. Its queries let the owner find the rectangle a visit is drawn in and the transport
 * leading to it.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionController;
import dk.jalrolix.dispatch.gui.dayroute.VisitDisplayComponent;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AlternativeRouteType;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.time.When;

import java.awt.Rectangle;
import java.time.LocalDate;

import javax.swing.JPopupMenu;

/**
 * One column of the planning board: the visits of one resource (route, employee or customer) on
 * one day, drawn over the hours set by setHours.
 */
public interface DayPanel extends VisitDisplayComponent {

	public void setDate(LocalDate date);

	public void setTitle(String title, String subTitle);

	public String getTitle();

	public void setShowHeader(boolean show);

	public void setHours(When timespan);

	public void setOffline(boolean isOffline);

	public void setWorkMode(WorkMode mode);

	public void setVisitActionListener(VisitActionController listener);

	/**
	 * alternativeVisitSelected on the handler takes a DayPanel, so the panel can pass itself back
	 * when an alternative is chosen.
	 */
	public void setAlternativeVisitListener(AlternativeRouteHandler listener);

	/**
	 * Shows the given alternative calendar beside the own visits; null hides it.
	 */
	public void showAlternative(AlternativeRouteType type);

	/**
	 * The rectangle the visit is drawn in, in the own or the alternative calendar, or null.
	 */
	public Rectangle getDisplayedRectangle(String visitId, boolean alternative);

	/**
	 * The transport to the visit, or null.
	 */
	public GeoDistance getTransport(ServiceVisit v);

	public JPopupMenu getPopupOnHeader();

	/**
	 * Releases the listeners and the controller of this panel.
	 */
	public void deactivate();
}
