/*
 * Base for actions that cancel a service visit with a given cancellation type. Performing the
 * action writes the Cancelled state and the type's cancellation id into the visit's properties in
 * a single route calendar call.
 */
package dk.jalrolix.dispatch.gui.actions.servicevisitstate;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.gui.actions.AbstractServiceVisitAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public abstract class SetVisitStateCancelledAbstractAction extends AbstractServiceVisitAction {

    /**
     * Cancellation type recorded on the visit; it may be null here.
     */
    protected Cancellation type;

    public SetVisitStateCancelledAbstractAction(String id, ServiceManager sm, Cancellation type) {
        super(id, sm);
        this.type=type;
    }

    @Override
    public void performAction(ServiceVisit resource, JComponent component, LocalDate day) {
        Map<String, String> prop = new TreeMap<>();
        VisitLifeCycleState.setState(prop, VisitLifeCycleState.Cancelled);
        // A null type gives a null cancellation id rather than an exception.
        CancellationUtil.setCancellationId(prop, type != null ? type.getId() : null);
        sm.getRouteCalendar().addResourceProperties(resource.getId(), prop, getVersionModifier(resource));
    }
}
