/*
 * Detaches a child visit from its family by marking it an orphan with no parent, and applies this
 * to whichever store currently owns the visit.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public class VisitLeaveFamilyAction extends AbstractServiceVisitAction {

	public static final String ID = "leaveFamily";

	public VisitLeaveFamilyAction(ServiceManager sm) {
		super(ID,sm);
	}

	@Override
	public void performAction(ServiceVisit visit, JComponent component, LocalDate day) {
		Map<String, String> prop = new TreeMap<>();
		ServiceVisitFamilyUtil.setType(prop, ResourceFamilyMemberType.Orphan);
		// Both properties go into one map so they are written together in a single
		// addResourceProperties call.
		ServiceVisitFamilyUtil.setParent(prop, null);
		// Calendar-owned visits are keyed by visit id and rota-owned ones by origin id; any other
		// owner leaves the visit unchanged.
		if(visit.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
			sm.getRouteCalendar().addResourceProperties(visit.getId(), prop, 
					getVersionModifier(visit));
		} else if(visit.getCurrentOwner() == ServiceVisit.Origin.Rota) {
			sm.getRota().addResourceProperties(visit.getOriginId(), prop, 
					getVersionModifier(visit));
		}
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return super.isEligible(v, day) && ServiceVisitFamilyUtil.isChild(v);
		
	}
}
