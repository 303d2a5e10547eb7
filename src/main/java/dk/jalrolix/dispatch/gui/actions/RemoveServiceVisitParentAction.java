/*
 * Removes service visits like its superclass, but with the family rule inverted to require a
 * parent visit. Master or slave visits are excluded.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

public class RemoveServiceVisitParentAction extends RemoveServiceVisitAction {

	public static final String ID = "removeVisitParent";
	
	public RemoveServiceVisitParentAction(ServiceManager sm) {
		super(ID, sm);
	}
	
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		// Through super, the visit must be a parent, not cancelled and pass the base checks, and
		// it must also not be a master or slave visit.
		return super.isEligible(v, day) && !SlaveVisitRule.isMasterOrSlaveVisit(v);
	}
	
	@Override
	protected boolean correctFamilyMember(ServiceVisit v) {
		return ServiceVisitFamilyUtil.isParent(v);
	}
}
