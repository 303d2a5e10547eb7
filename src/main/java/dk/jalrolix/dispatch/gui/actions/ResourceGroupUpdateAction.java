/*
 * Lets the user pick a resource group in a confirm dialog and writes the choice to the "rgroup"
 * property of one resource, or of each eligible resource in a selection. The dialog is shown once.
 * After OK, the value is written through the resource service for each resource's class, with a
 * version modifier taken from that resource.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.gui.attributes.AttributeResourceGroup;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ResourceGroupUpdateAction extends AbstractAction<AbstractResource> {

	public static final String ID = "resourceGroupUpdate";
	
	public ResourceGroupUpdateAction(ServiceManager sm) {
		super(ID, sm);
		setMultiResourceActionAllowed(true);
	}

	@Override
	public void performAction(AbstractResource r, JComponent component, LocalDate day) {
		AttributeResourceGroup resourceGroupCombo = new AttributeResourceGroup(component, sm, "Employee");
		// Pre-selects the resource's current group, so confirming without a change writes the same
		// value back.
		resourceGroupCombo.setValue(r.getProperty("rgroup"));
		int respons = JOptionPane.showConfirmDialog(null, resourceGroupCombo, GuiConstants.resourceGroup(),
				JOptionPane.OK_CANCEL_OPTION);
		// With OK_CANCEL_OPTION the OK button returns OK_OPTION, which has the same value 0 as
		// YES_OPTION. Cancel or closing the dialog skips the write.
		if (respons == JOptionPane.YES_OPTION) {
			VersionModifier versionModifier = getVersionModifier(r);
			ServiceManager.getResourceService(r.getClass(), sm).setResourceProperty(r.getId(), "rgroup",
					resourceGroupCombo.getValue(), versionModifier);
		}
	}

	@Override
	public void performAction(List<AbstractResource> list, JComponent component, LocalDate day) {
		// Unlike the single case, no current group is set on the combo, because one dialog serves
		// the whole selection.
		AttributeResourceGroup resourceGroupCombo = new AttributeResourceGroup(component, sm, "Employee");
		int respons = JOptionPane.showConfirmDialog(null, resourceGroupCombo, GuiConstants.resourceGroup(),
				JOptionPane.OK_CANCEL_OPTION);
		if (respons == JOptionPane.YES_OPTION) {
			// Ineligible resources are skipped silently, and every eligible one receives the same
			// group value.
			list.stream().filter(r -> isEligible(r, day)).forEach(r -> {
				VersionModifier versionModifier = getVersionModifier(r);
				ServiceManager.getResourceService(r.getClass(), sm).setResourceProperty(r.getId(), "rgroup",
						resourceGroupCombo.getValue(), versionModifier);
			});
		}
	}

	/**
	 * A resource qualifies only when a service exists for its class, it is not external, and the
	 * user has "config". The service lookup comes first in the && chain.
	 */
	@Override
	public boolean isEligible(AbstractResource r, LocalDate day) {
		// Must be non-external and have a resource service
		return ServiceManager.getResourceService(r.getClass(), sm) != null && !ExternalResource.isExternal(r)
				// Must have config as profile
				&& sm.hasUserProfile(Arrays.asList(new String[] { "config" }));
	}

}
