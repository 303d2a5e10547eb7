/*
 * Declares how visit dialogs are opened, either for a new visit at a date and group (optionally
 * with a visit type) or for an existing visit, each tagged with an origin, and how a visit's
 * report panel is obtained.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.WhenDate;

import javax.swing.JComponent;
import javax.swing.JPanel;

public interface VisitDialogFactoryInterface {

	public abstract void showVisitDialog(JComponent owner, ServiceManager serviceManager, WhenDate when, String groupId, ServiceVisit.Origin origin);

	public abstract void showVisitDialog(JComponent owner, ServiceManager serviceManager, ServiceVisit v, ServiceVisit.Origin origin);

	public abstract JPanel getVisitReportPanel(ServiceVisit v);

	public abstract void showVisitDialog(JComponent owner, ServiceManager serviceManager, WhenDate when, String groupId, String newVisitType, ServiceVisit.Origin origin);

}
