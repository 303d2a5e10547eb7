package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionController;
import dk.jalrolix.dispatch.gui.dayroute.VisitDisplayComponent;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AbstractAlternativeRoute;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AlternativeDayRoutePlanningSuggestion;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AlternativeRouteType;
import dk.jalrolix.dispatch.gui.dayroute.alternative.RotaRoute;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayControllerImpl;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitTransportRouteUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.utils.FilterListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.route.BookableRouteUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import javax.swing.JComponent;

/**
 * DisplayedVisitPanel handles displaying visits for one resource on one day.
 * In general, the panel is based on a resource id and a date.
 * The corresponding DisplayedVisitDayController fetches the visits.
 * The filter change just paints again, the filters are applied in DisplayedVisitDayController
 *
 * In addition to DisplayedVisits, there can be an alternative route that provides alternative ordering of visits
 */
public abstract class DisplayedVisitPanel<R extends AbstractResource>  extends JComponent implements VisitDisplayComponent, DayPanel {
	public static final int xmargin = 2;

	protected final ServiceManager serviceManager;
	private final FilterListener filterListener;
	private final Runnable repaintListener;

	protected Rectangle headerRectangle = new Rectangle(0,  0,  0,  0);
	protected Rectangle footerRectangle = new Rectangle(0,  0,  0,  0);

	/**
	 * This mode view is arranged vertically according to the defined time span or a list
	 */
	protected final VisitDisplayMode visitDisplayMode;
	/**
	 * The timespan to display
	 */
	protected When timespan;
	/**
	 * Visit that is selected
	 */
	private ServiceVisit selectedVisit;
	/**
	 * Visit that mouse is hovering over
	 */
	protected ServiceVisit currentMouseOverVisit;

	protected List<ServiceAgreement> currentFocus = List.of();

	protected final DisplayedVisitDayController<R, DisplayedVisit> visitController;

	/**
	 * Map of all displayed visit rectangles, id is visit id
	 */
	protected Map<String, Rectangle> displayedVisitRectangles = new TreeMap<>() ;
	/**
	 * Listener for visit actions
	 */
	protected VisitActionController listener;

	protected AlternativeRouteHandler altHandler;
	/**
	 * Display alternative visits
	 */
	protected AbstractAlternativeRoute alternativeCalendar;

	public boolean offline = true;
	
	/**
	 * The DisplayedVisitPanel is constructed with a resource source id.
	 * It handles a DisplayedVisitDayController that handles all interaction with the services
	 * @param mode VisitDisplayMode how to display visits on screen, arranged by time, or simple list
	 * @param sourceType the type of resource for the source in this panel
	 */
	public DisplayedVisitPanel(R r, ServiceManager serviceManager, VisitDisplayMode visitDisplayMode, WorkMode mode, Class<R> sourceType, String group) {
		this.serviceManager = serviceManager;
		this.visitDisplayMode = visitDisplayMode;
		// The listeners are kept in fields so the same instances can be removed in deactivate. A
		// new lambda there would not match the registered one.
		filterListener = f -> filterChanged(f);
		repaintListener = () -> repaint();
		serviceManager.addFilterListener(filterListener);
		// Visits are supplied by the subclass through fetchVisits for the given source id and
		// date.
		visitController = new DisplayedVisitDayControllerImpl<>(r.getId(), serviceManager, visitDisplayMode, mode, sourceType, DisplayedVisit::new, this::fetchVisits); // visits are fetched by the subclass
		visitController.addRepaintListener(repaintListener);
		// Only Route panels are registered with the service manager. deactivate unregisters in
		// every case.
		if (sourceType.equals(Route.class)) { // only register route controllers
			serviceManager.registerVisitController(group, visitController);
		}

		// Panels start offline, and this also forwards the offline state to the controller.
		setOffline(true);
	}

	/**
	 * Listen to the filterEvent from the serviceManager
	 */
	protected void filterChanged(Filter f) {
		repaint();
	}

	/**
	 * Release the controller and remove the listeners
	 */
	@Override
	public void deactivate() {
		// Detach the repaint listener before deactivating the controller, so no repaint reaches a
		// deactivated panel.
		visitController.removeRepaintListener(repaintListener);
		visitController.deactivate();
		serviceManager.unregisterVisitController(visitController);
		serviceManager.removeFilterListener(filterListener);
		// The alternative calendar holds its own resources and is released with the panel.
		if (alternativeCalendar != null) {
			alternativeCalendar.dispose();
		}
	}

