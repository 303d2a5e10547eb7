/*
 * Edits or creates a route group whose fields are all properties, including a forced name field.
 * saveAction rebuilds the group with RouteGroupFactory under the loaded id and a modifier from its
 * version. createAction uses a fresh random UUID and a modifier with no base version.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupFactory;
import dk.jalrolix.dispatch.routegroup.attributes.RouteGroupName;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

public class RouteGroupDialog extends ResourceDialog<RouteGroup> {
	
	public RouteGroupDialog(JComponent owner, ServiceManager serviceManager,
			String title) {
		this(owner, serviceManager, null, title);
	}

	public RouteGroupDialog(JComponent owner, ServiceManager serviceManager, RouteGroup r,
			String title) {

		super(owner, RouteGroup.class, title, serviceManager, r);

		setupGui();
		setVisible(true);
	}

	protected void setupGui() {
		addAttributeInputField("resourcegroup", resourceGroupCombo);
		// The name attribute is no property attribute; its field edits the property "name".
		addPropertyFieldForced(RouteGroupName.DEFAULT_ID, "name", factory.getNameAttributePattern());
		// The forced name field is added before the other property fields.
		addPropertyFields();
	}

	@Override
	protected boolean saveAction() {
		Map<String, String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		// The rebuilt group carries the null version; the loaded version travels only in the
		// modifier.
		serviceManager.getRouteGroupService().setResource(
				RouteGroupFactory.createRouteGroup(resource.getId(), prop, Version.getNullVersion()), versionModifier);
		return true;
	}

	@Override
	protected boolean createAction() {
		Map<String, String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		serviceManager.getRouteGroupService().setResource(
				RouteGroupFactory.createRouteGroup(UUID.randomUUID().toString(), prop, Version.getNullVersion()), versionModifier);
		return true;
	}
	
}
