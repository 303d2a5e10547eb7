/*
 * Table listing the versions of one resource type, backed by a ResourceHistoryTableModel that the
 * constructor creates through an overridable factory method. A mouse listener clears row
 * highlights on every press; a right-click or popup trigger on an already selected row opens a
 * popup menu, and holding Alt adds a raw-view action for the selected resources.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

public class ResourceHistoryTable<R extends AbstractResource> extends ResourceTable<R> {
	private Class<R> resourceType;
	private ResourceHistoryTableModel<R> tableModel;
	private MouseListener mouseListener = new MouseAdapterExtension();

	private final class MouseAdapterExtension extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			int row = rowAtPoint(e.getPoint());

			// The view row goes through the row sorter to its model index, so sorting does not
			// change which resource is picked; -1 means the press missed every row.
			R r = row != -1 ? model.getResource(getRowSorter().convertRowIndexToModel(row)) : null;

			clearRowHighlight();
			// If right-clicking on a row then open menu
			if (row != -1 && (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) && isRowSelected(row) && r != null) {
				JMenu menu = new JMenu();

				// If ALT pressed, add show raw option.
				if (e.isAltDown()) {
					menu.addSeparator();
					List<AbstractResource> list = new LinkedList<>(getSelectedResources());
					ActionUtil.popupAdd(menu, "resourceShowRaw", list, "Raw", null, ResourceHistoryTable.this);
				}

				menu.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public ResourceHistoryTable(ServiceManager serviceManager,
			Class<R> resourceType) {
		this.resourceType = resourceType;
		// Called from the constructor, so an override runs before a subclass's own fields are set
		// and should rely only on its parameter and resourceType.
		this.tableModel = getTableModel(serviceManager);
		this.setModel(this.tableModel);
		addMouseListener(mouseListener);
	}

	protected ResourceHistoryTableModel<R> getTableModel(ServiceManager serviceManager) {
		return new ResourceHistoryTableModel<>(serviceManager, resourceType);
	}


	public void setSelection(R r) {
		tableModel.setSelection(r);
	}

	public ResourceHistoryTableModel<R> getTableModel() {
		return tableModel;
	}

}
