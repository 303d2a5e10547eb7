/*
 * Copies a visit into the calendar on the chosen day. It builds a Calendar-origin ServiceVisit
 * with the same id from the given visit and its route, using a WhenDate that combines the chosen
 * day with the visit's own when() and an empty TreeMap, and stores it in the route calendar.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.WhenDate;

import java.time.LocalDate;
import java.util.TreeMap;

import javax.swing.JComponent;

public class RotaVisitCopyToCalendarAction extends AbstractRotaVisitToCalendarAction {

	public static final String ID = "copyRotaVisitToCalendar";
	
	public RotaVisitCopyToCalendarAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		// Create new ServiceVisit
		ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, v.getId(), v,
				v.getRouteId(), new WhenDate(day, v.when()), new TreeMap<>());
		// The version modifier comes from the passed-in visit v, since no stored calendar version
		// is fetched first.
		sm.getRouteCalendar().setResource(updated, getVersionModifier(v));
	}

}