	/**
	 * Set the date of this DisplayedVisitPanel
	 * It forwards the date to the visitController
	 */
	@Override
	public void setDate(LocalDate d) {
		// No repaint here, since the controller triggers it through the repaint listener.
		visitController.setCurrentDate(d);
	}

	@Override
	public LocalDate getCurrentDayLocal() {
		return visitController.getCurrentDay();
	}

    @Override
    public DayRouteHeader getDayRouteHeader() {
        return visitController.getDayRouteHeader();
    }

	public String getResourceId() {
		return visitController.getSourceId();
	}


	@Override
	public void setOffline(boolean isOffline) {
		this.offline = isOffline;
		visitController.setOffline(isOffline);
		repaint();
	}


    protected abstract List<ServiceVisit> fetchVisits(String sourceId, LocalDate date);

	/**
	 * Refresh the day route
	 */
	public void refreshDayRoute() {
    	visitController.refreshDayRoute();
	}

	/**
	 * Set the hours to display for the source resource
	 */
	@Override
	public void setHours(When timespan) {
		this.timespan = timespan;
		repaint();
	}

	/**
	 * Record the selected visit
	 * @param v
	 */
	protected void setSelectedVisit(ServiceVisit v) {
		// The selection is compared by reference, while hover uses equals.
		if (selectedVisit != v) {
			selectedVisit = v;
			repaint();
		}
	}

	/**
	 * Get the selected visit
	 */
	protected ServiceVisit getSelectedVisit() {
		return selectedVisit;
	}

	protected void setMarkedVisit(ServiceVisit v) {
		visitController.setMarkedVisit(v);
	}

	protected ServiceVisit getMarkedVisit() {
		return visitController.getMarkedVisit();
	}

	protected void setCurrentMouseOverVisit(ServiceVisit v) {
		if (!Objects.equals(currentMouseOverVisit, v)) {
			currentMouseOverVisit = v;
			visitController.setHoveredVisit(v);
			repaint();
		}
	}

	protected boolean highLightVisit(ServiceVisit v) {
		// These are reference comparisons, so an equal but different instance is not highlighted.
		return v == getInsertedVisit() || v == getMarkedVisit() || v == currentMouseOverVisit;
	}

	/**
	 * Get the current VisitDisplayMode, TimeOfDay or List
	 */
	public VisitDisplayMode getVisitDisplayMode() {
		return visitDisplayMode;
	}
	
	@Override
	public void setVisitActionListener(VisitActionController listener) {
		this.listener = listener;
	}
	
	@Override
	public void setAlternativeVisitListener(AlternativeRouteHandler listener) {
		this.altHandler = listener;
	}

	// Use Alt keyboard button to show which visit would move
	protected boolean setAlternativeVisitLink(MouseEvent event) {
		// Without a handler the event is not consumed and no link is cleared.
		if (altHandler == null) {
			return false;
		}
		// Only while Alt is held and an alternative is shown. The own visit under the mouse takes
		// precedence over an alternative visit. Returning true marks the event as handled.
		if (alternativeCalendar != null && event.isAltDown()) {
			// source visit
			ServiceVisit v = getVisit(event);
			if (v != null) {
				altHandler.alternativeVisitLink(v);
			} else {
				// delegate to alternative
				MovedVisit mv = getAlternativeVisit(event);
				if (mv != null) {
					altHandler.alternativeVisitLink(mv.getVisit());
				}
			}
			return true;
		} else {
			// Releasing Alt, or having no alternative, clears any link shown earlier.
			altHandler.alternativeVisitLinkClear();
		}
		return false;
	}

	/**
	 * Get the duration of the visit as given by the family util.
	 */
	protected int getVisitDuration(ServiceVisit v) {
		return getFamilyUtil().getDuration(v);
	}

	/**
	 * The FamilyUtil from the visit controller to help deal with families
	 */
	protected ServiceVisitFamilyUtil getFamilyUtil() {
		return visitController.getFamilyUtil();
	}

