/*
 * Requests planning suggestions for one agreement. It has the toolbar helper fill the sets of day
 * routes to plan from and on, then sends a planvisit request for the operation id given at
 * construction, with the agreement's id and the login groups. Finally it focuses the GUI on the
 * resulting command. It is offered only in calendar work mode with the decisionSupport feature on,
 * whatever the agreement's status.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.tabs.PlanningSuggestionTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

public class ServiceAgreementPlanInCalendar extends
        AbstractAction<ServiceAgreement> {

    public static final String ID = "serviceAgreementPlanInCalendar";
    /**
     * Operation id fixed at construction and sent with every planning request from this action.
     */
    private String operationId;

    public ServiceAgreementPlanInCalendar(ServiceManager sm,
            String operationId) {
        super(ID, sm);
        this.operationId = operationId;
    }

    @Override
    public void performAction(ServiceAgreement sa, JComponent component,
            LocalDate date) {
        Set<DayRouteHeaderId> dayRouteIdsToPlanFrom = new HashSet<>();
        Set<DayRouteHeaderId> dayRouteIdsToPlanOn = new HashSet<>();
        // The helper fills the two empty sets in place; the request below reads them afterwards,
        // so this call must come first.
        PlanningSuggestionTableToolbar.setDayRoutesForPlanning(sm,
                dayRouteIdsToPlanFrom, dayRouteIdsToPlanOn);
        // Only this agreement's id is requested, and the version modifier is the current one
        // rather than one derived from the agreement's version.
        Command command = PlanningDayRouteCommand.requestPlanningSuggestions(
                sm.getCommandService(), operationId,
                PlanningOperationMethod.planvisit, dayRouteIdsToPlanFrom,
                dayRouteIdsToPlanOn, Set.of(sa.getId()),
                sm.getVersionModifier(),
                sm.getResourceGroupController().getLoginGroups());
        // The command returned by the request is what the GUI is focused on.
        sm.focusOn(command);
    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        // Neither the agreement nor the day affects eligibility; only the work mode and the
        // feature flag count.
        return sm.getWorkMode() == WorkMode.Calendar
                && sm.isFeatureEnabled("decisionSupport");
    }
}
