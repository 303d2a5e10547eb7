/*
 * Holds one candidate place to insert a visit: the day route, the position in it, the start time,
 * the added distance, the transport times before and after, and the up and down moves. The penalty
 * is computed once, in the constructor, and equals the distance difference; a rank can be set
 * afterwards by whoever orders the candidates.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRoute;

public class SuggestedInsertionPoint {
    private ServiceVisit visit;
    /**
     * Insertion start time, returned by getInsertionStartTime.
     */
    private int time;
    private String description;
    private double meters;
    private int transportTimeBefore;
    private int transportTimeAfter;
    private int upmoves;
    private int downmoves;
    private int unevenDistributionOfVisitsAmongDayRoutes;
    private int personalPreferenceViolations;
    private DayRoute dayroute;
    /**
     * Position within dayroute at which the visit would be inserted.
     */
    private int index;
    private String key;
    /**
     * Fixed at construction; later setters do not change it because only rank has one.
     */
    private double penalty;
    private int rank;

    /**
     * fitnessDiff is unboxed into meters, so it must not be null.
     */
    public SuggestedInsertionPoint(ServiceVisit visit, 
            String key, DayRoute dayRoute, int index,  
            ServiceVisit visitBefore, ServiceVisit visitAfter, 
            int insertionTime, Double fitnessDiff,
            int transport1, int transport2, 
            int upmoves, int downmoves) {
        this.visit = visit;
        this.dayroute = dayRoute;
        this.index = index;
        
        meters = fitnessDiff;
        transportTimeBefore = transport1;
        transportTimeAfter = transport2;
        this.upmoves = upmoves;
        this.downmoves = downmoves;
        this.key = key;
        this.time = insertionTime;
        // Both counters start at zero and no method here changes them.
        this.unevenDistributionOfVisitsAmongDayRoutes = 0;
        this.personalPreferenceViolations = 0;
        // Must run after meters is set, since the penalty is read from it.
        calculatePenalty();
    }

    private void calculatePenalty() {
        penalty = getMeters();        
    }

    public double getPenalty() {
        return penalty;
    }

    public int getInsertionStartTime() {
        return time;
    }
    
    public String getDescription() {
        return description;
    }

    public double getMeters() {
        return meters;
    }

    /**
     * Transport times are stored as int and widened to double here.
     */
    public double getTransportTimeBefore() {
        return transportTimeBefore;
    }

    public double getTransportTimeAfter() {
        return transportTimeAfter;
    }

    public int getUpmoves() {
        return upmoves;
    }

    public int getDownmoves() {
        return downmoves;
    }

    public int getUnevenDistributionOfVisitsAmongDayRoutes() {
        return unevenDistributionOfVisitsAmongDayRoutes;
    }

    public int getPersonalPreferenceViolations() {
        return personalPreferenceViolations;
    }

    public DayRoute getDayroute() {
        return dayroute;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public ServiceVisit getVisit() {
        return visit;
    }

    public void setRank(int r) {
        rank = r;        
    }

    public int getRank() {
        return rank;        
    }
}
