package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.List;

import javax.swing.JComponent;

/**
 * An abstract action that sets a single property on a visit, either in the
 * route calendar or in the rota depending on the visit's current owner.
 */
public abstract class SetVisitPropertyAbstractAction extends
	AbstractAction<ServiceVisit> {

	private String key;

	public SetVisitPropertyAbstractAction(String id, ServiceManager sm,
		String key) {
		super(id, sm);
		this.key = key;
	}

	/**
	 * Get the value to store under the property key of the visit.
	 */
	protected abstract String getValue(ServiceVisit v);

	@Override
	public void performAction(ServiceVisit visit, JComponent component,
		LocalDate day) {
		String value = getValue(visit);
		// The property goes to whichever store currently owns the visit: calendar visits by their
		// own id, rota visits by their origin id. A visit with any other owner is left unchanged.
		if (visit.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
			sm.getRouteCalendar().setResourceProperty(visit.getId(), key,
				value, getVersionModifier(visit));
		} else if (visit.getCurrentOwner() == ServiceVisit.Origin.Rota) {
			sm.getRota().setResourceProperty(visit.getOriginId(), key, value,
				getVersionModifier(visit));
		}
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		// Deleted visits never qualify. Users with the team profile may not change visits that the
		// rota still owns.
		return !v.isDeleted()
			&& (!sm.hasUserProfile(List.of("team")) || v.getCurrentOwner() != ServiceVisit.Origin.Rota);
	}
}
