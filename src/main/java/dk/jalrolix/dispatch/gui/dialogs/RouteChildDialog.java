/*
 * Reuses the whole route dialog for child dispatch center service routes and changes only the
 * title and the editor tab list, which becomes "editorChildSchedule" instead of "editor".
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

/**
 * Dialog for editing {@link Route}s (i.e. route's properties) for child dispatch center service.
 *
 */
public class RouteChildDialog extends RouteDialog {

	@Override
	protected List<String> getEditorTabs() {
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove tabs from it.
		return Arrays.asList("editorChildSchedule");
	}

	public RouteChildDialog(ServiceManager serviceManager, JComponent mainPanel) {
		super(serviceManager, mainPanel, GuiConstants.editServiceCenterRoute());
	}

	public RouteChildDialog(ServiceManager serviceManager, Route route, JComponent mainPanel) {
		super(serviceManager, route, mainPanel, GuiConstants.editServiceCenterRoute());
	}
}
