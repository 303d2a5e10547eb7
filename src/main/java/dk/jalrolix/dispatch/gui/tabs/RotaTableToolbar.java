/*
 * Adapts the generic resource table toolbar to rota visits: creation is switched off, a click
 * opens the visit's RotaVisitDialog, and the popup menu gets a history entry.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.rota.RotaVisitDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.awt.event.MouseEvent;

import javax.swing.JMenu;

/**
 * Toolbar for the rota visit tab. Rota visits are created on the planning board in rota mode,
 * here they are edited.
 */
public class RotaTableToolbar extends ResourceTableToolbar<RotaVisit> {

	private static final long serialVersionUID = 1L;

	public RotaTableToolbar(ResourceTable<RotaVisit> table, RotaTableModel model, ServiceManager serviceManager) {
		super(table, model, serviceManager);
		// Disabled only after the base constructor has made the button.
		createbutton.setEnabled(false);
	}

	@Override
	protected void resourceClicked(RotaVisit r, MouseEvent e) {
		new RotaVisitDialog(table, serviceManager, r);
	}

	@Override
	protected JMenu getPopupMenu(RotaVisit resource) {
		// The history entry is appended after the base menu's items and acts on the resource the
		// menu was opened for.
		JMenu popupMenu = super.getPopupMenu(resource);
		ActionUtil.popupAdd(popupMenu, "showRotaVisitHistoryAction", resource, GuiConstants.showHistory());
		return popupMenu;
	}
}
