/*
 * Deletes a service visit from the route calendar by its id. The action is offered for non-parent
 * visits that are not cancelled and that pass the base service-visit checks.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class RemoveServiceVisitAction extends AbstractServiceVisitAction {

	public static final String ID = "removeVisit";
	
	public RemoveServiceVisitAction(ServiceManager sm) {
		this(ID, sm);
	}
	
	/**
	 * Lets subclasses register under their own action id while reusing the same delete.
	 */
	public RemoveServiceVisitAction(String id, ServiceManager sm) {
		super(id, sm);
	}

	@Override
	public void performAction(ServiceVisit resource, JComponent component, LocalDate day) {
		sm.getRouteCalendar().deleteResource(resource.getId(), getVersionModifier(resource));
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		// correctFamilyMember is overridable, so subclasses change which visits qualify while
		// keeping the base and cancellation checks.
		return super.isEligible(v, day) && correctFamilyMember(v) && !VisitLifeCycleState.isCancelled(v);
	}

	/**
	 * The default rule accepts non-parent visits only.
	 */
	protected boolean correctFamilyMember(ServiceVisit v) {
		return !ServiceVisitFamilyUtil.isParent(v);
	}
}
