/*
 * Specializes DayRouteDialog only through getEditorTabs, which names three tab ids in the order
 * given; construction is handed unchanged to the base dialog.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

/**
 * Dialog for editing the day route of a service center route, see {@link CenterRouteDialog}.
 */
@SuppressWarnings("serial")
public class DayRouteCenterDialog extends DayRouteDialog {

	@Override
	protected List<String> getEditorTabs() {
		// These are the tab ids shown for a service center route.
		return Arrays.asList("editorCenter", "editorCenterSchedule", "editorCenterBookable");
	}

	/**
	 * Takes the same arguments as the base dialog and adds no state of its own.
	 */
	public DayRouteCenterDialog(JComponent owner, DayRouteHeader dayroute, ServiceManager serviceManager) {
		super(owner, dayroute, serviceManager);
	}
}
