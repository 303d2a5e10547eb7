/*
 * Builds the fulfillment target map for a service agreement: one FulfillmentTarget per part of day
 * of its time slots, or a single all-day target from the agreement itself when it has no slots.
 * Each target's duration is the slot or agreement duration multiplied by the visit count, with the
 * count taken as at least one. FulfillmentRotaUtil and FulfillmentJSON both use this map as the
 * reference for actual durations and frequencies.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.admin.DayTimeInterval;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.time.FulfillmentTarget;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.VisitFrequency;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FulfillmentTargetUtil {

    /**
     * Fulfillment targets per time slot of the {@link ServiceAgreement}.
     * If no time slot is given at all the service agreement is interpreted to be
     * applicable for an unspecified daytime (all).
     */
    public static Map<PartOfDay, FulfillmentTarget> getFulfillmentTargets(ServiceAgreement sa, DayTimeIntervalUtil dayTimeIntervalUtil) {
        List<DayTimeInterval> slots = dayTimeIntervalUtil.getTimeSlots(sa, false);
        // toMap throws IllegalStateException if two slots share a part of day, so each slot must
        // map to a distinct key.
        Map<PartOfDay, FulfillmentTarget> map = slots.stream()
                .collect(Collectors.toMap(
                    DayTimeInterval::getPartOfDay, 
                    slot -> getFulfillmentTarget(sa, slot)));
        
        if (map.isEmpty()) {
            // Defaults to all day
            map.put(dayTimeIntervalUtil.getAllDay(), getFulfillmentTarget(sa, dayTimeIntervalUtil));
        }
        
        return map;
    }
    
    private static FulfillmentTarget getFulfillmentTarget(ServiceAgreement sa, DayTimeIntervalUtil dayTimeIntervalUtil) {
        VisitFrequency freq = sa.getVisitFrequency();
        int duration = sa.getDuration();
        // Math.max keeps a zero count from zeroing the target: duration 15 with count 3 gives 45,
        // and with count 0 gives 15.
        return new FulfillmentTarget(
                duration * Math.max(1, freq.count()), 
                freq, 
                sa.getVisitHours().getDays(),
                dayTimeIntervalUtil.getAllDay());
    }
    
    private static FulfillmentTarget getFulfillmentTarget(ServiceAgreement sa, DayTimeInterval slot) {
        // A slot whose own frequency is Undefined inherits the agreement's frequency, which then
        // also drives the count multiplier.
        VisitFrequency freq = slot.getVisitFrequency().getKind() != VisitFrequency.Kind.Undefined ? slot.getVisitFrequency() : sa.getVisitFrequency();
        return new FulfillmentTarget(
                slot.getDuration() * Math.max(1, freq.count()), 
                freq, 
                sa.getVisitHours().getDays(),
                slot.getPartOfDay());
    }
    
}
