/*
 * Holds visits from another plan for one route and date and turns them into displayed visits. A
 * subclass's fetchAlternativeRoute delivers visits through setAlternativeServiceVisit or
 * setAlternativeMovedVisit, which fill a list and an id map. getDisplayedVisits then wraps the
 * visible ones as DisplayedVisit objects and computes their overlaps. Once the caller hands back
 * the rectangles it drew, hit tests and rectangle lookups work through them by visit id.
 */
package dk.jalrolix.dispatch.gui.dayroute.alternative;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitOverlapUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitTransportRouteUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Base class for alternative route plans. Subclasses fetch the alternative route.
 * 
 */
public abstract class AbstractAlternativeRoute {

	/**
	 * The list and the id map are replaced together by setAlternativeMovedVisit. clearVisits
	 * empties only the list, so the map keeps answering getAlternativeVisit(String) afterwards.
	 */
	private List<MovedVisit> alternativeDayRouteVisits = new ArrayList<>();
	private Map<String,ServiceVisit> alternativeDayRouteVisitsMap = new TreeMap<>();
	/**
	 * Rebuilt by each calculateAlternatives call and keyed by visit id, so values come out in id
	 * order.
	 */
	private Map<String,DisplayedVisit> alternativeDispalyedVisits = new TreeMap<>();
	/**
	 * Holds the caller's map as given in setDisplayedVisitsRectangles, so clearVisits empties that
	 * caller's map as well.
	 */
	private Map<String,Rectangle> alternativeVisitsRectangles = new TreeMap<>();

	protected DisplayedVisitTransportRouteUtil transportRouteUtil;
	protected String routeId; 
	protected LocalDate date;
	private ServiceVisitFamilyUtil serviceVisitfamilyUtil;

	public AbstractAlternativeRoute(String routeId, LocalDate date,
			GeoDistanceService geoDistanceService,
			PropertyService propertyService,
			DisplayedVisitTransportRouteUtil transportRouteUtil){
		this.routeId = routeId;
		this.date = date;
		this.transportRouteUtil = transportRouteUtil;
		// Both lambdas read the map field when they are called, not when they are built, so the
		// family util keeps seeing the map that the latest setAlternativeMovedVisit installed.
		this.serviceVisitfamilyUtil = ServiceVisitFamilyUtil.byCachedVisits(id->alternativeDayRouteVisitsMap.get(id),()->new ArrayList<>(alternativeDayRouteVisitsMap.values()));
	}

	public abstract AlternativeRouteType getAlternativeCalendarType();

	/**
	 * Set the visits from another calendar, just for displaying...
	 *
	 * @param list
	 */
	protected void setAlternativeServiceVisit(List<ServiceVisit> list){
		// Only visits for exactly this routeId and date survive. This is why
		// refetchAlternativeRoute updates both before fetching.
		setAlternativeMovedVisit(ResourceUtil.pruneDeleted(list).stream()
				.filter(v->v.getRouteId().equals(routeId))
				.filter(v->v.getDate().equals(date))
				.map(v->new MovedVisit(v))
				.collect(Collectors.toList()));
	}

	/**
	 * Get serviceVisitfamilyUtil
	 *
	 * @return
	 */
	public ServiceVisitFamilyUtil getFamilyUtil(){
		return this.serviceVisitfamilyUtil;
	}

	protected void setAlternativeMovedVisit(List<MovedVisit> list){
		this.alternativeDayRouteVisits = list;
		// Collectors.toMap throws IllegalStateException when two visits share an id. The TreeMap
		// is replaced by whatever map toMap returns.
		this.alternativeDayRouteVisitsMap = list.stream().collect(Collectors.toMap(mv->mv.getVisit().getId(),MovedVisit::getVisit));
	}

	/**
	 * Get a visit from this alternative route, or null, if there aren't any.
	 *
	 * @param id
	 * @return
	 */
	public ServiceVisit getAlternativeVisit(String id){
		return this.alternativeDayRouteVisitsMap.get(id);
	}

	public abstract ResourceByDateProvider<Violation> getViolationProvider();

	/**
	 * Get the alternative visits
	 *
	 * @return
	 */
	protected List<ServiceVisit> getAlternativeVisits(){
		return alternativeDayRouteVisits.stream().map(MovedVisit::getVisit).collect(Collectors.toList());
	}

