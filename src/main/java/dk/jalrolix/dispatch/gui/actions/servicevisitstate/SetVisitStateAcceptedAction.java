/*
 * Action that moves a visit to Accepted, offered only while the visit is still New.
 */
package dk.jalrolix.dispatch.gui.actions.servicevisitstate;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class SetVisitStateAcceptedAction extends SetVisitStateAbstractAction {

    public static final String ID="acceptVisit";

    public SetVisitStateAcceptedAction(ServiceManager sm) {
        super(ID, sm, VisitLifeCycleState.Accepted);
    }

    /**
     * Transition guard: only a New visit may be accepted, and every other state returns false.
     */
    @Override
    protected boolean isStateChangeAllowed(ServiceVisit v) {
        return VisitLifeCycleState.isNew(v);
    }
}
