/*
 * Supplies the employee dialog with a text describing an employee's access, combining their last
 * activity from the user authentication service with their device registrations from the
 * notification service. Setting the smartboard service installs a lambda on EmployeeDialog, and
 * that lambda builds the text on demand. The notification service must be set before the dialog
 * asks for a description.
 */
package dk.jalrolix.dispatch.privat.gui;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.dialogs.EmployeeDialog;
import dk.jalrolix.dispatch.notification.ClientRegistration;
import dk.jalrolix.dispatch.notification.NotificationService;
import dk.jalrolix.dispatch.smartboard.SmartboardService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.util.Date;
import java.util.List;

/**
 * Installs the access description shown in the employee dialog: last activity
 * and device registrations of the employee.
 */
public class PrivateGuiFactory implements SmartboardService.SmartboardUser {

	private NotificationService notificationService;
	
	public void setNotificationService(final NotificationService notificationService) {
		this.notificationService = notificationService;
	}
	
	@Override
	public void setSmartboardService(final SmartboardService service) {
		// The lambda reads the notificationService field each time it runs rather than a copy, so
		// a later setter call changes which service is asked.
		EmployeeDialog.setAccessDescription(
				(e) -> getAccess(e, service.getServiceManager().getUserAuthenticationService(), 
						notificationService));
	}
	
	private String getAccess(final Employee employee, final UserAuthenticationService userAuthenticationService,
			final NotificationService notificationService) {
		// A null employee yields the empty string, and so does an employee with no known activity
		// and no registrations.
		String access = "";
		if (employee != null) {
			final User u = userAuthenticationService.getUserFromExternalSystemId(employee.getId());
			if (u != null && u.getLastActivity() != null) {
				// The last-activity value goes to the Date constructor as epoch milliseconds, and
				// the null check means it is a boxed value that may be absent.
				access = DateFormatter.formatDateHour(new Date(u.getLastActivity()));
			}
			String devices = "";
			final List<ClientRegistration> l = notificationService.getClientRegistrations(employee.getId());
			if (l != null) {
				for (final ClientRegistration c : l) {
					// Registrations are joined with ", " only after the first, e.g. two entries
					// give "<type1> <time1>, <type2> <time2>".
					devices += (devices.length() > 0 ? ", " : "") + c.getDeviceType() + " " + 
							DateFormatter.formatDateHour(c.getRegistrationTimestamp());
				}
			}
			if (devices.length() > 0) {
				// The suffix is appended even when no last activity was found, so the text then
				// starts with a space.
				access += " [Device registrations: " + devices + "]";
			}
		}
		return access;
	}

}
