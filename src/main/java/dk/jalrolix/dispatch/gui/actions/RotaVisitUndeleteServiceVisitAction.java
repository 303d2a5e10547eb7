package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.TreeMap;

import javax.swing.JComponent;

public class RotaVisitUndeleteServiceVisitAction extends AbstractAction<ServiceVisit> {

	public static final String ID = "rotaVisitUndeleteServiceVisit";
	
	public RotaVisitUndeleteServiceVisitAction(ServiceManager sm) {
		super(ID, sm);
	}

	/**
	 * Recreates the visit from its stored, deleted version. It keeps the shown visit's time on the
	 * chosen day.
	 */
	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		// Fetch visit 
		ServiceVisit visit = sm.getRouteCalendar().getResource(v.getId(), TentativeFilter.include);
		// Create new ServiceVisit on same day
		ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visit,
				v.getRouteId(), new WhenDate(day, v.when()), new TreeMap<>());
		// Versions against the stored deleted visit.
		sm.getRouteCalendar().setResource(updated, getVersionModifier(visit));
	}

	/**
	 * Qualifies only when the shown visit is live and rota-owned while the stored version is a
	 * deleted calendar-owned one.
	 */
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		// Must not be deleted and be controlled by rota
		if (!v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Rota) {
			// Fetch visit 
			ServiceVisit visit = sm.getRouteCalendar().getResource(v.getId(), TentativeFilter.include);
			// Must exist and must be deleted and be controlled by calendar
			return (visit != null && visit.isDeleted() && visit.getCurrentOwner() == ServiceVisit.Origin.Calendar); 
		}
		return false;
	}
}
