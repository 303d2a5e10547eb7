/*
 * Wraps a MovedVisit with three layout numbers: overlap group, group size and indent. Other code
 * fills them in through the setters after construction and reads them back through
 * DisplayedVisitInterface. All three start at 0.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.time.WhenDate;

// A displayed visit is a visit that has been checked for overlap and indentation
public class DisplayedVisit extends MovedVisit implements DisplayedVisitInterface<ServiceVisit> {
    private int overlapGroup;
    private int groupSize;
    private int overlapIndent;

    public DisplayedVisit(MovedVisit visit) {
        super(visit);
    }

    public DisplayedVisit(ServiceVisit visit, WhenDate when) {
        super(visit, when);
    }

    /**
     * Uses the visit's own when() as the displayed time, so the displayed time starts equal to the
     * stored one.
     */
    public DisplayedVisit(ServiceVisit visit) {
        super(visit, visit.when());
    }

    @Override
    public int getOverlapGroup() {
        return overlapGroup;
    }

    @Override
    public int getGroupSize() {
        return groupSize;
    }

    @Override
    public int getOverlapIndent() {
        return overlapIndent;
    }

    @Override
    public void setOverlapGroup(int overlapGroup) {
        this.overlapGroup = overlapGroup;
    }

    @Override
    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    @Override
    public void setOverlapIndent(int overlapIndent) {
        this.overlapIndent = overlapIndent;
    }

}
