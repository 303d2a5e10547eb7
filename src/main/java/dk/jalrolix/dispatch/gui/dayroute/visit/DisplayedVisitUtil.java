/*
 * Keeps a day's displayed visits in order when a visit is inserted. In the time-of-day layout,
 * neighbouring visits are pushed apart to make room, including travel and parking time. In the
 * list layout, from values act as ordering indexes. addInsertedVisit picks the layout, insertVisit
 * and performShifts do the time-of-day work, and getTransportTime and getFreeTime supply the gaps
 * through the shared TransportRouteUtil. The list passed in is changed in place.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.time.WhenDate;

import java.util.List;
import java.util.function.Function;

public class DisplayedVisitUtil<V extends MovedVisit> {

    private final TransportRouteUtil<MovedVisit> transportUtil;
    private final Function<MovedVisit,V> createMovedVisit;
    /**
     * Used by addInsertedVisit; direct callers of insertVisit pass their own flag.
     */
    private boolean shiftVisits = true;

    public DisplayedVisitUtil(TransportRouteUtil<MovedVisit> transportUtil, Function<MovedVisit,V> createMovedVisit) {
        this.transportUtil = transportUtil;
        this.createMovedVisit = createMovedVisit;
    }

    public V createMovedVisit(MovedVisit v) {
        return createMovedVisit.apply(v);
    }

    public void setShiftVisits(boolean shiftVisits) {
        this.shiftVisits = shiftVisits;
    }

    protected V addInsertedVisit(VisitDisplayMode visitDisplayMode, List<V> displayedVisits, MovedVisit insertedVisit) {
        V newDv = null;
        switch (visitDisplayMode) {
            case TimeOfDay -> {
                newDv = createMovedVisit(insertedVisit);
                insertVisit(newDv, displayedVisits, shiftVisits);
            }
            case List -> {
                int y = 0;
                int myFromIndex = 0;
                // The inserted visit's from is negated and compared with the running sum of
                // durations. The loop stops before the first visit whose midpoint lies beyond it,
                // or at the first fixed-time visit.
                int insertionPoint = -insertedVisit.getWhen().getFrom();
                int i = 0;
                for (; i < displayedVisits.size(); i++) {
                    V dv = displayedVisits.get(i);
                    if (dv.getVisit().isWhenFixed()) {
                        break;
                    }
                    myFromIndex = dv.getWhen().getFrom();
                    int dy = dv.getWhen().getDuration();
                    if (insertionPoint < y + dy/2) {
                        break;
                    }
                    y += dy;
                    myFromIndex = 0;
                }
                // Ends one below the from of the visit the loop stopped at, or at -1 when the loop
                // ran off the end or the list was empty.
                myFromIndex--; // fake from index for next visit
                newDv = createMovedVisit(new MovedVisit(insertedVisit.getVisit(), new WhenDate(insertedVisit.getWhen().getLocalDate(), myFromIndex, insertedVisit.getWhen().getDuration())));
                displayedVisits.add(i, newDv);
                // shift preceding visits so their from indexes stay below the inserted one
                while (--i >= 0) {
                    V dv = displayedVisits.get(i);
                    // Example: preceding froms of 3 and 4 with a new from of 4. The 4 gives d=0
                    // and is shifted by -1 to 3, then the 3 gives d=0 and moves to 2. The loop
                    // stops at the first visit already below.
                    int d = dv.getWhen().getFrom() - myFromIndex;
                    if (d < 0) {
                        break;
                    }
                    dv.shift(-1-d);
                    myFromIndex = dv.getWhen().getFrom();
                }
            }
        }
        return newDv;
    }

    public void insertVisit(V visit, List<V> displayedVisits, boolean shiftVisits) {
        int i = 0;
        // An empty list takes the visit at index 0 with no shifts.
        if (!displayedVisits.isEmpty()) {
            i = performShifts(displayedVisits, visit, shiftVisits);
        }
        displayedVisits.add(i, visit);
    }

    public int performShifts(List<V> displayedVisits, V visit, boolean shiftVisits) {
        int from = visit.getWhen().getFrom();
        int to = visit.getWhen().getTo();
        int dBefore = 0;
        int dAfter = 0;
        // The split point is the middle of the new visit: visits starting at or after it go after
        // the new one.
        int insertion = (from + to)/2;
        V before = null;
        ServiceVisit after = null;
        int i = 0;
        for (; i < displayedVisits.size(); i++) {
            V v = displayedVisits.get(i);
            if (v.getWhen().getFrom() >= insertion) {
                after = v.getVisit();
                break;
            }
            before = v;
        }
        // dBefore is the overlap with the previous visit including travel and is never positive;
        // dAfter is the same for the next visit and is never negative. Example: a new visit from
        // 600 to 660 with the previous visit ending at 620 and 10 of travel gives min(0,
        // 600-620-10) = -30. A side with no neighbour borrows the other side's value, and dAfter
        // is still 0 when dBefore is set.
        if (shiftVisits) {
            // set dBefore to transport to before and update it for each shifted visit
            dBefore = before != null
                    ? Math.min(0, from - before.getWhen().getTo() - getTransportTime(before.getVisit(), visit.getVisit()))
                    : dAfter;
            // set dAfter to transport to or from after and update it for each shifted visit
            dAfter = after != null
                    ? Math.max(0, to - after.when().getFrom() + getTransportTime(visit.getVisit(), after))
                    : dBefore;
            V earliest = null;
            // Walking back from the visit before the split, each visit is shifted, then the free
            // time before it is added, so a gap absorbs the rest of the shift; once dBefore
            // reaches 0, earlier visits shift by 0.
            for (int j = i - 1; j > 0; j--) {
                V shifting = displayedVisits.get(j);
                shifting.shift(dBefore);
                earliest = shifting;
                dBefore += getFreeTime(displayedVisits.get(j-1), earliest);
                dBefore = Math.min(0, dBefore);
            }
            displayedVisits.get(0).shift(dBefore); // shift the first one, whether it moves earlier or not
            V latest = null;
            // Mirror of the backward pass: the free time after each shifted visit reduces dAfter,
            // which is kept at 0 or above.
            for (int j = i; j < displayedVisits.size() - 1; j++) {
                V shifting = displayedVisits.get(j);
                shifting.shift(dAfter);
                latest = shifting;
                dAfter -= getFreeTime(latest, displayedVisits.get(j+1));
                dAfter = Math.max(0, dAfter);
            }
            displayedVisits.get(displayedVisits.size() - 1).shift(dAfter); // shift the last one, whether it moves later or not
        }
        // The split index, which insertVisit uses as the insertion position.
        return i;
    }

    private int getTransportTime(ServiceVisit from, ServiceVisit to) {
        var t = transportUtil.getTransportTime(from, to);
        // With no positive travel time, no parking time is added either.
        return t > 0 ? t + (int)transportUtil.getParkingTimeBefore(to).toMinutes() : 0;
    }

    private int getFreeTime(MovedVisit from, MovedVisit to) {
        // Measured from the source visit's stored start plus its displayed duration to the
        // target's stored start, minus travel, and never below 0. Example: a start of 480 and a
        // duration of 60, with the next visit starting at 570 and 20 of travel, gives 10.
        var time = to.getVisit().when().getFrom() - (from.getVisit().when().getFrom() + from.getWhen().getDuration());
        var trans = getTransportTime(from.getVisit(), to.getVisit());
        return Math.max(0, time - trans);
    }

}
