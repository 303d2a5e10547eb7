/*
 * Route dialog variant for a service center. It shows three center-specific editor tabs and marks
 * the property map it returns as a service center.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public class CenterRouteDialog extends RouteDialog {

	@Override
	protected List<String> getEditorTabs() {
		return Arrays.asList("editorCenter", "editorCenterSchedule", "editorCenterBookable");
	}

	public CenterRouteDialog(ServiceManager serviceManager, JComponent mainPanel) {
		super(serviceManager, mainPanel, GuiConstants.editServiceCenterRoute());
	}

	public CenterRouteDialog(ServiceManager serviceManager, Route route, JComponent mainPanel) {
		super(serviceManager, route, mainPanel, GuiConstants.editServiceCenterRoute());
	}

	@Override
	protected Map<String, String> getProperties() {
		// Copies the parent's properties into a sorted map, then sets serviceCenter to "true",
		// overwriting any value the parent supplied.
		TreeMap<String, String> prop = new TreeMap<String, String>(super.getProperties());
		prop.put("serviceCenter", Boolean.TRUE.toString());
		return prop;
	}

}