	/**
	 * The TransportRouteUtil from the visit controller to deal with transport logic.
	 */
	protected TransportRouteUtil<MovedVisit> getTransportUtil() {
		return visitController.getTransportUtil();
	}
	/*
	 * Screen stuff
	 */

	// Round the time down to the bookable interval when it lies within bookable work time
	private int adjustToBookableInterval(int t) {
		// With no day route header, the time is returned unchanged.
		return Optional.ofNullable(getDayRouteHeader()).map(drh -> {
			List<When> worktime = DayRouteUtil.getRouteBookableFinal(drh, serviceManager.getDayRouteService());
			if (worktime.stream().anyMatch(w -> w.contains(t))) {
				Integer intervals = BookableRouteUtil.getBookableIntervals(drh);
				if (intervals != null) { // defined
					// Rounds down to the start of the bookable interval. For example, with
					// intervals of 15, t = 487 becomes 480. This happens only when t lies in a
					// bookable work period of the route.
					return t - t % intervals;
				}
			}
			return t;
		}).orElse(t);
	}
	/**
	 * For a given y coordinate on screen, get the time
	 */
	@Override
	public int getTime(int yOnScreen){
		// Converts the screen coordinate to one relative to this panel.
		int y = yOnScreen - (int)this.getLocationOnScreen().getY();

		int h = getSize().height;

		// Pixels per minute of the shown timespan. For example, a height of 600 and a timespan
		// from 480 to 1080 give a delta of 1.0, so y = 120 maps to minute 600.
		double delta = (double)h/((double)timespan.getTo()-(double)timespan.getFrom());
		int t = (int) (y/delta) + timespan.getFrom();

		t = adjustToBookableInterval(t);
		t = Math.max(t, 0); // avoid nonsense
		// In List mode the result is negated, so callers get a value of zero or below. Clamping at
		// zero happens first, so this never turns a negative time positive.
		return visitDisplayMode == VisitDisplayMode.List ? -t : t;
	}

	/**
	 * Get the y coordinate for a given time
	 * @param minutes
	 * @return y coordinate
	 */
	@Override
	public int getYfromTime(int minutes){
		// The inverse of getTime without rounding. For example, a height of 600 over a 600 minute
		// span starting at 480 puts minute 600 at y = 120.
		double delta = (double)this.getHeight()/(double)timespan.getDuration();
		 return (int)(delta * (minutes - timespan.getFrom() ));
	}

	/**
	 * Get the height for a duration
	 * @param minutes
	 * @return length px coordinate
	 */
	@Override
	public int getYfromDuration(int minutes){
		double delta = (double)this.getHeight()/(double)timespan.getDuration();
		// Same scale as getYfromTime, but with no offset, so it gives a length rather than a
		// position.
		return (int)(delta * (minutes ));
	}
	/*
	 * Calculations for visit layout
	 */

	/**
	 * Get the visit corresponding to the coordinates in this event
	 * @param e
	 * @return visit
	 */
	protected ServiceVisit getVisit(MouseEvent e) {
		ServiceVisit v = null;
		// There is no break, so when rectangles overlap the last match in visit id order wins, not
		// the first.
		for (Map.Entry<String, Rectangle> entry : displayedVisitRectangles.entrySet()) {
		    if (entry.getValue().contains(e.getPoint()))
		        v = visitController.getVisit(entry.getKey(), false); // only the own visits, no alternative
		}
		return v;
	}

	/**
	 * Get the moved visit that corresponds to the coordinates in this event
	 * @param e
	 * @return alternative MovedVisit
	 */
	protected MovedVisit getAlternativeVisit(MouseEvent e) {
		if (alternativeCalendar != null) {
			return alternativeCalendar.getAlternativeVisit(e);
		}
		return null;
	}

	public static String getTooltipReference(MouseEvent e, Map<String, Rectangle> toolTips) {
		String infoRef = null;
		for (Map.Entry<String, Rectangle> entry : toolTips.entrySet()) {
		    // Unlike getVisit, this stops at the first match in key order.
		    if (entry.getValue().contains(e.getPoint())) {
		    	infoRef = entry.getKey();
		    	break;
		    }
		}
		return infoRef;
	}

