/*
 * Draws one route's day as a vertical timeline and turns mouse gestures on it into visit actions.
 * Visits are fetched per route and day, then painted in layers on each repaint: working-hour
 * backgrounds, personal visits, main visits with travel bars between them, an optional alternative
 * calendar beside them, and finally the header and insertion pointers. A nested mouse adapter
 * handles hover, drags and clicks; a single click is held back briefly so that a double click can
 * open a dialog instead. Refresh handlers on the route, validation, distance, activity and
 * duty-roster services trigger repaints or painter updates, and deactivate must be called to
 * unregister them and leave drag and drop.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowDayRouteDialogAction;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.gui.dayroute.painters.InsertPointerPainter;
import dk.jalrolix.dispatch.gui.dayroute.painters.RouteBookablePainter;
import dk.jalrolix.dispatch.gui.dayroute.painters.RouteTimePainter;
import dk.jalrolix.dispatch.gui.dayroute.painters.TransportPainter;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitPainter;
import dk.jalrolix.dispatch.gui.dayroute.painters.WorkTimePainter;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitTitleMode;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.notes.NotesPanel;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.route.attributes.RouteName;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.transport.TransportRelationUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Extends the drag-and-drop visit panel, which supplies the visit controller, rectangle layout,
 * header and footer areas, and the fields shared with the mouse adapter.
 */
public class DayRoutePanel extends DisplayedVisitDragAndDrop {

	/**
	 * GUI property that switches between real travel times and a fixed default bar length; any
	 * value other than "true", ignoring case, turns real times off.
	 */
	private final static String PROPERTY_ID_TRANSPORT_VISIBLE = "Transport_visible";
	/**
	 * GUI property holding the fixed bar length used when real travel times are hidden.
	 */
	private final static String PROPERTY_ID_TRANSPORT_DEFAULT = "Transport_default";

	/**
	 * Route-dependent painters; setRoute replaces them whenever the route changes, so they always
	 * match the current route.
	 */
	private RouteTimePainter routeTimePainter;
	private RouteBookablePainter routeBookablePainter;
	private WorkTimePainter workTimePainter;
	private InsertPointerPainter insertPointerPainter;
	/**
	 * When false, every travel bar gets the same length, defaultTransportTime, instead of its real
	 * travel time.
	 */
	private final boolean showTransport;
	private final int defaultTransportTime;
	/**
	 * Alpha used for the main visits and their travel bars while an alternative calendar is shown
	 * or nothing is selected, so they appear dimmed.
	 */
	private float decisionSupportOpacity;


	/**
	 * Tracks whether the pointer is over the header so the header is repainted only when this
	 * changes, and so paintHeader can draw it highlighted.
	 */
	private boolean isMouseOverHeader;

	/**
	 * Property values are validated before use: a transport default such as "abc" or "-5" fails
	 * the digits-only pattern and falls back to 300, and an opacity of "1.0" or ".5" fails the
	 * "0." pattern and falls back to 0.5, while "0.25" is accepted.
	 */
	public DayRoutePanel(Route route, ServiceManager serviceManager, VisitDisplayMode visitDisplayMode, WorkMode workMode, ControlPanel.ControlPanelMode mode, String group) {
		super(route, serviceManager, visitDisplayMode, workMode, mode, group);

		String s = serviceManager.getGuiProperty(PROPERTY_ID_TRANSPORT_VISIBLE, Boolean.TRUE.toString());
		showTransport = Boolean.parseBoolean(s);
		s = serviceManager.getGuiProperty(PROPERTY_ID_TRANSPORT_DEFAULT, Integer.toString(300));
		defaultTransportTime = s.matches("\\d+") ? Integer.parseInt(s) : 300;
		s = serviceManager.getGuiProperty("decisionSupportOpacity", Float.toString(0.5f));
		decisionSupportOpacity = s.matches("0\\.\\d+") ? Float.parseFloat(s) : 0.5f;

		// Setting a non-null tooltip text registers the component with Swing's tooltip manager, so
		// the panel can supply tooltips that depend on the pointer position.
		setToolTipText( "" );
		MouseAdapter m = new DayRoutePanelMouseAdapter(this, serviceManager);
		addMouseListener(m);
		addMouseMotionListener(m);

		// The handler fields are instance initializers, so they are already set when the
		// constructor body registers them here.
		serviceManager.getRouteService().resourceUpdated().addRefreshHandler(routeUpdateHandler);
		serviceManager.getValidationService().resourceUpdated().addRefreshHandler(validationHandler);
		serviceManager.getGeoDistanceService().resourceUpdated().addRefreshHandler(distanceHandler);

		// Duty-roster and activity refreshes are only listened to when the duty roster module is
		// active.
		if (serviceManager.isModuleActive("dk.jalrolix.dispatch.dutyroster")) {
			serviceManager.getDutyRosterService().resourceUpdated().addRefreshHandler(dutyRosterUpdateHandler);
			serviceManager.getActivityService().resourceUpdated().addRefreshHandler(activityLogUpdateHandler);
		}

		insertPointerPainter = new InsertPointerPainter(this);

		serviceManager.getDragAndDropController().addContainer(this);
		workTimePainter = new WorkTimePainter(serviceManager, this);
		// Called last because it builds the route time and bookable painters that paintComponent
		// relies on.
		setRoute(route);
	}

