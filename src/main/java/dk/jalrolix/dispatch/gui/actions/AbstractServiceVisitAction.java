/*
 * Base for actions on calendar-owned service visits. A visit is eligible when it is not deleted,
 * is owned by Calendar and is not a slave visit according to SlaveVisitRule. It must also either
 * not be completed or have the allow-update-of-completed-visits setting enabled.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

public abstract class AbstractServiceVisitAction extends AbstractAction<ServiceVisit> {

    /**
     * Obtained once at construction from the property service and queried on each eligibility
     * check through isStateChangeAllowed.
     */
    protected FeatureConfigurationMonitor allowUpdateOfCompletedVisits;


    public AbstractServiceVisitAction(String id, ServiceManager sm) {
        super(id, sm);
        allowUpdateOfCompletedVisits = VisitLifeCycleState.getAllowUpdateOfCompletedVisitsMonitor(sm.getPropertyService());
    }

    public boolean isEligible(ServiceVisit v, LocalDate day) {
        return !v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Calendar
                && !SlaveVisitRule.isSlaveVisit(v) && isStateChangeAllowed(v);
    }

    protected boolean isStateChangeAllowed(ServiceVisit v) {
        return allowUpdateOfCompletedVisits.isEnabled() || !VisitLifeCycleState.isCompleted(v);
    }
}
