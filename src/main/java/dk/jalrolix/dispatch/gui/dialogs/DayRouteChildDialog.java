/*
 * Specializes DayRouteDialog only through getEditorTabs, returning a single tab id; construction
 * is handed unchanged to the base dialog, so this dialog keeps no state of its own.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

/**
 * Dialog for editing the day route of a child route of a dispatch center, see
 * {@link RouteChildDialog}.
 */
@SuppressWarnings("serial")
public class DayRouteChildDialog extends DayRouteDialog {

	/**
	 * Child routes show only the "editorChildSchedule" tab instead of the base "editor" tab.
	 */
	@Override
	protected List<String> getEditorTabs() {
		// Arrays.asList gives a fixed-size list, so the one tab id cannot be added to or removed
		// from the returned list.
		return Arrays.asList("editorChildSchedule");
	}

	public DayRouteChildDialog(JComponent owner, DayRouteHeader dayroute, ServiceManager serviceManager) {
		super(owner, dayroute, serviceManager);
	}
}
