/*
 * Deletes the rota entry a visit came from, offered only for visits of the customer currently in
 * context. The family check is a hook that the parent variant overrides to swap which visits
 * qualify.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;

import java.time.LocalDate;
import java.util.Objects;

import javax.swing.JComponent;

public class RemoveFromRotaAction extends AbstractRotaVisitAction {

	public static final String ID = "removeFromRotaAction";
	
	public RemoveFromRotaAction(ServiceManager sm) {
		this(ID, sm);
	}
	
	/**
	 * Lets subclasses register under their own action id.
	 */
	public RemoveFromRotaAction(String id, ServiceManager sm) {
		super(id, sm);
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		// The delete uses the origin id, meaning the rota entry the visit was made from, not the
		// visit's own id.
		sm.getRota().deleteResource(v.getOriginId(), getVersionModifier(v));
	}
	
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		if(super.isEligible(v, day)) {
			// A possible parent, if we're in context of its customer
			String c = sm.getCurrentContext(Customer.class);
			// Objects.equals treats a missing context and a missing customer id as equal, and a
			// missing context never matches a set id.
			return Objects.equals(c, v.getCustomerId()) && correctFamilyMember(v);
		}
		return false;
	}

	/**
	 * The base rule accepts non-parent visits only.
	 */
	protected boolean correctFamilyMember(ServiceVisit v) {
		return !RotaVisitFamilyUtil.isParent(v);
	}
}
