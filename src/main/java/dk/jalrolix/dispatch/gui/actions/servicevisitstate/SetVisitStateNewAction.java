/*
 * Action that returns an Accepted visit to New.
 */
package dk.jalrolix.dispatch.gui.actions.servicevisitstate;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class SetVisitStateNewAction extends SetVisitStateAbstractAction {

    public static final String ID="visitStateNew";

    public SetVisitStateNewAction(ServiceManager sm) {
        super(ID, sm, VisitLifeCycleState.New);
    }

    /**
     * Only Accepted visits qualify; a Completed or Cancelled visit returns false.
     */
    @Override
    protected boolean isStateChangeAllowed(ServiceVisit v) {
        return VisitLifeCycleState.isAccepted(v);
    }
}
