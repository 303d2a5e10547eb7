/*
 * Performs the same rota removal as its superclass, but for rota parent visits instead of
 * non-parents. Master or slave visits are excluded.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;

import java.time.LocalDate;

public class RemoveFromRotaParentAction extends RemoveFromRotaAction {

	public static final String ID = "removeFromRotaParentAction";
	
	public RemoveFromRotaParentAction(ServiceManager sm) {
		super(ID, sm);
	}
	
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		// super.isEligible already calls the overridden correctFamilyMember, so only parents reach
		// the master/slave check.
		return super.isEligible(v, day) && !SlaveVisitRule.isMasterOrSlaveVisit(v);
	}
	
	@Override
	protected boolean correctFamilyMember(ServiceVisit v) {
		return RotaVisitFamilyUtil.isParent(v);
	}
}
