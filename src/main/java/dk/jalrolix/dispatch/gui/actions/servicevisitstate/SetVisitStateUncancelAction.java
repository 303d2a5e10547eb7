/*
 * Action that lifts a cancellation from a cancelled, non-deleted, non-suspended visit. It sets the
 * state back to Accepted and clears both the cancellation id and the delivered state in one route
 * calendar write.
 */
package dk.jalrolix.dispatch.gui.actions.servicevisitstate;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public class SetVisitStateUncancelAction extends AbstractAction<ServiceVisit> {

    public static final String ID="uncancelVisit";

    public SetVisitStateUncancelAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(ServiceVisit resource, JComponent component, LocalDate day) {
        Map<String, String> prop = new TreeMap<>();
        VisitLifeCycleState.setState(prop, VisitLifeCycleState.Accepted);
        CancellationUtil.setCancellationId(prop, null);
        // Cleared the same way as the cancellation id, by mapping the key to null, which TreeMap
        // allows for values.
        prop.put("deliveredState", null);
        sm.getRouteCalendar().addResourceProperties(resource.getId(), prop, getVersionModifier(resource));
    }

    /**
     * This class extends the plain action base, so all of its eligibility lives here. A deleted
     * visit or a suspended cancellation is never offered the action.
     */
    @Override
    public boolean isEligible(ServiceVisit v, LocalDate day) {
        return !v.isDeleted()
                && VisitLifeCycleState.isCancelled(v)
                && !VisitCancelledState.isSuspended(v);
    }
}
