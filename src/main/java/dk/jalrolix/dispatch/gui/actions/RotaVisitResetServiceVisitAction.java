/*
 * Resets a calendar visit that came from the rota back to the rota's timing on the chosen day. It
 * loads the calendar version of the visit, tentative versions included, and the rota visit named
 * by the origin id. It then stores a new Calendar-origin visit built from that calendar version,
 * with the rota visit's when() placed on the chosen day.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.TreeMap;

import javax.swing.JComponent;

public class RotaVisitResetServiceVisitAction extends AbstractServiceVisitAction {

	public static final String ID = "rotaVisitResetServiceVisitAction";

	public RotaVisitResetServiceVisitAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		// Fetch visit 
		ServiceVisit visit = sm.getRouteCalendar().getResource(v.getId(), TentativeFilter.include);
		// And rota visit
		RotaVisit rv = sm.getRota().getResource(v.getOriginId());
		// Create new ServiceVisit
		ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visit,
				v.getRouteId(), new WhenDate(day, rv.when()), new TreeMap<>());
		// The version modifier is taken from the fetched calendar version, not from v, so the
		// write is made against the stored visit.
		sm.getRouteCalendar().setResource(updated, getVersionModifier(visit));
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		// Only Rota-origin visits qualify. For them, the superclass rules are checked against the
		// stored calendar version rather than the passed-in object.
		if (v.getOrigin() == ServiceVisit.Origin.Rota) {
			// Fetch visit and check super
			ServiceVisit visit = sm.getRouteCalendar().getResource(v.getId(), TentativeFilter.include);
			return super.isEligible(visit, day);
		}
		return false;
	}

}
