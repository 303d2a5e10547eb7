/*
 * Stores a Monday deviation in a visit's properties, then asks for the deviations after updating
 * Tuesday, which has none, and expects the same map that reading the stored deviations back gives.
 */
package dk.jalrolix.dispatch.rota;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * Weekday deviations of a rota visit as the rota deviation actions update them.
 */
class RotaUtilTest {

    @Test
    void resettingAWeekdayWithoutDeviationLeavesTheDeviationsAsTheyAre() {
        When when = new When(9 * 60, 30);
        Map<String, String> prop = new TreeMap<>();
        // The Monday deviation is written into the property map before the visit is created from
        // that map.
        RotaUtil.setWhenDeviations(prop, Map.of(DayOfWeek.Monday, new DeviatingWhen(when, 10 * 60, null)));
        RotaVisit rv = RotaVisitFactory.createRotaVisit("rv1", null, null, LocalDate.now(), "r1", when, prop);

        // Tuesday has no deviation, so updating it with the flag set should leave Monday's entry
        // untouched.
        Map<DayOfWeek, DeviatingWhen> deviations = RotaUtil.updateDeviatingWhen(rv, when, DayOfWeek.Tuesday, true);
        assertEquals(RotaUtil.getWhenDeviation(rv, when), deviations);
    }
}
