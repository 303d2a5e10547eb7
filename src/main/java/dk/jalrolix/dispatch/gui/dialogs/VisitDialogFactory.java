/*
 * Picks the visit dialog by origin: Rota opens a RotaVisitDialog, and any other origin opens a
 * ServiceVisitDialog. The dialogs are created with new and not kept, so showing them is left to
 * their constructors. The four-argument new-visit method forwards to the full one with no
 * newVisitType.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.rota.RotaVisitDialog;
import dk.jalrolix.dispatch.gui.servicevisit.ServiceVisitDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.WhenDate;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The standard visit dialogs: a rota visit dialog for visits of the rota, a service visit dialog
 * for visits of the calendar.
 */
public class VisitDialogFactory implements VisitDialogFactoryInterface {

	@Override
	public void showVisitDialog(JComponent owner, ServiceManager serviceManager, WhenDate when, String groupId, ServiceVisit.Origin origin) {
		// A null newVisitType means the customer is picked in the dialog.
		showVisitDialog(owner, serviceManager, when, groupId, null, origin);
	}

	@Override
	public void showVisitDialog(JComponent owner, ServiceManager serviceManager, ServiceVisit v, ServiceVisit.Origin origin) {
		if (origin == ServiceVisit.Origin.Rota) {
			// A visit shown in rota mode stands for the rota visit it was made from.
			RotaVisit rv = serviceManager.getRota().getResource(v.getOriginId());
			// When the rota holds no visit under the origin id, nothing opens and the call returns
			// quietly.
			if (rv != null) {
				new RotaVisitDialog(owner, serviceManager, rv);
			}
		} else {
			new ServiceVisitDialog(owner, serviceManager, v);
		}
	}

	/**
	 * The standard smartboard has no report panel for a visit.
	 */
	@Override
	public JPanel getVisitReportPanel(ServiceVisit v) {
		// Callers receive null, not an empty panel.
		return null;
	}

	/**
	 * The new visit is for the customer newVisitType, when the dialog is opened from a customer's
	 * day panel, else for a customer picked in the dialog.
	 */
	@Override
	public void showVisitDialog(JComponent owner, ServiceManager serviceManager, WhenDate when, String groupId, String newVisitType, ServiceVisit.Origin origin) {
		if (origin == ServiceVisit.Origin.Rota) {
			// when, groupId and newVisitType reach the new dialog the same way in both branches;
			// only the dialog class differs.
			new RotaVisitDialog(owner, serviceManager, when, groupId, newVisitType);
		} else {
			new ServiceVisitDialog(owner, serviceManager, when, groupId, newVisitType);
		}
	}
}
