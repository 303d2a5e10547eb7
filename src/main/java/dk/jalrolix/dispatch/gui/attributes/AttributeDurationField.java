package dk.jalrolix.dispatch.gui.attributes;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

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

	private AttributeDurationField lower;
	private AttributeDurationField higher;
	private boolean matchEmptyState = false;
	/**
	 * Fires when the related field's text changes, and rechecks this field.
	 */
	private final DocumentListener relationListener = new DocumentListener() {
		@Override
		public void changedUpdate(DocumentEvent e) {
			checkValue();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			checkValue();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			checkValue();
		}
	};

	/**
	 * This field must hold a smaller duration than the given field. With sameEmptyState, this
	 * field must be empty exactly when the given field is empty.
	 */
	public void setHigher(AttributeDurationField higher, boolean sameEmptyState) {
		this.matchEmptyState = sameEmptyState;
		this.higher = relate(this.higher, higher);
	}

	/**
	 * This field must hold a larger duration than the given field. With sameEmptyState, this
	 * field must be empty exactly when the given field is empty.
	 */
	public void setLower(AttributeDurationField lower, boolean sameEmptyState) {
		this.matchEmptyState = sameEmptyState;
		this.lower = relate(this.lower, lower);
	}

	private AttributeDurationField relate(AttributeDurationField old, AttributeDurationField field) {
		if (old != null) {
			old.getDocument().removeDocumentListener(relationListener);
		}
		if (field != null) {
			field.getDocument().addDocumentListener(relationListener);
		}
		return field;
	}

	/**
	 * The typed number, or null when the field is empty or holds no number.
	 */
	private Integer getTyped() {
		String t = getText().trim();
		return t.matches("\\d+") ? Integer.valueOf(t) : null;
	}

	@Override
	public boolean isInputValid() {
		if (!super.isInputValid()) {
			return false;
		}
		Integer d = getTyped();
		for (AttributeDurationField other : new AttributeDurationField[] { lower, higher }) {
			if (other == null) {
				continue;
			}
			Integer o = other.getTyped();
			if (matchEmptyState && (d == null) != (o == null)) {
				return false;
			}
			// Two defined durations must be strictly increasing from the lower to the higher field.
			if (d != null && o != null && (other == lower ? o >= d : d >= o)) {
				return false;
			}
		}
		return true;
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
