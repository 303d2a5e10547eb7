/*
 * Opens a modal dialog for one service agreement, where replacements are picked in a
 * ServiceAgreementReplacementPanel and written back to the service agreement service as property
 * updates. isEligible gates the action on a feature flag, the agreement's family and replacement
 * state, and its start date. performAction builds and shows the dialog, and the dialog's action
 * button runs saveAction before hiding it.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementReplacementUtil;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.DataDialog;
import dk.jalrolix.dispatch.gui.dialogs.ServiceAgreementReplacementPanel;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceUpdate;

import java.awt.Dialog;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

public class ServiceAgreementReplacementDialog extends AbstractAction<ServiceAgreement> {

	public static final String ID = "serviceAgreementRecplacementDialog";
	
	/**
	 * Resolved once from the property service at construction; isEligible asks it for the current
	 * enabled state on every call.
	 */
	private FeatureConfigurationMonitor featureMonitor;
	
	public ServiceAgreementReplacementDialog(ServiceManager sm) {
		super(ID, sm);
		featureMonitor = ServiceAgreementReplacementUtil.getFeatureConfigurationMonitor(sm.getPropertyService());
	}
	
	private class ReplacementDialog extends DataDialog {
		
		final ServiceAgreementReplacementPanel panel;

		public ReplacementDialog(ServiceAgreement sa) {
			super(null, sa.getCustomer().getFullName() + ": " + GuiConstants.serviceAgreementReplacement(), GuiConstants.accepted(), GuiConstants.cancel());
			panel = new ServiceAgreementReplacementPanel(sa.getCustomer(), sm);
			setMiddlePanel(panel);
			// The dialog is hidden only when saveAction reports success, and the saveAction below
			// always returns true.
			actionButton.addActionListener(e -> {
				boolean success = saveAction();
				if (success) {
					setVisible(false);
				}
			});
		}
		
		@Override
		protected boolean saveAction() {
			// Each entry's key is the id of an agreement to update, and its value supplies the id
			// written under PROPERTY_REPLACEMENT_ID. The version modifier comes from the agreement
			// re-read from the service by that key, not from the one held by the panel.
			List<ResourceUpdate<ServiceAgreement>> updates = panel.getNewReplacements().entrySet().stream().map(e -> {
				ServiceAgreement r = sm.getServiceAgreementService().getResource(e.getKey());
				ResourceUpdate<ServiceAgreement> u = ResourceUpdate.getResourcePropertyUpdate(e.getKey(), ServiceAgreementReplacementUtil.PROPERTY_REPLACEMENT_ID, e.getValue().getId(), sm.getVersionModifier(r.getVersion()));
				return u;
			}).collect(Collectors.toList());
			
			// All updates go in one setResources call; with no new replacements nothing is sent.
			if (!updates.isEmpty()) {
				sm.getServiceAgreementService().setResources(updates);
			}
			
			return true;
		}
		
	}

	@Override
	public void performAction(ServiceAgreement sa, JComponent component, LocalDate day) {
		ReplacementDialog dialog = new ReplacementDialog(sa);
		// Modality must be set before setVisible; with APPLICATION_MODAL, setVisible(true) blocks
		// until the dialog is hidden.
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setVisible(true);
	}
	
	@Override
	public boolean isEligible(ServiceAgreement sa, LocalDate day) {
		// Requires the feature to be on, the agreement not to be a family child and not itself a
		// replacement, and a start date of today or later. For example, an agreement starting
		// yesterday qualifies only while Alt is held.
		return featureMonitor.isEnabled() && !ServiceAgreementFamilyUtil.isChild(sa) && !ServiceAgreementReplacementUtil.isReplacement(sa) && (!sa.getStartDate().isBefore(LocalDate.now()) || KeyboardUtil.isAltPressed());
	}

}
