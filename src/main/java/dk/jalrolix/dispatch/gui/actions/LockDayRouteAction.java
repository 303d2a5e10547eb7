/*
 * Locks a day route to the calendar by starting the lock-to-calendar command on the day route
 * service. The action is offered only for routes that are not yet locked and have an assigned
 * employee.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderCommandUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceService;

import java.time.LocalDate;

import javax.swing.JComponent;

/**
 * An action for locking a DayRoute to the Calendar by initiating the lock to calendar command
 *
 */
public class LockDayRouteAction extends AbstractAction<DayRouteHeader> {

	public static final String ID = "lockDayRoute";

	public LockDayRouteAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(DayRouteHeader dayRoute, JComponent component, LocalDate day) {
		// The day route service is cast to the raw ResourceService that initiateCommand takes, and
		// the version modifier comes from the header's version.
		DayRouteHeaderCommandUtil.getLockToCalendarCommandUtil().initiateCommand((ResourceService) sm.getDayRouteService(), dayRoute.getId(),
				sm.getVersionModifier(dayRoute.getVersion()));
	}

	@Override
	public boolean isEligible(DayRouteHeader dayRoute, LocalDate day) {
		// Once a route is locked, or while it has no assigned employee, the action is not offered.
		return !dayRoute.isLockToCalendar() && dayRoute.getAssignedEmployee() != null;
	}
}
