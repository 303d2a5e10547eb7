package dk.jalrolix.dispatch.gui.attributes;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Implements a Duration GUI input component based on
 * {@link AttributeTextField} <br>
 *
 */
public class AttributeDurationField extends AttributeTextField implements AttributeInput.Shrink {

	private int scale;

	public AttributeDurationField() {
		this(1);
	}

	public AttributeDurationField(int scale) {
		// Matches the empty string, so an empty field counts as valid.
		super("\\d*"); // FORMAT: \d*
		this.scale = scale;
		setColumns(4);
		setHorizontalAlignment(SwingConstants.RIGHT);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent evt) {
				SwingUtilities.invokeLater(() -> AttributeDurationField.this.selectAll());
			}
		});
	}

	@Override
	protected void onDoubleClick() {
	}

	public Integer getDuration() {
		String t = getText().trim();
		// Text is in display units and the result in stored units; with scale 60, "15" gives 900.
		return (t.length() > 0 && isInputValid()) ? Integer.parseInt(t)*scale : null;
	}

	@Override
	public String getValue() {
		Integer d = getDuration();
		return (d == null) ? null : Integer.toString(d);
	}

	@Override
	public void setValue(String v) {
		super.setValue(v);
		// The value is in stored units; with scale 60, "900" is shown as "15".
		if (v != null && v.matches("\\d+")) setDuration(Integer.parseInt(v));
	}
	public void setDuration(int v) {
		// Integer division truncates, so 90 with scale 60 shows "1"; a negative value clears the
		// field.
		if (v >= 0) super.setValue(Integer.toString(v/scale)); else super.setValue(null);
	}
}
