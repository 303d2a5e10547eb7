/*
 * Base for actions that set a service visit to one fixed lifecycle state. Each subclass chooses
 * the target state and supplies its own transition check. Performing the action writes that state
 * into the visit's properties in the route calendar.
 */
package dk.jalrolix.dispatch.gui.actions.servicevisitstate;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.gui.actions.AbstractServiceVisitAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public abstract class SetVisitStateAbstractAction extends AbstractServiceVisitAction {
    
    VisitLifeCycleState state;

    public SetVisitStateAbstractAction(String id, ServiceManager sm, VisitLifeCycleState state) {
        super(id, sm);
        this.state = state;
    }

    @Override
    public void performAction(ServiceVisit resource, JComponent component, LocalDate day) {
        // Only the state entry goes into this map, so the write carries no other visit property.
        Map<String, String> prop = new TreeMap<String, String>();
        VisitLifeCycleState.setState(prop, state);
        sm.getRouteCalendar().addResourceProperties(resource.getId(), prop, getVersionModifier(resource));
    }

}