	/**
	 * Find the ServiceVisit being displayed in the ToolTip at event coordinates
	 */
	protected ServiceVisit getServiceVisit(MouseEvent e,  Map<String, Rectangle> toolTips) {
		String infoRef = DisplayedVisitPanel.getTooltipReference(e, toolTips);
		if (infoRef != null) {
			// Tooltip keys must have the form "visitId#Origin". The part after '#' must be an
			// exact ServiceVisit.Origin name, or valueOf throws.
			String id = infoRef.split("#")[0];
			ServiceVisit.Origin or =  ServiceVisit.Origin.valueOf(infoRef.split("#")[1]);
			ServiceVisit v = visitController.getVisit(id,  false);
			// If the own calendar lacks the visit, or now holds it under another owner, the key
			// refers to the alternative calendar's copy.
			if (v == null || v.getCurrentOwner() != or) {
				 // look at the mirror alternative
				v = alternativeCalendar.getAlternativeVisit(id);
			}

			return v;
		}
		return null;
	}

	@Override
	public Rectangle getDisplayedRectangle(String visitId, boolean alternative) {
		if (alternative) {
			// There are no alternative rectangles when no alternative is shown.
			return alternativeCalendar != null ? (alternativeCalendar.getDisplayedRectangle(visitId, alternative)) : null;
		}
		return displayedVisitRectangles.get(visitId);
	}

	/**
	 * Each route can have an meaningful alternative route calendar. If so, display this route calendar here as well
	 */
	@Override
	public void showAlternative(AlternativeRouteType type) {
		// Showing the type that is already shown does nothing, so the existing alternative and its
		// state are kept. Any previous alternative is disposed before it is replaced.
		if (!Objects.equals(getAlternativeRouteType(), type)) {
			if (alternativeCalendar != null) {
				alternativeCalendar.dispose();
			}
			if (type != null) {
				switch (type) {
					case Rota:
						String mirrorCalendar = RouteCalendar.getRotaMirrorCalendarId();
						alternativeCalendar = new RotaRoute(getResourceId(), getCurrentDayLocal(),
								serviceManager.getCalendarService().getRouteCalendar(mirrorCalendar),
								serviceManager.getRota(),
								serviceManager.getGeoDistanceService(),
								serviceManager.getPropertyService(),
								(ResourceByDateProvider) serviceManager.getValidationService(),
								createTransportUtil());

						break;

					case PlanningSuggestion:
						alternativeCalendar = new AlternativeDayRoutePlanningSuggestion(getResourceId(), getCurrentDayLocal(), serviceManager, createTransportUtil());
						break;

					default:
						alternativeCalendar = null;
						break;
				}
			} else {
				alternativeCalendar = null;
			}
			repaint();
		}
	}

	/**
	 * Create the transport routing util.
	 */
	protected DisplayedVisitTransportRouteUtil createTransportUtil() {
		return new DisplayedVisitTransportRouteUtil(serviceManager.getGeoDistanceService(), serviceManager.getPropertyService());
	}/**
	 * Get the Alternative route type, Rota, Planning etc.
	 */
	public AlternativeRouteType getAlternativeRouteType() {
		// Null when no alternative calendar is shown.
		return  Optional.ofNullable(alternativeCalendar).map(AbstractAlternativeRoute::getAlternativeCalendarType).orElse(null);
	}


	/**
	 * Get the width of the transport display
	 */
	protected int getTransportWidth() {
		 int w = getSize().width - 2 * xmargin;
		 // The transport column takes a tenth of the usable width, or a twentieth when an
		 // alternative is shown. For example, a width of 404 gives w = 400 and transport 40
		 // without an alternative, or 20 with one.
		 int transportWidth = w / (alternativeCalendar != null ? 20 : 10);
		 return transportWidth;
	}

	/**
	 * Get the width of the visit display
	 */
	protected int getVisitWidth() {
		 int w = getSize().width - 2 * xmargin;
		 int f = (alternativeCalendar != null)? 2 : 1;
		 // With an alternative, each calendar gets half the usable width minus one transport
		 // column. For example, w = 400 gives 200 - 20 = 180.
		 int visitWidth = w / f - getTransportWidth();
		 return visitWidth;
	}

	/**
	 * Get the width of the alternative visit display
	 */
	protected int getAlternativeVisitWidth() {
		 int w = getSize().width - 2 * xmargin;
		 // The alternative gets what is left after the own visit column and two transport columns.
		 // For example, 400 - 180 - 40 = 180.
		 int visitWidth = w  - getVisitWidth() - getTransportWidth() * 2;
		 return visitWidth;
	}