	/**
	 * Static, so the first panel to ask reads the property and every later panel in the process
	 * reuses that choice.
	 */
	private static VisitTitleMode visitTitleMode;

	@Override
	public VisitTitleMode getVisitTitleMode() {
		if (visitTitleMode == null) {
			visitTitleMode = VisitTitleMode.CustomerName;
			// A value of "true", ignoring case, titles visits by customer name; any other text
			// selects the visit description.
			String v = serviceManager.getGuiProperty("DayRoutePanel.UseCustomerForVisitName", Boolean.TRUE.toString());
			if (v != null) {
				try {
					visitTitleMode = Boolean.parseBoolean(v) ? VisitTitleMode.CustomerName : VisitTitleMode.VisitDescription;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return visitTitleMode;
	}

	/**
	 * Sets the header title and panel colour from the route and recreates both painters that
	 * depend on it; the route update handler calls it again when this route changes.
	 */
	private void setRoute(Route route) {
		setTitle(new RouteName().getAttribute(route), null);
		routeTimePainter = new RouteTimePainter(this);
		routeBookablePainter = new RouteBookablePainter(this, serviceManager.getDayRouteService());
		setColor(RouteUtil.getRouteColor(route));
	}

	/**
	 * Undoes every registration made in the constructor; without it the services keep the panel
	 * reachable and keep calling it after it is gone.
	 */
	@Override
	public void deactivate() {
		super.deactivate();
		serviceManager.getRouteService().resourceUpdated().removeRefreshHandler(routeUpdateHandler);
		serviceManager.getValidationService().resourceUpdated().removeRefreshHandler(validationHandler);
		serviceManager.getGeoDistanceService().resourceUpdated().removeRefreshHandler(distanceHandler);
		serviceManager.getActivityService().resourceUpdated().removeRefreshHandler(activityLogUpdateHandler);
		serviceManager.getDutyRosterService().resourceUpdated().removeRefreshHandler(dutyRosterUpdateHandler);
		serviceManager.getDragAndDropController().removeContainer(this);
	}

	protected void showPopupOnDayRouteHeader(MouseEvent e) {
		new ShowDayRouteDialogAction(serviceManager).performAction(getDayRouteHeader(), this, getCurrentDayLocal());
	}

	/**
	 * The start time comes from the pointer's vertical screen position, and the new visit's origin
	 * follows the current work mode.
	 */
	protected void showPopupOnCreateVisit(MouseEvent e) {
		ServiceVisit.Origin origin = getWorkMode().getCorrespondingOrigin();
		int t = getTime(e.getYOnScreen());
		WhenDate when = new WhenDate(getCurrentDayLocal(), t, 0);
		ConfigurationManager.<VisitDialogFactoryInterface> getElement(VisitDialogFactoryInterface.class).showVisitDialog(this, serviceManager, when, getResourceId(), origin);
	}

	/**
	 * Does nothing when the event is not over a visit.
	 */
	protected void showPopupOnEditVisit(MouseEvent e) {
		ServiceVisit v = getVisit(e);
		if (v != null) {
			ServiceVisit.Origin origin = getWorkMode().getCorrespondingOrigin();
			ConfigurationManager.<VisitDialogFactoryInterface> getElement(VisitDialogFactoryInterface.class).showVisitDialog(this, serviceManager, v, origin);
		}
	}


	@Override
	public String getRoute() {
		return getResourceId();
	}

	/**
	 * The order sets the layering: backgrounds first, then personal visits, main visits and
	 * travel, the workday overlay, the alternative calendar, and the header and insertion pointers
	 * on top. Any exception is printed and the rest of the frame is skipped rather than passed to
	 * Swing.
	 */
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		try {
			// Suspended visits are left out of the layout and the painting.
			List<DisplayedVisit> visits = visitController.filterSuspendedDisplayedVisits();
			if (visitDisplayMode == VisitDisplayMode.TimeOfDay) {
				routeBookablePainter.paintWorkingHours(g2);
				routeTimePainter.paintWorkingHours(g2);
				workTimePainter.setDayRouteHeader(getDayRouteHeader());
				workTimePainter.paintWorkingHours(g2);
				paintLegalVisitHours(currentFocus, g2);
				// Overlap is only worked out in time-of-day mode, where visits sit at their clock
				// times and can collide.
				calculateOverlap(visits);
			}
			// Rectangles must be computed before painting, since visit painters, transport
			// painting and the mouse adapter all look visits up by id in this map.
			displayedVisitRectangles = calculateVisitRectangles(visits);
			clearPainters();
			headerPainter.clear();
			footerPainter.clear();
			personalVisitLayer.paintVisits(g2);
			// The original composite is kept so the dimming below covers only the main visits and
			// their travel bars.
			Composite old = g2.getComposite();
			if (alternativeCalendar != null || visitController.getSelectionMode() == DisplayedVisitDayController.SelectionMode.UnSelected) {
				AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, decisionSupportOpacity);
				g2.setComposite(composite);
			}
			paintVisits(g2, visits, displayedVisitRectangles, VisitPainter.Mode.Main);
			paintTransport(g2, getTransportUtil(), visits, getTransportWidth(), 2);
			g2.setComposite(old);
			if (visitDisplayMode == VisitDisplayMode.TimeOfDay) {
				workTimePainter.paintWorkday(g2);
			}
			if (alternativeCalendar != null) {
                ArrayList<DisplayedVisit> list = alternativeCalendar.getDisplayedVisits(visitController.getInsertedDisplayedVisit(), visitController.getDisplayedVisits(false), getWorkMode(), getVisitDisplayMode());
                // Alternative visits go in a column to the right: a margin of 2, two travel
                // columns and one visit column; for example with travel width 10 and visit width
                // 80 they start at x = 102, and their travel column at x = 92.
                Map<String, Rectangle> alternativeVisitsRectangles = calculateVisitRectangles(list, getAlternativeVisitWidth(), 2 + 2 * getTransportWidth() + getVisitWidth());
                alternativeCalendar.setDisplayedVisitsRectangles(alternativeVisitsRectangles);
                paintTransport(g2, alternativeCalendar.getTransportRouteUtil(), list, getTransportWidth(), 2 + getTransportWidth() + getVisitWidth());
                paintVisits(g2, list, alternativeVisitsRectangles, VisitPainter.Mode.Alternative);
            }
            paintHeader(g2, isMouseOverHeader);
            // Insertion points are drawn last so they show above everything during a drag.
            insertPointerPainter.paintInsertionPoints(g2, getTransportWidth(), 2);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each visit paints the travel leading into it and out of it; the width is reduced by one
	 * pixel here and the outgoing bar loses one more, so with width 10 the incoming bar is 9
	 * pixels wide and the outgoing bar 8.
	 */
	private void paintTransport(Graphics2D g2, TransportRouteUtil<?> transportRouteUtil, List<DisplayedVisit> visits, int transportWidth, int xmargin) {
		for (DisplayedVisit displayedVisit : visits) {
			paintTransportBefore(transportRouteUtil, displayedVisit, g2, transportWidth -1, xmargin);
			paintTransportAfter(transportRouteUtil, displayedVisit, g2, transportWidth -1, xmargin);
		}
	}

	/**
	 * Draws nothing when there is no distance record or the travel time is zero. The bar ends at
	 * the visit's start time, with the parking time converted from a Duration to whole minutes.
	 */
	private void paintTransportBefore(TransportRouteUtil<?> transportRouteUtil, DisplayedVisit displayedVisit, Graphics2D graphicsComponent, int transportWidth, int xmargin) {
    	String displayedVisitId = displayedVisit.getVisit().getId();
    	GeoDistance transportBefore = transportRouteUtil.getTransportBefore(displayedVisitId);
		if (transportBefore != null) {
			int transportTimeBefore = transportRouteUtil.getTransportTimeBefore(displayedVisitId);
			int parkingTime = (int)transportRouteUtil.getParkingTimeBefore(displayedVisit.getVisit()).toMinutes();
		    if (transportTimeBefore > 0) {
		        int standstillTime = 0;
                int x = xmargin;
		        // For a visit with a transport relation the bar is moved past the visit's own
		        // duration and that duration is counted as parking, so the travel is shown ending
		        // when the visit ends.
		        if (TransportRelationUtil.hasTransportRelation(displayedVisit.getVisit())) {
		            standstillTime = displayedVisit.getWhen().getDuration();
		            parkingTime += standstillTime;
		            if (displayedVisit.getVisit() == getSelectedVisit()) {
		                // draw the transport at the selected visit's own position
		                x = Optional.ofNullable(displayedVisitRectangles.get(displayedVisit.getVisit().getId())).map(Rectangle::getX).map(Double::intValue).orElse(xmargin);
		            }
                }
				// The transport type is taken from the distance record for the route's
				// transportation mode.
				paintRoad(true, showTransport, x, displayedVisit.getWhen().getFrom() + standstillTime, transportBefore.getTransport(transportRouteUtil.getTransportationMode()), transportTimeBefore, parkingTime, graphicsComponent, transportWidth);
			}
		}
	}

    /**
     * Mirrors paintTransportBefore but starts the bar at the visit's end time and adds no parking
     * time; the bar is moved to the visit's own x position only when the visit is selected and has
     * a transport relation.
     */
    private void paintTransportAfter(TransportRouteUtil<?> transportRouteUtil, DisplayedVisit displayedVisit, Graphics2D graphicsComponent, int transportWidth, int xmargin) {
    	String displayedVisitId = displayedVisit.getVisit().getId();
    	GeoDistance transportAfter = transportRouteUtil.getTransportAfter(displayedVisitId);
        if (transportAfter != null) {
        	int transportTimeAfter = transportRouteUtil.getTransportTimeAfter(displayedVisitId);
            if (transportTimeAfter > 0) {
                int x = xmargin;
                if (displayedVisit.getVisit() == getSelectedVisit() && TransportRelationUtil.hasTransportRelation(displayedVisit.getVisit())) {
                    x = Optional.ofNullable(displayedVisitRectangles.get(displayedVisit.getVisit().getId())).map(Rectangle::getX).map(Double::intValue).orElse(xmargin);
                }
                paintRoad(false, showTransport, x, displayedVisit.getWhen().getTo(), transportAfter.getTransport(transportRouteUtil.getTransportationMode()), transportTimeAfter, 0, graphicsComponent, transportWidth - 1);
            }
        }
    }

    /**
     * The bar height comes from travel plus parking time. With real times hidden the travel part
     * is replaced by defaultTransportTime, so for example 300 plus 0 parking gives the same height
     * for every trip. Bars of one pixel or less are skipped. A bar before a visit extends upward
     * from yFromTime and a bar after it extends downward.
     */
    private void paintRoad(boolean isBeforeVisit, boolean showTransport, int xmargin, int yFromTime, Transport transport, int transportTime, int parkingTime, Graphics2D graphicsComponent, int transportWidth) {
		final int duration;
		if (showTransport) {
			duration = transportTime;
		}
		else {
			duration = defaultTransportTime;
		}
		int yFromDuration = getYfromDuration(duration + parkingTime);
		if (yFromDuration > 1) {
            int y = getYfromTime(yFromTime);
            // The parking part is only shaded when there is real travel time.
            int parkingHeight = transportTime > 0 ? getYfromDuration(parkingTime) : 0;
			int rectangleY = isBeforeVisit ? y - yFromDuration : y;
			TransportPainter.paintTransport(graphicsComponent, new Rectangle(xmargin, rectangleY, transportWidth, yFromDuration), parkingHeight, transport);
		}
	}

    private void paintVisits(Graphics2D g2, List<DisplayedVisit> visits, Map<String,Rectangle> visitRectangles, VisitPainter.Mode paintMode) {
        // Composes the offline colour effect first and then the alternative-mode effect, so both
        // change every colour the painter uses.
        Function<Color, Color> colorEffect = getColorAlternativeEffect(paintMode).compose(getColorOfflineEffect());
        List<ServiceVisit> visitsOnly = visits.stream().map(MovedVisit::getVisit).collect(Collectors.toList());
        getPainter(paintMode).paintTransportBackgound(g2, visitRectangles, v -> colorEffect.apply(getColor()), false, visitsOnly, false);
        for (DisplayedVisit info : visits) {
            ServiceVisit v = info.getVisit();
            Rectangle r = visitRectangles.get(v.getId());
            // Visits without a rectangle were not laid out and are skipped.
            if (r != null) {
                // A visit is highlighted when it is highlighted directly, or when it has not been
                // moved, its owner matches the work mode and it belongs to the family being
                // joined.
                boolean highlight = highLightVisit(v) || (!info.hasMoved() && WorkMode.originWorkModeMatch(info.getVisit().getCurrentOwner(), getWorkMode()) && joinFamily(v));
                boolean movedOutsideRoute = movedOutsideRoute(v);
                getPainter(paintMode).paintVisit(g2, r, getColor(), colorEffect, highlight, v, info.getWhen(), movedOutsideRoute);
            }
        }
    }

	@Override
	protected void fetchAlternativeRoute(String routeId, LocalDate day) {
		// Without an alternative calendar there is nothing to refetch and no repaint happens.
		if (alternativeCalendar != null) {
			alternativeCalendar.refetchAlternativeRoute(routeId, day);
			repaint();
		}
	}

	@Override
	protected void fetchPersonalVisits(String routeId, LocalDate day) {
		// A day route without a header, or whose route cannot be found, counts as not shared.
		boolean shared = Optional.ofNullable(getDayRouteHeader()).map(drh -> serviceManager.getRouteService().getResource(drh.getRouteId())).filter(Objects::nonNull).map(RouteUtil::isShared).orElse(false);
		// Shared routes show personal visits belonging to the route; otherwise they come from the
		// assigned employee, and nothing is fetched when neither applies.
		if (shared) {
			personalVisitLayer.fetchPersonalVisits(Route.class, getDayRouteHeader().getRouteId(), day);
		}
		else if (getDayRouteHeader() != null && getDayRouteHeader().getAssignedEmployeeId() != null) {
			personalVisitLayer.fetchPersonalVisits(Employee.class, getDayRouteHeader().getAssignedEmployeeId(), day);
		}
	}


	@Override
	protected List<ServiceVisit> fetchVisits(String routeId, LocalDate day) {
	    // In rota work mode visits come from the rota mirror calendar, otherwise from the main
	    // route calendar.
	    RouteCalendar rotaCalendar = isWorkModeRota() ? serviceManager.getCalendarService().getRouteCalendar(RouteCalendar.getRotaMirrorCalendarId()) : serviceManager.getRouteCalendar();
	    // Only the single given day is asked for, and tentative and deleted visits are both
	    // included, so callers must filter them out themselves.
	    List<ServiceVisit> newVisits = rotaCalendar.getResourcesBySource(Route.class, routeId, day, day, TentativeFilter.include.includeDeleted());
		if (serviceManager.isFeatureEnabled("notes")) {
			fetchNotes(newVisits);
		}
		return newVisits;
	}

	/**
	 * The customer ids become keys of a TreeMap, so each customer is requested once, and the null
	 * values mean no known version; notes are asked for from today to tomorrow.
	 */
	private void fetchNotes(List<ServiceVisit> visits) {
		Map<String,Long> resourceVersions = new TreeMap<>();
		for(ServiceVisit v : visits) {
			if (v.getCustomerId() != null) {
				resourceVersions.put(v.getCustomerId(), null);
			}
		}
		LocalDate since = LocalDate.now();
		LocalDate expire = since.plusDays(1);
		serviceManager.getNoteService().getResourcesBySource(Customer.class, resourceVersions, since, expire);
	}

	/**
	 * Returns the visit only when one of its violations says it hides a rota visit whose service
	 * agreement is active on the visit's date and whose route is this panel's route; returns null
	 * in rota work mode or otherwise.
	 */
	private ServiceVisit showWarning(ServiceVisit v) {
		if (isWorkModeRota()) return null;

		Set<Violation> violations = getViolations(v);

		boolean showAsWarning = false;

		for(Violation vi : violations) {
			if (vi.getSubType() == SubType.Visit_HidesRotaVisit) {
				RotaVisit rv = serviceManager.getRota().getResource(ServiceVisit.getRotaId(vi.getOriginReferenceId()));
				ServiceAgreement sa = serviceManager.getServiceAgreementService().getResource(rv.getServiceAgreementId());
				showAsWarning = sa.isActiveOn(v.getDate()) && rv.getRoute().equals(getResourceId());
				if (showAsWarning) return v;
			}
		}
		return null;
	}

	/**
	 * Calendar-owned visits are validated by their own id on their own date, and rota-owned visits
	 * by their origin rota visit on that rota visit's anchor date. Deleted violations are removed,
	 * and any other owner yields an empty set.
	 */
	private Set<Violation> getViolations(ServiceVisit visit) {
		switch (visit.getCurrentOwner()) {
		case Calendar:
			LocalDate d = visit.getDate();
			return new HashSet<Violation>(ResourceUtil.pruneDeleted(serviceManager.getValidationService().getResourcesBySource(ServiceVisit.class, visit.getId(), d, d )));
		case Rota:
			d = serviceManager.getRota().getResource(visit.getOriginId()).getAnchorDate();
			return new HashSet<>(ResourceUtil.pruneDeleted(serviceManager.getValidationService().getResourcesBySource(RotaVisit.class, visit.getOriginId(), d, d)));
		default:
			return new HashSet<>();
		}
	}

    /**
     * Deletes every live tentative visit owned by the calendar, each against the version modifier
     * for its own version.
     */
    public void rollbackTentativeVisits() {
        getVisits().stream().filter(v -> !v.isDeleted() && v.isTentative() && v.getCurrentOwner() == ServiceVisit.Origin.Calendar).forEach(this::rollbackTentativeVisit);
    }

    private void rollbackTentativeVisit(ServiceVisit v) {
		VersionModifier vm =  serviceManager.getVersionModifier(v.getVersion());
		serviceManager.getRouteCalendar().deleteResource(v.getId(), vm);
	}

    /**
     * Pulls every live tentative calendar-owned visit, which makes it permanent; children in a
     * visit family are skipped.
     */
    public void commitTentativeVisits() {
        getVisits().stream().filter(v -> !v.isDeleted() && v.isTentative() && v.getCurrentOwner() == ServiceVisit.Origin.Calendar).forEach(this::commitTentativeVisit);
    }

	private void commitTentativeVisit(ServiceVisit v) {
		if (!ServiceVisitFamilyUtil.isChild(v)) {
			VersionModifier vm =  serviceManager.getVersionModifier(v.getVersion());
			serviceManager.getRouteCalendar().pullResource(v.getId(), vm);
		}
	}

    /**
     * Marks every live, non-tentative calendar-owned visit with a "touched" property holding the
     * current date and hour.
     */
    public void touchVisits() {
        getVisits().stream().filter(v -> !v.isDeleted() && !v.isTentative() && v.getCurrentOwner() == ServiceVisit.Origin.Calendar).forEach(this::touchVisit);
    }

    public void touchVisit(ServiceVisit v) {
        VersionModifier vm =  serviceManager.getVersionModifier(v.getVersion());

        TreeMap<String, String> propertyMap = new TreeMap<String, String>();
        propertyMap.put("touched", DateFormatter.formatDateHour(new Date()));
        serviceManager.getRouteCalendar().addResourceProperties(v.getId(), propertyMap, vm);
    }

	/**
	 * Extends the shared visit mouse adapter and reads and writes the panel's marked-visit and
	 * popup state.
	 */
	private final class DayRoutePanelMouseAdapter extends VisitPanelMouseAdapter {

		/**
		 * Holds the visit chosen by a single click until the click timer fires, so that a double
		 * click arriving first can deselect it.
		 */
		private ServiceVisit selectVisit = null;
		/**
		 * Set by the click timer; a double click arriving after it has fired is ignored.
		 */
		private boolean visitSelectedTimeout;

		public DayRoutePanelMouseAdapter(DisplayedVisitPanelPainter<?> routePanel, ServiceManager serviceManager) {
			super(routePanel, serviceManager);

		}

		@Override
		public void mouseDragged(MouseEvent e) {
			ServiceVisit markedVisit = getMarkedVisit();
			// Dragging needs an online panel, a changeable visit with a non-null version, no popup
			// open, and a point recorded when the button was pressed.
			if (!offline && markedVisit != null && visitController.mayChange(markedVisit) && !markedVisit.getVersion().isNull() && !shownPopup && markedPoint != null) {
				int dx = e.getX() - markedPoint.x;
				int dy = e.getY() - markedPoint.y;
				// A drag starts only after the pointer travels more than 10 pixels: dx 6, dy 8
				// gives exactly 10 and is ignored, while dx 7, dy 8 gives about 10.6 and starts
				// it. After that every move is passed on.
				if (markedMoved || Math.sqrt(dx*dx + dy*dy) > 10) {
					if (!markedMoved) {
						// Focus is moved to the dragged visit only once, at the start of the drag.
						serviceManager.focusOn(markedVisit, markedVisit.getDate());
					}
					markedMoved = true;
					int duration = getVisitDuration(markedVisit);
					listener.visitDragged(new MovedVisit(markedVisit), duration, movedTo(markedVisitRect, e), shiftVisits(e) );
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			ServiceVisit markedVisit = getMarkedVisit();
			if (markedVisit != null && visitController.mayChange(markedVisit)) {
				// A press and release without a started drag is not reported as a move, and
				// markedMoved is always reset for the next gesture.
				if (markedMoved) {
					listener.visitReleased(markedVisit, movedTo(markedVisitRect, e), moveTentative(e), shiftVisits(e));
				}
				markedMoved = false;
				DayRoutePanel.this.repaint();
			}
		}

		/**
		 * Shift inverts the "moveTentative" filter: with the filter on, Shift gives false; with it
		 * off, Shift gives true.
		 */
		private boolean moveTentative(MouseEvent e) {
			return e.isShiftDown() ^ serviceManager.isFilterEnabled("moveTentative");
		}

		/**
		 * Alt inverts the "shiftVisits" filter in the same way.
		 */
		private boolean shiftVisits(MouseEvent e) {
			return e.isAltDown() ^ serviceManager.isFilterEnabled("shiftVisits");
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// The footer never counts as hovering a visit.
			if (footerRectangle.contains(e.getPoint())) {
				setCurrentMouseOverVisit(null);
				return;
			}

			// Repaints only when the pointer enters or leaves the header, before the flag is
			// updated.
			if (isMouseOverHeader != headerRectangle.contains(e.getPoint())) DayRoutePanel.this.repaint();
			isMouseOverHeader = headerRectangle.contains(e.getPoint());

			ServiceVisit v = getVisit(e);
			// Falls back to a visit in the alternative column when no main visit is under the
			// pointer.
			if (v == null) {
				MovedVisit mv = getAlternativeVisit(e);
				if (mv != null) v = mv.getVisit();
			}
			setCurrentMouseOverVisit(v);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (isMouseOverHeader) {
				isMouseOverHeader = false;
				DayRoutePanel.this.repaint();
			}
			setCurrentMouseOverVisit(null);
		}


		@Override
		public void mouseClicked(MouseEvent event) {
			// Clicks in the footer are ignored.
			if (footerRectangle.contains(event.getPoint())) return;

			ServiceVisit markedVisit = getMarkedVisit();
			if (event.getClickCount() == 1) {
				// A click on an alternative visit link, or a click that just closed a popup, does
				// not start a selection.
				if (!setAlternativeVisitLink(event) && !shownPopup) {
					selectVisit = markedVisit;
					visitSelectedTimeout = false;
					// delay the selection so that a following second click can be handled as a double click
					javax.swing.Timer selectTimer = new javax.swing.Timer(400, ae -> {
						visitSelectedTimeout = true;
						if (selectVisit != null) {
							if (!listener.isSelected(selectVisit.getId())) {
								serviceManager.focusOn(selectVisit.getCustomer(), selectVisit.when().getLocalDate());
								ServiceAgreement sa = selectVisit.getServiceAgreement();
								if (sa != null) {
									serviceManager.focusOn(sa, selectVisit.when().getLocalDate());
								}
								else {
									serviceManager.focusOn(selectVisit, selectVisit.when().getLocalDate());
								}
								listener.visitSelected(selectVisit);
							}
							selectVisit = null;
							// Uses the marked visit captured when the click happened, not whatever
							// is marked once the timer fires.
							DayRoutePanel.this.setMarkedVisit(markedVisit);
						}
						else {
							serviceManager.focusCleared(ServiceAgreement.class);
						}
					});
					selectTimer.setRepeats(false);
					selectTimer.start();
				}
			}
			else if (event.getClickCount() == 2)  {
				// A double click on an alternative visit is handed to the alternative handler and
				// nothing else happens.
				MovedVisit mv = getAlternativeVisit(event);
				if (mv != null) {
					altHandler.alternativeVisitSelected(DayRoutePanel.this, mv.getVisit(), mv.getWhen());
					return;
				}

				// When the single-click timer has already fired, the second click is too late to
				// count as a double click and is dropped.
				if (visitSelectedTimeout) {
					shownPopup = false;
					return;
				}
				else {
					// Cancels the selection the first click started, so the timer callback sees a
					// null visit.
					listener.visitDeselected(selectVisit);
					selectVisit = null;
				}

				ServiceVisit v = getVisit(event);
				// The order decides which dialog opens: a note icon on a visit opens the
				// customer's notes, then the header opens the day route dialog, empty space opens
				// a create dialog, and otherwise the visit is edited.
				Optional<ResourceTooltip<ServiceVisit>> noteRef = getServiceVisitTooltip(event, ResourceTooltip.Type.Note);
				if (noteRef.isPresent()) {
					NotesPanel.showNotesDialog(DayRoutePanel.this, DayRoutePanel.this.serviceManager, v.getCustomer());
				}
				else if (headerRectangle.contains(event.getPoint())) {
					showPopupOnDayRouteHeader(event);

				}
				else if (v == null){
					showPopupOnCreateVisit(event);
				}
				else {
					showPopupOnEditVisit(event);
				}
			}
			// Reached by every click that does not return early, so a popup flag left by a dialog
			// only suppresses the next click.
			shownPopup = false;
		}

	}

	//----------------------------------------------------------------------------------------------------
	// Event Handlers
	//----------------------------------------------------------------------------------------------------


	private EventHandler<VersionRefreshResourceEvent<Route>> routeUpdateHandler = (source, e) -> {
		// Only updates for this panel's route rebuild the title, colour and route painters.
		Route r = e.getUpdated();
		if (Objects.equals(getResourceId(), r.getId())) {
			setRoute(r);
		}
	};

	/**
	 * Repaints when a violation refers to the day route header or its assigned employee, or else
	 * to the id or origin id of any shown visit.
	 */
	private EventHandler<VersionRefreshResourceEvent<Violation>> validationHandler = (source, e) -> {
		Violation violation = e.getUpdated();
		if (getDayRouteHeader() != null && (getDayRouteHeader().getId().equals(violation.getOriginReferenceId()) || Objects.equals(getDayRouteHeader().getAssignedEmployeeId(), violation.getOriginReferenceId()))) {
			repaint();
		}
		else {
			ifAnyVisit(v -> v.getId().equals(violation.getOriginReferenceId()) || v.getOriginId().equals(violation.getOriginReferenceId()), this::repaint);
		}

	};

	/**
	 * Repaints when a changed distance starts or ends at the location of any shown visit.
	 */
	private EventHandler<VersionRefreshResourceEvent<GeoDistance>> distanceHandler = (source, e) -> {
		GeoDistance d = e.getUpdated();
		List<String> ids = Arrays.asList(d.getFrom(), d.getTo());
		ifAnyVisit(v -> ids.contains(v.getGeoLocationId()), this::repaint);
	};


	/**
	 * The header painter decides whether the activity entry concerns this day route's header.
	 */
	private EventHandler<VersionRefreshResourceEvent<ActivityLog>> activityLogUpdateHandler = (source, e) -> {
		if (getDayRouteHeader() != null && headerPainter.isVisitProfileUpdated(getDayRouteHeader(), e.getValue().getResource())) {
			repaint();
		}
	};

	/**
	 * Updates the work time painter with the changed duty day; no repaint is requested here.
	 */
	private EventHandler<VersionRefreshResourceEvent<DutyDay>> dutyRosterUpdateHandler = (source, e) -> {
		workTimePainter.updateWorktime(e.getValue().getResource());
	};

}
