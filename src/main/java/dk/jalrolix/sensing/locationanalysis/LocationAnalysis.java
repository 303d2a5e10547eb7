/*
 * Rebuilds the visits that actually happened from location measurements, checked against the
 * places of a planned LocationPlan. initialiseAnalysis must be called before run, and it stores
 * the plan's distinct addresses and the measurements. run walks the measurements in their
 * collection order. It opens a visit when a precise fix is close to a place, closes it when a
 * precise fix is far away, and inserts fallout elements at gaps. A second pass then trims overlaps
 * between neighbours and fills in the minutes on the road.
 */
package dk.jalrolix.sensing.locationanalysis;

import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.iot.AndroidLocationMeasurement;
import dk.jalrolix.track.position.WGS84Position;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class LocationAnalysis {
    private Map<String, PlanElement> placesOnPlan;
    private Collection<? extends Measurement> measurements;
    private LocationPlan originalPlan;

    public void initialiseAnalysis(LocationPlan plan, Collection<? extends Measurement> measurements) {
        placesOnPlan = plan.getPlanLocationNoDuplets();
        originalPlan = plan;
        this.measurements = measurements;
    }

    /**
     * Picks the planned element at this address whose planned arrival is nearest the timestamp,
     * and on a tie the first in plan order. For example, with arrivals at 08:00 and 12:00 and a
     * timestamp of 11:00, the 12:00 element wins (1 h against 3 h). The address always comes from
     * the plan's own places, so the group is never empty.
     */
    private PlanElement getMostLikelyPlanElement(String address, long timestamp) {
        return originalPlan.getPlan().stream()
                .filter(pe -> pe.getAddress().equals(address))
                .collect(Collectors.groupingBy(pe -> Math.abs(pe.getArrivalTimestamp() - timestamp),
                        TreeMap::new, Collectors.toList()))
                .firstEntry()
                .getValue()
                .get(0);
    }

    public LocationPlan run() {
        // For each address, holds the result index of the visit open there, or -1 when none is
        // open.
        Map<String, Integer> visitingMap = new HashMap<String, Integer>();
        for (String key : placesOnPlan.keySet())
            visitingMap.put(key, -1);
        LocationPlan result = new LocationPlan();
        long lastTimestamp = 0;
        int falloutIndex = 0;
        // Measurements must come in time order for the gap test and the arrival and leave logic to
        // hold.
        for (Measurement m : measurements) {
            if (!(m instanceof AndroidLocationMeasurement)) continue;
            AndroidLocationMeasurement pm = (AndroidLocationMeasurement)m;
            long timestamp = pm.getTimeOfMeasurement();
            Date d = new Date(timestamp);
            String dateString = d.toString();
            WGS84Position position = pm.getPosition();

            double accuracy = pm.getAccuracy();
            String transportationmode = "NA";
            // Only the first transportation mode detection counts, and "NA" is used when there is
            // none.
            if (!pm.getTransportationModeDetections().isEmpty()) {
                transportationmode = pm.getTransportationModeDetections()
                        .get(0).getActivity().toString();
            }
            boolean isFallout = false;
            // A gap of more than five minutes between measurements is recorded as a fallout
            if (lastTimestamp != 0 && timestamp > lastTimestamp + (5 * 60) * 1000) {
                // For example, a last fix at 10:00:00 and this one at 10:05:01 give a fallout
                // spanning that 301 s gap.
                FalloutPlanElement fallout = new FalloutPlanElement(falloutIndex);
                fallout.setArrivalTimestamp(lastTimestamp);
                fallout.setDepartureTimestamp(timestamp);
                fallout.setEstimatedDepartureTimestamp(timestamp);
                falloutIndex++;
                result.addElement(fallout);
                isFallout = true;
            }

            for (PlanElement entry : placesOnPlan.values()) {
                // After a gap, every open visit is closed at the timestamp after the gap, so its
                // departure passes the fallout's arrival. This happens before the distance test,
                // so the same fix can reopen that address as a new element.
                if (isFallout && visitingMap.get(entry.getAddress()) != -1) {
                    EstimatedPlanElement element = (EstimatedPlanElement) result.getPlan()
                            .get(visitingMap.get(entry.getAddress()));
                    element.setDepartureTimestamp(timestamp);
                    element.setEstimatedDepartureTimestamp(timestamp);
                    visitingMap.put(entry.getAddress(), -1);
                }

                double distance = position.distance2D(entry.getPosition());

                // Arrival needs a fix within 30 of the place with accuracy under 10, outside a
                // vehicle.
                if (distance < 30 && accuracy < 10 && !transportationmode.equals("IN_VEHICLE")) {
                    if (visitingMap.get(entry.getAddress()) == -1) {
                        System.out.println(dateString + ": Now visiting: " + entry.getAddress());
                        // The id is borrowed from the nearest planned element so that repeated
                        // visits to one address map to the right slot.
                        PlanElement mostLikely = getMostLikelyPlanElement(entry.getAddress(), timestamp);
                        EstimatedPlanElement element = new EstimatedPlanElement(mostLikely.getId(), entry.getAddress(), position);
                        element.setArrivalTimestamp(timestamp);
                        result.addElement(element);
                        // Stored indices stay valid because the result is only appended to.
                        visitingMap.put(entry.getAddress(), result.getPlan().size() - 1);
                    }
                } else if (visitingMap.get(entry.getAddress()) != -1) {
                    // Leaving needs more than 100 of distance at accuracy under 10. Between 30 and
                    // 100, or on imprecise fixes, the visit stays open, so small jitter does not
                    // split it. Visits still open when the measurements end keep departure 0.
                    if (distance > 100 && accuracy < 10) {
                        System.out.println(dateString + ": Now leaving: " + entry.getAddress());
                        EstimatedPlanElement element = (EstimatedPlanElement) result.getPlan()
                                .get(visitingMap.get(entry.getAddress()));
                        element.setDepartureTimestamp(timestamp);
                        element.setEstimatedDepartureTimestamp(timestamp);
                        visitingMap.put(entry.getAddress(), -1);
                    }
                }
            }
            lastTimestamp = timestamp;
        }

        // Walks neighbouring pairs in the order they were appended; each element is an
        // EstimatedPlanElement or a subclass of it, so the casts hold.
        for (int i = 0; i < result.getPlan().size() - 1; i++) {
            EstimatedPlanElement e = (EstimatedPlanElement) result.getPlan().get(i);
            EstimatedPlanElement next = (EstimatedPlanElement) result.getPlan().get(i + 1);

            // For example, a departure of 10:20 before an arrival of 10:15 becomes 10:15 and the
            // element is marked overlapping, while its estimated departure keeps 10:20.
            if (e.getDepartureTimestamp() > next.getArrivalTimestamp()) {
                e.setOverlapping(true);
                e.setDepartureTimestamp(next.getArrivalTimestamp());
            }

            if (i == 0) {
                e.setOnRoadBefore(0);
            } else if (i == result.getPlan().size() - 2) {

            }
            // The long division truncates before ceil, so the value is whole minutes rounded down:
            // 150000 ms gives 2.
            long onRoadBefore = next.getArrivalTimestamp() - e.getDepartureTimestamp();
            next.setOnRoadBefore((int) Math.ceil((onRoadBefore / 1000 / 60)));
        }
        return result;
    }
}
