/*
 * Toolbar for the resource group table. Creating and clicking open a ResourceGroupDialog, empty or
 * for the clicked group. The row popup menu adds group actions to the base entries.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.ResourceGroupDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroup;

import java.awt.event.MouseEvent;

import javax.swing.JMenu;

public  class ResourceGroupTableToolbar extends ResourceTableToolbar<ResourceGroup> {

	public ResourceGroupTableToolbar(ResourceTable<ResourceGroup> table, ResourceGroupTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
	}
	
	@Override
	protected JMenu getPopupMenu(ResourceGroup sa) {
		// Keeps the base menu entries, then appends three actions by id,
		// "requestDutyRosterUpdate", "wfsURL" and "visitProfileGoal", each bound to the selected
		// group and labelled from GuiConstants.
		JMenu popupMenu = super.getPopupMenu(sa);
		ActionUtil.popupAdd(popupMenu, "requestDutyRosterUpdate", sa, GuiConstants.update()+" "+GuiConstants.dutyRosterDayTab());
		ActionUtil.popupAdd(popupMenu, "wfsURL", sa, GuiConstants.update()+" WFS URL");
		ActionUtil.popupAdd(popupMenu, "visitProfileGoal", sa, GuiConstants.visitProfileGoal());
		return popupMenu;
	}
	

	@Override
	protected void resourceCreated() {
		new ResourceGroupDialog(table, serviceManager);
	}
	@Override
	protected void resourceClicked(ResourceGroup r, MouseEvent e) {
		new ResourceGroupDialog(table, serviceManager, r);
	}

}