	/**
	 * Get the map of service visit ids to rectangles in this calendar from the input visits
	 * The layout is derived from visitDisplayMode
	 */
	@Override
	public Map<String, Rectangle> calculateVisitRectangles(List<DisplayedVisit> visits) {
		switch(visitDisplayMode) {
			case TimeOfDay:
				return calculateVisitRectangles(visits,
						getVisitWidth(),
						xmargin + getTransportWidth() );
			case List:
				return calculateListVisitRectangles(visits,
						getVisitWidth(),
						xmargin + getTransportWidth());
			default:
				// Unknown display modes lay out nothing.
				return Collections.emptyMap();
		}
	}

	/**
	 * Get the map of service visit ids to rectangles in this calendar from the input visits
	 */
	protected Map<String, Rectangle> calculateVisitRectangles(List<DisplayedVisit> visits, int visitWidth, int margin) {
		Map<String, Rectangle> result = new TreeMap<String, Rectangle>();
		for (DisplayedVisit info: visits) {

			ServiceVisit v  = info.getVisit();
			// The overlap indent is 1-based, and the slot index is 0-based. For example, a visit
			// width of 300 and a group size of 3 give slots 100 wide, so indent 2 starts at margin
			// + 100.
			Rectangle r = getVisitRectangle(info.getWhen(), visitWidth, info.getGroupSize(), info.getOverlapIndent()-1, margin);

			result.put(v.getId(), r);
		}
		return result;
	}

	protected Rectangle getVisitRectangle(When when, int visitWidth, int slots, int index, int xmargin) {
		int y = getYfromTime(when.getFrom());
		int dy = getYfromDuration(when.getDuration());

		int dx = visitWidth/slots;
		int x =  xmargin + dx * (index);

		Rectangle r = new Rectangle(x,y,dx,dy);
		return r;
	}

	/**
	 * Get the visible visit representation in list mode
	 */
	protected Map<String, Rectangle> calculateListVisitRectangles(List<DisplayedVisit> visits, int visitWidth, int xmargin) {
		Map<String, Rectangle> result = new TreeMap<String, Rectangle>();

		// List mode stacks visits from just below the header in list order. The height follows the
		// duration, and the start time is ignored.
		int y = (int)headerRectangle.getHeight();
		for (DisplayedVisit info: visits) {
			ServiceVisit v  = info.getVisit();
			int dy = getYfromDuration(info.getWhen().getDuration());
			int dx = visitWidth;
			int x  = xmargin;
			Rectangle r = new Rectangle(x, y, dx, dy);
			result.put(v.getId(), r);
			y +=dy;
		}
		return result;
	}

	/**
	 * Access the visits for this DisplayedVisitPanel
	 */
	@Override
	public List<DisplayedVisit> getMovedVisits() {
		return visitController.getMovedVisits();
	}
	/**
	 * Get visit that can be inserted in the current day view, if any
	 */
	@Override
	public MovedVisit getInsertedVisit() {
		return visitController.getInsertedVisit();
	}

	protected void setMovingVisit(MovedVisit v) {
		visitController.setMovingVisit(v);
	}
	/**
	 * Get visit that can be moved in the current day view, if any
	 */
	public MovedVisit getMovingVisit() {
		return visitController.getMovingVisit();
	}

	@Override
	public MovedVisit getParentCandidate(MovedVisit movedVisit) {
		return visitController.getParentCandidate(movedVisit);
	}

	@Override
	public WorkMode getWorkMode() {
		return visitController.getWorkMode();
	}

	@Override
	public GeoDistance getTransport(ServiceVisit v) {
		return visitController.getTransport(v);
	}
	/*
	 * Manage work mode
	 */
	@Override
	public void setWorkMode(WorkMode mode) {
		visitController.setWorkMode(mode);
	}



	public boolean isWorkModeRota() {
		return visitController.isWorkModeRota();
	}

	/**
	 * Return true if the work mode is a Calendar
	 */
	public boolean isWorkModeCalendar() {
		return visitController.isWorkModeCalendar();

	}

	/**
	 * Shortcut to get the visits from the controller
	 */
	protected List<ServiceVisit> getVisits() {
		return visitController.getVisits();
	}
}
