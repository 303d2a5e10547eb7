/*
 * Text field for a non-negative decimal number that may also be left empty. It is right-aligned,
 * four columns wide, and selects its text on focus.
 */
package dk.jalrolix.dispatch.gui.attributes;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Implements a Double GUI input component based on
 * {@link AttributeTextField} <br>
 *
 */
public class AttributeDoubleField extends AttributeTextField implements AttributeInput.Shrink {

	public AttributeDoubleField() {
		super("\\d+(\\.\\d+)?");
		setEmptyStringAllowed(true);
		setColumns(4);
		setHorizontalAlignment(SwingConstants.RIGHT);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent evt) {
				// Deferred onto the event queue, so it runs after the focus event is processed.
				SwingUtilities.invokeLater(() -> AttributeDoubleField.this.selectAll());
			}
		});
	}

	@Override
	protected void onDoubleClick() {
	}

	public Double getDouble() {
		String t = getText().trim();
		// Empty or non-matching text gives null rather than an exception.
		return (t.length() > 0 && isInputValid()) ? Double.parseDouble(t) : null;
	}

	@Override
	public String getValue() {
		Double d = getDouble();
		return (d == null) ? null : Double.toString(d);
	}

	@Override
	public void setValue(String v) {
		super.setValue(v);
		// Matching input is rewritten through setDouble, so "5" is shown as "5.0".
		if (v != null && v.matches("\\d+(\\.\\d+)?")) setDouble(Double.parseDouble(v));
	}
	public void setDouble(double v) {
		super.setValue(Double.toString(v));
	}
}
