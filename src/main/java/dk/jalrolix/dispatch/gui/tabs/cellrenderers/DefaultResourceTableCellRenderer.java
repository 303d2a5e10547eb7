/*
 * Wraps Swing's default cell renderer and asks the owning ResourceTable, row by row, whether to
 * paint a highlight background; selected cells keep the colours the base renderer gives them.
 */
package dk.jalrolix.dispatch.gui.tabs.cellrenderers;

import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the cells of a resource table and marks the rows the table highlights, e.g. the family
 * members of the resource in focus.
 */
public class DefaultResourceTableCellRenderer<R extends AbstractResource> extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Pale yellow, RGB 255, 255, 170, shared with subclasses.
	 */
	protected static final Color HIGHLIGHT_COLOR = new Color(255, 255, 170);

	protected final ResourceTable<R> resourceTable;

	public DefaultResourceTableCellRenderer(ResourceTable<R> resourceTable) {
		this.resourceTable = resourceTable;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The renderer component is reused, so the background is set for every cell.
		if (!isSelected) {
			// row is the index JTable hands the renderer, passed to isHighlighted as it is.
			c.setBackground(resourceTable.isHighlighted(row) ? HIGHLIGHT_COLOR : table.getBackground());
		}
		return c;
	}
}
