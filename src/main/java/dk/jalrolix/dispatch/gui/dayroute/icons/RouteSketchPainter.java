/*
 * Draws a small sketch of a day route's path as a row icon and builds an HTML route-analysis
 * tooltip for it. Both paths get a TransportDayRouteUtil from getTransportUtil, which uses the
 * visits shown on screen when the controller holds the same loaded day. StarfishUtil then turns
 * that util into either a list of positions to draw or a StarFish score with outliers and visit
 * ranks. The feature flag and the configured width are read once, in the constructor.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.feature.FeatureConfiguration;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.track.position.WGS84Position;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;

public class RouteSketchPainter extends AbstractIconPainter<DayRouteHeader> {
    private final StarfishUtil starfishUtil;
    private boolean visible;
	private int visibleWidth;
	private DisplayedVisitDayController<?, DisplayedVisit> visitController;
	private TransportDayRouteUtil transportUtil;
	

    public RouteSketchPainter(ServiceManager serviceManager, DisplayedVisitDayController<?, DisplayedVisit> visitController) {
        super(serviceManager, ResourceTooltip.Type.TransportMode);
      
        this.visitController = visitController;
        starfishUtil=new StarfishUtil();
        
        transportUtil = new TransportDayRouteUtil(serviceManager.getGeoDistanceService(),
				serviceManager.getCustomerService(), serviceManager.getEmployeeService(),
				serviceManager.getRouteService(), serviceManager.getPropertyService(),
				(ResourceProvider) serviceManager.getLocationService());

        // Visibility and width are fixed for the life of the painter, so a changed setting only
        // takes effect in a new painter; the width defaults to 125 when no value is configured.
        visible = serviceManager.isFeatureEnabled("routeMapSketch");
	    visibleWidth  = new FeatureConfiguration(serviceManager.getPropertyService(), "routeMapSketch").getIntegerParameter("visibleWidth", 125);
    }

    /**
     * Prefers the displayed visits, so that visits the user has moved but not saved are included;
     * visits moved outside this route are dropped. When the controller is null, shows another day
     * or is not loaded, an empty visit list is passed to getInstance.
     */
    private TransportDayRouteUtil getTransportUtil(DayRouteHeader dr)
    {
    	List<ServiceVisit> visits=List.of();
    	
        if (visitController!=null && dr.getDate().equals(visitController.getCurrentDay()) && visitController.isLoaded())
        {
        	visits=visitController.getDisplayedVisits(true).stream().map(MovedVisit::getMovedServiceVisit).filter(v->!DisplayedVisitDayController.movedOutsideRoute(v,visitController)).toList();
        }
        return transportUtil.getInstance(dr, visits);
    }
    @Override
    public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
        Route route = serviceManager.getRouteService().getResource(dayRouteHeader.getRouteId());
        // Stash routes get StashModePainter's icon instead of this sketch.
        return visible && !RouteUtil.isStash(route);
    }

    public int getVisibleWidth() {
    	return visibleWidth;
    }
    @Override
    protected Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader r, Rectangle size, int iconOffset) {
        // paintRouteTrack changes only the colour, but the composite is still saved and restored
        // so the next painter starts from the same state.
        Composite old = g2.getComposite();
        Rectangle rectangle = paintRouteTrack(g2, r, size, iconOffset);
        g2.setComposite(old);
        return rectangle;
    }



	public Rectangle paintRouteTrack(Graphics2D g2, DayRouteHeader dayRouteHeader, Rectangle infoRectangle, int iconOffset) {
        int size = 30;

        // The returned 30x30 area sits at the bottom-left corner of infoRectangle, while the lines
        // below are placed from infoRectangle's top edge.
        Rectangle r = new Rectangle((int)infoRectangle.getX(), (int)infoRectangle.getMaxY()-size, size,size);
     
        List<WGS84Position> nodes = starfishUtil.getLocationsWithTransport(getTransportUtil(dayRouteHeader));
        Integer prevx = null;
        Integer prevy = null;
        // The starting bounds lie outside any valid longitude or latitude, so the first position
        // replaces all four.
        double maxLon = -999;
        double minLon = 999;
        double maxLat = -999;
        double minLat = 999;
        int width=25;
   
        Color color = g2.getColor();
        for (WGS84Position p : nodes) {
            maxLon = Math.max(maxLon, p.getLongitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            minLat = Math.min(minLat, p.getLatitude());
        }
        double lonSpan=maxLon - minLon;
        double latSpan=maxLat - minLat;
        // Each position is scaled into a 25-pixel box by its share of the bounding box, e.g. lon
        // 11 with bounds 10..12 gives 25*0.5=12.5, cut to 12, so x = infoRectangle.x+14.
        for (WGS84Position p : nodes) {
            int x = (int) (width * ((p.getLongitude() - minLon) / lonSpan))+infoRectangle.x+2;
            // Latitude is subtracted from the width so that north is at the top: the northernmost
            // point lands at infoRectangle.y+1 and the southernmost at y+26.
            int y = width - (int) (width * ((p.getLatitude() - minLat) / latSpan))+infoRectangle.y+1;
            
            // Only the first position has no predecessor, so a route with n positions draws n-1
            // black segments in visit order.
            if (prevx != null && prevy != null) {
                g2.setColor(Color.black);
                g2.drawLine(prevx, prevy, x, y);
            }
            prevx = x;
            prevy = y;
        }
      
        // Restores the caller's colour, which the segment loop overwrote with black.
        g2.setColor(color);
        return r;
    }



	@Override
    public String getTooltipText(DayRouteHeader dayRouteHeader) {
        TransportDayRouteUtil tUt = getTransportUtil(dayRouteHeader);
        String km = String.format("%.1f", tUt.getDistance());
 
        StarFish sfi =	starfishUtil.getStarfishIndex(getTransportUtil(dayRouteHeader));
        
        // A null index means StarfishUtil found no valid positions, and the empty string then
        // replaces the whole tooltip.
        if (sfi.getStarFishIndex()==null) return "";
        
        String s = "<html><b>Ruteanalyse</b><br/><br/>";
        Integer value = sfi.getStarFishIndex();

        String emoji = "";
        // Scores of 50 or below get one marker and 75 or above another; scores in between get
        // none.
        if (value<=50) {
            emoji = "&#128515;";
        } else if (value>=75) {
            emoji = "&#128543;";
        } 
        s += "Zigzag: " + String.format("%d%% %s", value, emoji) + "<br/>";
        s += "Transport: " + km + " km<br/>";
        if (!sfi.getOutliers().isEmpty()) {
    		// Outlier ids are looked up in the route calendar, and ids it cannot resolve are
    		// silently left out of both the count and the list.
    		List<ServiceVisit> omveje = sfi.getOutliers().stream().map(serviceManager.getRouteCalendar()::getResource).filter(Objects::nonNull).toList();
            s += omveje.size() + " omvej" + (omveje.size() > 1 ? "e" : "") + ":<br/>";
            for (ServiceVisit node : omveje) {
                // The number shown is the visit's rank from StarFish, where children of one parent
                // share a rank, so it can differ from the list position.
                s += String.format("Besøg #%d: %s (%s)<br/>",sfi.getRank(node.getId()), node.getCustomer().getFullName(), node.when().toHourInterval());
            }
        }
        // The explanation text is appended only while the help filter is on, and only then is the
        // html element closed.
        if (serviceManager.isFilterEnabled("showHelp")) s += "<br/>Zigzag: Jo højere %, jo mere zigzag-kørsel. <br/>Under 50%: Rigtig godt! Over 75%: Kig nærmere på ruten. <br/>Omvej: En tur ud til og tilbage fra et eller flere besøg,<br/>som ligger relativt langt væk fra de andre.</html>";
        return s;
    }



	
}
