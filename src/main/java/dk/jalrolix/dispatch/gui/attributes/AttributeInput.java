package dk.jalrolix.dispatch.gui.attributes;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * GUI attribute input. Is implemented by input panel and is used to unify the use of these
 * elements.
 */
public interface AttributeInput {
	Color VALID_COLOR = new Color(200, 255, 200);
	Color INVALID_COLOR = new Color(255, 200, 200);
	Color DEFAULT_COLOR = new Color(200, 200, 200);

	public void setValue(String value);

	public String getValue();

	/**
	 * Implementations must override this to support presetting; the default always throws.
	 */
	default void presetValue(String value) {
		throw new RuntimeException("Not allowed");
	}

	public void setLabel(JLabel label);

	public void setEditable(boolean editable);

	/**
	 * Same signature as Component.setEnabled, so Swing components satisfy it without extra code.
	 */
	public void setEnabled(boolean enabled);

	public boolean hasInputChanged();

	public boolean isEnabled();

	/**
	 * Makes the current value the original one, so a value set afterwards counts as a change.
	 * Inputs take their first value as the original.
	 */
	default void fixOriginalValue() {
		setValue(getValue());
	}

	/** Marker interface for inputs that may be shown shrunk */
	public interface Shrink {
	}

	public boolean isInputValid();
}
