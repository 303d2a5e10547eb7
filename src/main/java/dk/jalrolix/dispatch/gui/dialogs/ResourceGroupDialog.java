/*
 * Edits or creates a resource group through the inherited property dialog. The constructor builds
 * the input fields and then shows the dialog. saveAction and createAction write the collected
 * properties to the resource group service. The parent field hides candidates that
 * ResourceGroupUtil.isParent flags for the group being edited, and the visit-profile-goal field
 * starts from the inherited resource id.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeVisitProfileGoal;
import dk.jalrolix.dispatch.gui.combobox.ResourceGroupComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import javax.swing.JComponent;

/**
 * Dialog for editing and creating {@link ResourceGroup}s.
 *
 */
public class ResourceGroupDialog extends ResourceDialog<ResourceGroup> {

	public ResourceGroupDialog(JComponent owner, ServiceManager serviceManager) {
		this(owner, serviceManager, null);
	}
	
	/**
	 * The inherited constructor must run first, since setupGui reads serviceManager,
	 * resourceGroupCombo, resource and resourceId from it; the dialog is shown only after every
	 * field exists.
	 */
	public ResourceGroupDialog(JComponent owner, ServiceManager serviceManager, ResourceGroup group) {
		super(owner, ResourceGroup.class, GuiConstants.resourceGroup(), serviceManager, group);
		
		setupGui();
		setVisible(true);
	}
	
	protected void setupGui() {
		addAttributeInputField("resourcegroup", resourceGroupCombo);
		setPropertyHandler("parent", new ResourceGroupComboBox(serviceManager, false) {
			@Override
			protected boolean acceptResource(ResourceGroup r) {
				// When no group is being edited (resource is null), only the base filter applies;
				// otherwise a candidate is also rejected when ResourceGroupUtil.isParent returns
				// true for the edited group and that candidate.
				return super.acceptResource(r) && (resource==null || !ResourceGroupUtil.isParent(serviceManager.getResourceGroupService(), resource, r));
			}
		});
		
		AttributeVisitProfileGoal m = new AttributeVisitProfileGoal(serviceManager.getPropertyService(), serviceManager.getResourceGroupService());
		m.setSelectedResourceGroup(resourceId);
		
		setPropertyHandler(
				/* key */ 		"visitProfileGoal",
				m);
		
		// Handlers are registered before addPropertyFields so that it can use them for their keys.
		addPropertyFields();
		
		extraInputPanel.setVisible(false);
	}

	@Override
	protected boolean saveAction() {
		// The loaded group's version goes into the modifier, while the rebuilt group itself
		// carries the null version.
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		serviceManager.getResourceGroupService().setResource(new ResourceGroup(resource.getId(), getProperties(), Version.getNullVersion()), versionModifier);
		return true;
	}
	
	@Override
	protected boolean createAction() {
		// The modifier has no base version here, and the id comes from the inherited resourceId
		// rather than from resource.getId().
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		serviceManager.getResourceGroupService().setResource(new ResourceGroup(resourceId, getProperties(), Version.getNullVersion()), versionModifier);
		return true;
	}
}
