/*
 * Action that takes a Completed visit back to Accepted.
 */
package dk.jalrolix.dispatch.gui.actions.servicevisitstate;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class SetVisitStateUncompletedAction extends SetVisitStateAbstractAction {

    public static final String ID="uncompleteVisit";

    /**
     * The target state is Accepted, not New, so an uncompleted visit goes back to the accepted
     * step.
     */
    public SetVisitStateUncompletedAction(ServiceManager sm) {
        super(ID, sm, VisitLifeCycleState.Accepted);
    }

    @Override
    protected boolean isStateChangeAllowed(ServiceVisit v) {
        return VisitLifeCycleState.isCompleted(v);
    }
}
