/*
 * Base for actions on non-deleted, rota-owned visits whose calendar copy has not yet been deleted
 * or taken over by the calendar.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;

public abstract class AbstractRotaVisitToCalendarAction extends AbstractAction<ServiceVisit> {


    public AbstractRotaVisitToCalendarAction(String id, ServiceManager sm) {
        super(id, sm);
    }

    public boolean isEligible(ServiceVisit v, LocalDate day) {
        if (!v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Rota) {
            // Looks up the route calendar's copy by the same id, tentative entries included; no
            // copy leaves the visit eligible, while a deleted or Calendar-owned copy blocks it.
            ServiceVisit visit = sm.getRouteCalendar().getResource(v.getId(), TentativeFilter.include);
            if (visit != null && (visit.isDeleted() || visit.getCurrentOwner() == ServiceVisit.Origin.Calendar)) {
                return false;
            }
            return true;
        }
        return false;
    }

}
