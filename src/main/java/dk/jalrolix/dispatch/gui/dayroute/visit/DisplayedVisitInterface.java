/*
 * Layout view of a displayed visit: overlap group, group size and indent set during layout, plus
 * its displayed time and its underlying visit.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.TimedResource;

public interface DisplayedVisitInterface<R extends TimedResource> {

    int getOverlapGroup();

    int getGroupSize();

    int getOverlapIndent();

    void setOverlapGroup(int overlapGroup);

    void setGroupSize(int groupSize);

    void setOverlapIndent(int overlapIndent);

    When getWhen();

    R getVisit();


}
