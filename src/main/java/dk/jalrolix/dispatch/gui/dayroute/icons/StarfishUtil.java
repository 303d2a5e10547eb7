/*
 * Turns a day route's stops into positions for the sketch and into a StarFish score. The ordered
 * stops list is shared by both: the start location, each geolocated visit and the end location,
 * with visit ranks. The score clusters close stops, averages the turning angle at each inner
 * cluster and maps that average to a 0 to 100 scale. Sharp turns at stops far from both neighbours
 * are reported as outliers.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.track.position.WGS84Position;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StarfishUtil {
    /**
     * The id is null for the start and end locations, which come from the route util and not from
     * a visit.
     */
    record RouteNode(String id, GeoLocation location, int rank ){}

    private boolean isValid(GeoLocation loc)
	{
		
		return (loc != null && loc.isGeoLocated() && loc.getPosition() != null);
	}
	/**
	 * Visits without a valid location are skipped and do not advance the rank. A non-child visit
	 * always takes a new rank; a child takes a new rank only when its parent differs from the
	 * previous child's, so P, C1(X), C2(X), Q are ranked 1, 2, 2, 3.
	 */
	private List<RouteNode> getListOfLocationsWithTransport(TransportDayRouteUtil util) 
	{
	
		List<RouteNode> stops=new ArrayList<>();
	
		int rank=0;
		String parentID="";
	    if (isValid(util.getLocationBeforeRoute())) stops.add(new RouteNode(null, util.getLocationBeforeRoute(),0));
	    for (ServiceVisit v : util.getVisits())
	    {
	        
            if (isValid(v.getGeoLocation()))
            {
            	if (ServiceVisitFamilyUtil.isChild(v))
            	{
            		if (!parentID.equals(ServiceVisitFamilyUtil.getParentId(v)))
            		{
            			parentID=ServiceVisitFamilyUtil.getParentId(v);
            			rank++;
            		}
            	}
            	else
            	{
            		parentID="";
            		rank++;
            	}
            	stops.add(new RouteNode(v.getId(), v.getGeoLocation(),rank));
            }
        }
	    // The end location is ranked one past the last visit; the start location has rank 0.
	    if (isValid(util.getLocationAfterRoute()))  stops.add(new RouteNode(null, util.getLocationAfterRoute(),rank+1));
	    return stops;
	}

	public List<WGS84Position> getLocationsWithTransport(TransportDayRouteUtil util) {
		return getListOfLocationsWithTransport(util).stream().map(RouteNode::location).map(GeoLocation::getPosition).toList();
	}

	public StarFish getStarfishIndex(
			TransportDayRouteUtil util) {

		List<RouteNode> nodes = getListOfLocationsWithTransport(util);

		// With no valid stops, the StarFish has a null score, which the tooltip treats as nothing
		// to show.
		if (nodes.isEmpty()) return new StarFish();
	
		// Cluster nodes. 
		// Run through all nodes, and eliminate the ones that are close to their predecessor
		int closeNodesThreshold = 150;
		List<RouteNode> clusters = new LinkedList<>();
	

		clusters.add(nodes.get(0)); // First node
		
		// reduce is used only for its side effect: a is the last kept node, so each node is
		// compared with the last cluster and not with its direct predecessor. A chain of nodes
		// each 100 apart therefore keeps every second one.
		nodes.stream().reduce((RouteNode a, RouteNode b) -> {
			double d=a.location().getPosition().distance2D(b.location().getPosition());
			
			if ( d< closeNodesThreshold) return a; // Skip close nodes
				
			clusters.add(b);

			return b;
		});
	
		
		int anglepoints = clusters.size()-2;

		// With fewer than three clusters there is no inner angle, so the score is 0 with no
		// outliers.
		if (anglepoints<=0) return new StarFish(0,List.of(),nodes);
		// Calculate SFI.
		
		double outlierDistanceFactor=0.7;
		// Scales the route distance by 1000 and the 0.7 factor, spread over all stops before
		// clustering; e.g. a distance of 20 over 10 stops gives 1400.
		double outlierDistance=1000*outlierDistanceFactor*util.getDistance()/nodes.size();

		double zigzag=0;
		List<String> outliers=new ArrayList<>();
		// Iterate over consecutive triangles of clusters. The middle node is a detour if the angle is sharp and both edges are long.
		for (int i=0;i<anglepoints; i++)
		{
		 	RouteNode A=clusters.get(i),B=clusters.get(i+1),C=clusters.get(i+2);
			double angle = getAngle(A.location(),B.location(),C.location());
            if (angle  < 90) {
                if (isOutlier(A.location(),B.location(),C.location(), outlierDistance)) {
                    // B always has a cluster before and after it, so it is never the start or end
                    // node and its id is a visit id.
                    outliers.add(B.id());
                }
            }
			zigzag+=angle;
		}
		// Normalize angle to SFI
		double si=zigzag / anglepoints;
		// The average angle maps to the score, 180 degrees (straight on) giving 0, 90 giving 50
		// and 45 giving 75; the int cast truncates.
		int si_normalized = (int) (100 * (180-si)/180);
		return new StarFish(si_normalized,outliers, nodes);
	}

	/**
	 * Returns the angle at B in degrees by the law of cosines, where b is the side opposite B.
	 */
	private double getAngle(GeoLocation A, GeoLocation B, GeoLocation C) {
		double a=B.getPosition().distance2D(C.getPosition());
		double c=A.getPosition().distance2D(B.getPosition());
		double b=A.getPosition().distance2D(C.getPosition());
		return 180*Math.acos((a*a+c*c-b*b)/(2*a*c))/Math.PI;
	}

	/**
	 * We look at the triangle A,B,C. If the distance AB and BC both are longer than the outlierDistance, then B is an outlier
	 */
	private boolean isOutlier(GeoLocation A, GeoLocation B, GeoLocation C, double outlierDistance) {
		double a=B.getPosition().distance2D(C.getPosition());
		double c=A.getPosition().distance2D(B.getPosition());
		return (a>outlierDistance && c>outlierDistance);
	}
}
