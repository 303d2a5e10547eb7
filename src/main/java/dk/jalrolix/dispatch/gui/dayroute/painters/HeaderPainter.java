/*
 * Paints the header box at the top of one day-route column: a translucent rectangle in the route
 * colour, a centred title and subtitle, then rows of status icons drawn by separate icon painters.
 * Icons on a row are chained through an offset that each painter's paintIcon returns and the next
 * one receives, so each icon is placed after the previous one. A second 15-pixel row appears only
 * when a customer context is set and the contact-person or visit-profile icon is visible. All
 * painters are also registered in one PainterGroup, which handles tooltip lookup and clearing.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteQualificationProvider;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.dayroute.icons.ContactPersonMatchPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.InfoPainterDayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.icons.LocationRoomPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.LockPainterDayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.icons.RefreshStatusPainterDayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.gui.dayroute.icons.RouteSketchPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.StashModePainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.TransportModePainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.ViolationPainterDayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.icons.VisitProfilePainter;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.route.attributes.RouteAssociatedEmployees;
import dk.jalrolix.dispatch.time.HolidayUtil;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.NamedResource;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class HeaderPainter {

	protected final Logger log = Logger.getLogger(this.getClass().getName());
	/**
	 * Height in pixels of the title row; the optional sub-header row adds 15 below it.
	 */
	private final static int HEADER_HEIGHT = 30;

	private RouteSketchPainter routeSketchPainter;
	private ViolationPainterDayRouteHeader violationPainter;
	private InfoPainterDayRouteHeader infoPainter;
	private LockPainterDayRouteHeader lockPainter;
	/**
	 * Holds the same painter instances as the fields below, but in this class it is used only for
	 * tooltip lookup and clearing; painting goes through the fields in a fixed order.
	 */
	private final PainterGroup<DayRouteHeader> painters = new PainterGroup<>();

	private ServiceManager serviceManager;
	private HolidayUtil holidayUtil;

	private TransportModePainter transportModePainter;
	private StashModePainter stashModePainter;
	private ContactPersonMatchPainter contactPersonMatchPainter;
	private VisitProfilePainter visitProfilePainter;
	private LocationRoomPainter roomPainter;
	private RefreshStatusPainterDayRouteHeader refreshStatusPainter;

	public HeaderPainter(ServiceManager serviceManager, ServiceVisitFamilyUtil serviceVisitFamilyUtil, DisplayedVisitDayController<?, DisplayedVisit> visitController) {

		this.serviceManager = serviceManager;
		holidayUtil = new HolidayUtil(serviceManager.getPropertyService());

		violationPainter = new ViolationPainterDayRouteHeader(serviceManager);
		infoPainter = new InfoPainterDayRouteHeader(serviceManager);
		lockPainter = new LockPainterDayRouteHeader(serviceManager);
		refreshStatusPainter = new RefreshStatusPainterDayRouteHeader(serviceManager, visitController);
		transportModePainter = new TransportModePainter(serviceManager);
		roomPainter = new LocationRoomPainter(serviceManager);
		stashModePainter = new StashModePainter(serviceManager);
		contactPersonMatchPainter = new ContactPersonMatchPainter(serviceManager);
		visitProfilePainter = new VisitProfilePainter(serviceManager);
		routeSketchPainter = new RouteSketchPainter(serviceManager, visitController);

		// Registration order decides whose tooltip wins when several painters could answer the
		// same mouse event.
		painters.addPainter(violationPainter);
		painters.addPainter(infoPainter);
		painters.addPainter(lockPainter);
		painters.addPainter(refreshStatusPainter);
		painters.addPainter(transportModePainter);
		painters.addPainter(roomPainter);
		painters.addPainter(stashModePainter);
		painters.addPainter(contactPersonMatchPainter);
		painters.addPainter(visitProfilePainter);
		painters.addPainter(routeSketchPainter);

	}

	/**
	 * paintHeader calls this both to size the box and before painting the lower row, so the height
	 * and the painted rows stay in step.
	 */
	private boolean showSubHeader(DayRouteHeader dayRouteHeader, boolean selected) {
		return serviceManager.getCurrentContext(Customer.class) != null
				&& dayRouteHeader != null
				&& (contactPersonMatchPainter.isVisible(dayRouteHeader, selected)
				|| visitProfilePainter.isVisible(dayRouteHeader, selected));
	}

	public Rectangle paintHeader(Graphics2D g2, DayRouteHeader dayRouteHeader, String title, String subTitle, Color routeColor, int width, int from, boolean showInfo, LocalDate currentDay, ControlPanel.ControlPanelMode mode) {

		Composite old = g2.getComposite();
		// Opacity rises with from and caps at 0.9: from 0 gives 1 - 0.5 = 0.5, and from 20 or more
		// gives 1 - 0.1 = 0.9. Below -25 the value turns negative, which
		// AlphaComposite.getInstance rejects with IllegalArgumentException.
		float alpha = 1f - (float) Math.max(0.1, (25 - from) / 50.0);
		int type = AlphaComposite.SRC_OVER;
		AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
		g2.setComposite(composite);

		int height = HEADER_HEIGHT + (showSubHeader(dayRouteHeader, showInfo) ? 15 : 0);
		Rectangle headerRectangle = new Rectangle(0, 0, width, height);
		g2.setColor(routeColor);
		g2.fill(headerRectangle);

		g2.setColor(Color.BLACK);
		g2.draw(headerRectangle);

		paintTitle(g2, title, subTitle, width, dayRouteHeader, currentDay, mode);

		if (dayRouteHeader != null) {

			// Icons are laid out only within the 30-pixel title row, even when the box is taller.
			Rectangle infoRectangle = new Rectangle(0, 0, width, HEADER_HEIGHT);

			int iconOffset = 0;

			iconOffset = refreshStatusPainter.paintIcon(g2, dayRouteHeader, infoRectangle, iconOffset, showInfo);
			iconOffset = lockPainter.paintIcon(g2, dayRouteHeader, infoRectangle, iconOffset, showInfo);
			iconOffset = violationPainter.paintIcon(g2, dayRouteHeader, infoRectangle, iconOffset, showInfo);
			iconOffset = infoPainter.paintIcon(g2, dayRouteHeader, infoRectangle, iconOffset, showInfo);

			// The second icon group starts again from offset zero, so its layout does not depend
			// on the first four icons.
			iconOffset = 0;

			int visibleWidth = routeSketchPainter.getVisibleWidth();
			if (infoRectangle.getWidth() > visibleWidth) {
				// Fades the route sketch in as the column widens past the sketch's visible width:
				// with a visible width of 100, a width of 110 gives 1 + (110 - 125) / 25 = 0.4,
				// and a width of 125 or more gives 1.
				float opactiy = 1f + (float) Math.min(((infoRectangle.getWidth() - (visibleWidth + 25)) / 25.0), 0.0);
				iconOffset = routeSketchPainter.paintIcon(g2, dayRouteHeader, infoRectangle, iconOffset, showInfo, opactiy);
				// Scales the space the sketch occupies by its opacity, so the following icons
				// slide along with the fade instead of jumping.
				iconOffset = (int)(iconOffset * opactiy);
			}

			iconOffset = stashModePainter.paintIcon(g2, dayRouteHeader, infoRectangle, iconOffset, showInfo);
			// The room icon is drawn at this saved offset plus 2, where the transport icon starts,
			// and its returned offset is discarded so later layout ignores it.
			int currentIconOffset = iconOffset;
			iconOffset = transportModePainter.paintIcon(g2, dayRouteHeader, infoRectangle, iconOffset, showInfo);
			roomPainter.paintIcon(g2, dayRouteHeader, infoRectangle, currentIconOffset+2, showInfo);

			if (showSubHeader(dayRouteHeader, showInfo)) {

				Rectangle supportRectangle = new Rectangle(0, HEADER_HEIGHT, width, 15);
				iconOffset = 0;

				contactPersonMatchPainter.paintIcon(g2, dayRouteHeader, supportRectangle, iconOffset, showInfo);
				visitProfilePainter.paintIcon(g2, dayRouteHeader, supportRectangle, iconOffset, showInfo);

			}

		}

		// Restores the caller's composite so the translucency does not carry over into later
		// painting.
		g2.setComposite(old);
		return headerRectangle;

	}

	/**
	 * Draws the title centred in the top 20 pixels and the subtitle at 1/1.2 of the font size
	 * below it, then restores the original font.
	 */
	private void paintTitle(Graphics2D g2, String title, String subTitle, int width, DayRouteHeader dayRouteHeader, LocalDate currentDay, ControlPanel.ControlPanelMode mode) {

		Font font = g2.getFont();
		Font fontSub = g2.getFont();

		// Holidays are marked only in route-week mode, with a bold italic font and an " (h)"
		// suffix.
		if (holidayUtil.isHoliday(currentDay) && mode == ControlPanel.ControlPanelMode.RouteWeek) {
			font = font.deriveFont(Font.BOLD | Font.ITALIC);
			title = title + " (h)";
		}

		// Show flag for route/day route qualifications
		RouteDayRouteQualificationProvider qualificationProvider = new RouteDayRouteQualificationProvider();
		// Appends a flag symbol when the qualification provider returns a non-empty value; a null
		// header never gets one.
		if (Optional.ofNullable(dayRouteHeader).map(qualificationProvider::getProperty).map(q -> !q.isEmpty()).orElse(false)) {
			title = title + " \u2690";
		}

		g2.setFont(font);
		Rectangle2D b = g2.getFont().getStringBounds(title, g2.getFontRenderContext());
		// Integer arithmetic centres the baseline in 20 pixels: a text height of 15 gives 35 / 2 -
		// 2 = 15.
		g2.drawString(title, (int) (width - b.getWidth()) / 2, (int) ((20.0 + b.getHeight())) / 2 - 2);

		g2.setFont(fontSub.deriveFont(fontSub.getSize() / 1.2f));
		// A subtitle passed in by the caller is drawn unchanged; only null falls back to the
		// derived employee text.
		if (subTitle == null) {
			subTitle = getSubTitle(dayRouteHeader);
		}

		b = g2.getFont().getStringBounds(subTitle, g2.getFontRenderContext());
		g2.drawString(subTitle, (int) (width - b.getWidth()) / 2, (int) ((10.0 + b.getHeight())) / 2 - 2 + 20f);
		g2.setFont(fontSub);

	}

	/**
	 * For a shared route the subtitle is the responsible organisation plus " / " and the assigned
	 * employee when there is one; for a stash route it is the resource group names; otherwise it
	 * is the assigned employee. "..." fills in for a missing name and is the whole result for a
	 * null header.
	 */
	private String getSubTitle(DayRouteHeader dayRouteHeader) {

		String assignedEmployeeName = "...";

		if (dayRouteHeader != null) {

			Route r = serviceManager.getRouteService().getResource(dayRouteHeader.getRouteId());
			if (RouteUtil.isShared(r)) {
				assignedEmployeeName = Optional.ofNullable(RouteUtil.getSharedResponsibleOrganisation(r, serviceManager.getResourceGroupService())).map(NamedResource::getName).orElse("...");
				if (dayRouteHeader.getAssignedEmployee() != null) {
					assignedEmployeeName = assignedEmployeeName + " / " + EmployeeFactory.getName(dayRouteHeader.getAssignedEmployee());
				}
			} else if (RouteUtil.isStash(r)) {
				// Group names are separated by " |" followed by a non-breaking space.
				assignedEmployeeName = ResourceGroupUtil.getGroupIds(r).stream().map(serviceManager.getResourceGroupService()::getResource).map(NamedResource::getName).collect(Collectors.joining(" |\u00a0"));
			} else {

				if (dayRouteHeader.getAssignedEmployee() != null) {
					assignedEmployeeName = EmployeeFactory.getName(dayRouteHeader.getAssignedEmployee());
				}

				if (!dayRouteHeader.isAssignedEmployeeDefault()) {
					// The star marks an assignment that is not the default, even when the name
					// itself is still "...".
					assignedEmployeeName = "* " + assignedEmployeeName;
				}

			}

			String associated = new RouteAssociatedEmployees(serviceManager.getEmployeeService()).getAttribute(r).toString();
			// A trailing " +" signals that the route has associated employees.
			if (!associated.isEmpty()) {
				assignedEmployeeName = assignedEmployeeName + " +";
			}

		}

		// The result is cut to at most 20 characters, so for a long name the " +" or the end of
		// the name is lost.
		return assignedEmployeeName.substring(0, Math.min(20, assignedEmployeeName.length()));

	}

	public ResourceTooltip<DayRouteHeader> getTooltip(MouseEvent event) {
		return painters.getTooltip(event);
	}

	public ResourceTooltip<DayRouteHeader> getTooltip(MouseEvent event, ResourceTooltip.Type type) {
		return painters.getTooltip(event, type);
	}

	public void clear() {
		painters.clear();
	}

	/**
	 * Returns true only when the visit-profile icon is visible for the unselected header and the
	 * log entry is dated TimeUtility.firstDate() and comes from the current customer context.
	 */
	public boolean isVisitProfileUpdated(DayRouteHeader dayRouteHeader, ActivityLog resource) {
		if (visitProfilePainter.isVisible(dayRouteHeader, false)) {
			String context = serviceManager.getCurrentContext(Customer.class);
			return resource.getDate().equals(TimeUtility.firstDate())
				&& resource.getSourceId().equals(context);
		}
		return false;
	}

}
