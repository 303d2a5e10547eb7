/*
 * An ordered list of plan elements, plus a map from each address to the first element added with
 * it; addElement keeps both up to date. Lookups find the element covering a time, and planToString
 * renders the plan as a tab-separated table.
 */
package dk.jalrolix.sensing.locationanalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationPlan {

    private static final String TAB = "\t";
    private List<PlanElement> plan = new ArrayList<PlanElement>();
    private Map<String, PlanElement> planLocationNoDuplets = new HashMap<String, PlanElement>();

    /**
     * Returns the live list, so elements can be edited through it, but adding through it skips the
     * address map.
     */
    public List<PlanElement> getPlan() {
        return plan;
    }

    public Map<String, PlanElement> getPlanLocationNoDuplets() {
        return planLocationNoDuplets;
    }

    public void addElement(PlanElement element) {
        plan.add(element);
        // The first element with an address stays in the map, and later duplicates go only into
        // the list.
        if (!planLocationNoDuplets.containsKey(element.getAddress()))
            planLocationNoDuplets.put(element.getAddress(), element);
    }

    /**
     * Returns any element whose inclusive range holds the timestamp, or null if none does.
     */
    public PlanElement getPlanElement(long timestamp) {
        return plan.stream()
                .filter(pe -> pe.contains(timestamp)).findAny().orElse(null);
    }

    public String planToString() {
        String result = "address" + TAB + "arrival" + TAB + "departure" + TAB
                + "overlapping" + TAB + "est_departure" + TAB + "duration" + TAB
                + "on_road_before "
                + "\n";
        for (PlanElement pe : plan) {
            result += pe.getAddress() + TAB + pe.getArrival() + TAB + pe.getDeparture()
                    + TAB;
            // Estimated rows show the overlap flag, estimated departure and on-road minutes, while
            // plain rows show "-" and repeat the departure in the est_departure column.
            if (pe instanceof EstimatedPlanElement) {
                EstimatedPlanElement epe = (EstimatedPlanElement) pe;
                result += epe.isOverlapping() + TAB + epe.getEstimatedDepature() + TAB
                        + epe.getDuration()
                        + TAB + epe.getOnRoadBefore();
            } else {
                result += "-" + TAB + pe.getDeparture() + TAB + pe.getDuration() + TAB
                        + "-";
            }
            result += "\n";
        }
        return result;
    }
}
