package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.WhenDate;

import java.time.LocalDate;
import java.util.TreeMap;

import javax.swing.JComponent;

/**
 * An action for removing a rota visit from the view. The visit is copied with
 * Calendar as its owner Origin, which changes it to being a Calendar visit (effectively
 * hiding it in the Rota view). The visit is copied with the start date updated to
 * signal another version; otherwise the ServiceVisit would be unchanged and the
 * subscribers would get no message that the visit is removed from the Rota.
 * The resulting Calendar visit is then deleted.
 *
 */
public class CopyRotaVisitToCalendarRemoveAction extends AbstractRotaVisitToCalendarAction {

	public static final String ID = "removeRotaVisitFromCalendar";
	
	public CopyRotaVisitToCalendarRemoveAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		// The copy keeps the visit id but is owned by Calendar and dated to the given day, with no
		// extra properties.
		ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, v.getId(), v, v.getRouteId(), new WhenDate(day, v.when()),
				new TreeMap<>());
		sm.getRouteCalendar().setResource(updated, getVersionModifier(v));
		// The visit is read back so that only a visit now owned by Calendar is deleted. If the
		// copy did not take effect, nothing is deleted.
		ServiceVisit inCalendar = sm.getRouteCalendar().getResource(updated.getId());
		if(inCalendar != null && inCalendar.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
			// Deletes using the version of the stored copy, not the original rota visit.
			sm.getRouteCalendar().deleteResource(inCalendar.getId(), getVersionModifier(inCalendar));
		}
	}
}
