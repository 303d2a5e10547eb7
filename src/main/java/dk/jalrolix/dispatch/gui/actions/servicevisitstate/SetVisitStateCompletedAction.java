/*
 * Action that marks a New or Accepted visit as Completed. By default this needs an assigned
 * employee, and a feature setting read through the property service lifts that requirement.
 */
package dk.jalrolix.dispatch.gui.actions.servicevisitstate;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class SetVisitStateCompletedAction extends SetVisitStateAbstractAction {
    public static final String ID = "completeVisit";
    /**
     * Queried through isEnabled on every transition check instead of being read once at
     * construction.
     */
    private FeatureConfigurationMonitor allowCompletedVisitsWithNoEmployee;

    public SetVisitStateCompletedAction(ServiceManager sm) {
        super(ID, sm, VisitLifeCycleState.Completed);
        this.allowCompletedVisitsWithNoEmployee = VisitLifeCycleState.getAllowCompletedVisitsWithNoEmployee(sm.getPropertyService());
    }

    @Override
    protected boolean isStateChangeAllowed(ServiceVisit v) {
        return (VisitLifeCycleState.isAccepted(v) || VisitLifeCycleState.isNew(v)) &&
                (allowCompletedVisitsWithNoEmployee.isEnabled() || DayRouteUtil.isEmployeeAssigned(sm.getDayRouteService(), v));
    }
}