	/**
	 * Finds the displayed alternative visit at the mouse position, or null
	 * @param e
	 * @return
	 */
	public MovedVisit getAlternativeVisit(MouseEvent e) {
		// Rectangles are scanned in the map's iteration order, and the first one containing the
		// point wins, so overlapping rectangles resolve to the lower id in a TreeMap.
		return alternativeVisitsRectangles.entrySet().stream()
				.filter(entry->entry.getValue().contains(e.getPoint()))
				.map(entry-> {
					return alternativeDispalyedVisits.get(entry.getKey());
				}).findFirst().orElse(null);
	}

	/**
	 * Clear
	 */
	public void clearVisits() {
		alternativeDayRouteVisits.clear();
		alternativeDispalyedVisits.clear();
		alternativeVisitsRectangles.clear();
	}

	/**
	 * Get the rectangle displayed
	 *
	 * @param visitId
	 * @param alternative
	 * @return
	 */
	public Rectangle getDisplayedRectangle(String visitId,boolean alternative){
		return alternativeVisitsRectangles.get(visitId);
	}

	public void calculateAlternatives(MovedVisit insertedVisit,
			List<DisplayedVisit> displayedVisits,WorkMode workMode,VisitDisplayMode visitDisplayMode){

		// Copied into a new list so that adding the inserted visit leaves the stored alternatives
		// untouched.
		List<MovedVisit> alternatives = new LinkedList<>(alternativeDayRouteVisits);
		// The inserted visit joins only outside Calendar mode, and only when its current owner is
		// Rota.
		if(workMode!=WorkMode.Calendar&&insertedVisit!=null&&insertedVisit.getVisit().getCurrentOwner()==ServiceVisit.Origin.Rota){
			alternatives.add(insertedVisit);
		}

		TreeMap<String, DisplayedVisit> result = new TreeMap<>();

		for (MovedVisit v : alternatives) {
			if(!hideVisit(v.getVisit(), visitDisplayMode)){
				DisplayedVisit adv = new DisplayedVisit(v);
				// Keyed by id, so a later entry with the same id replaces an earlier one. The
				// inserted visit is added last and therefore wins.
				result.put(v.getVisit().getId(), adv);
			}
		}

		alternativeDispalyedVisits = result;
		// The transport route gets only the stored alternatives, never the inserted visit.
		transportRouteUtil.setVisits(alternativeDayRouteVisits);
	}

	protected boolean hideVisit(ServiceVisit v,VisitDisplayMode visitDisplayMode) {
		boolean ignore = false;
		// In TimeOfDay mode visits without a fixed time are hidden, and in List mode fixed ones
		// are hidden. Child visits are hidden in every mode.
		ignore |= !v.isWhenFixed() && (visitDisplayMode == VisitDisplayMode.TimeOfDay);
		ignore |= v.isWhenFixed() && (visitDisplayMode == VisitDisplayMode.List);
		ignore |= ServiceVisitFamilyUtil.isChild(v);
		return ignore;
	}

	public ArrayList<DisplayedVisit> getDisplayedVisits(MovedVisit insertedVisit,
			List<DisplayedVisit> displayedVisits,WorkMode workMode,VisitDisplayMode visitDisplayMode){

		// Recomputes before the overlap pass, so each call reflects the latest visits, inserted
		// visit and display mode.
		calculateAlternatives(insertedVisit, displayedVisits,workMode,visitDisplayMode);
		VisitOverlapUtil.calculateOverlap(alternativeDispalyedVisits.values(), true);
		return new ArrayList<DisplayedVisit>(alternativeDispalyedVisits.values());
	}

	public void setDisplayedVisitsRectangles(Map<String, Rectangle> visitsRectangles) {
		
		this.alternativeVisitsRectangles = visitsRectangles;
	}

	/**
	 * Sends off the request for the alternative route
	 */
	protected abstract void fetchAlternativeRoute();

	public void refetchAlternativeRoute(String id, LocalDate day) {
		// Route and date must change before the fetch, because the subclass's result is filtered
		// against them.
		this.routeId = id;
		this.date = day;
		fetchAlternativeRoute();
	}

	/**
	 * Dispose this component
	 */
	public abstract void dispose();

	public TransportRouteUtil<?> getTransportRouteUtil(){
		return this.transportRouteUtil;
	}
}
