/*
 * Extends the highlighting renderer with a font style for composed attribute values; the base
 * renderer sets text and background first, and the style is then derived from the component's
 * current font.
 */
package dk.jalrolix.dispatch.gui.tabs.cellrenderers;

import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.resource.ComposedAttributeValue;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * Shows a composed attribute value by its current value: italic when it is the intermediate value,
 * bold when it is changed further, plain when it is the original.
 */
public class CellRendererComposedValue<R extends AbstractResource> extends DefaultResourceTableCellRenderer<R> {

	private static final long serialVersionUID = 1L;

	public CellRendererComposedValue(ResourceTable<R> resourceTable) {
		super(resourceTable);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// DefaultTableCellRenderer resets the font from the table on every call, so a style set
		// for one cell does not carry over, and other values keep the plain font.
		if (value instanceof ComposedAttributeValue cv && !cv.isOriginal()) {
			c.setFont(c.getFont().deriveFont(cv.isIntermediate() ? Font.ITALIC : Font.BOLD));
		}
		return c;
	}
}
