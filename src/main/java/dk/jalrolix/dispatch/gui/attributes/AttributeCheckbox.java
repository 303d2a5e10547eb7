/*
 * Checkbox attribute input whose value is a fixed true string when checked and null when
 * unchecked. The first setSelected call, directly or through setValue, records the original state
 * and background. Each click compares against that original and highlights the box and bolds its
 * label when the state differs.
 */
package dk.jalrolix.dispatch.gui.attributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class AttributeCheckbox extends JCheckBox implements AttributeInput {

	private Boolean original = null;
	private Color originalColor;

	private JLabel label;
	private String trueValue;
	
	public AttributeCheckbox() {
		this("true");
	}

	private AttributeCheckbox(String trueValue) {
		this.trueValue = trueValue;
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				checkValue();
			}
		});
	}

	@Override
	public void setValue(String value) {
		// Checks the box for the text true in any letter case, or for the exact true value.
		setSelected(Boolean.parseBoolean(value) || Objects.equals(value, trueValue));
	}

	@Override
	public String getValue() {
		return isSelected() ? trueValue : null;
	}

	@Override
	public void setLabel(JLabel label) {
		this.label = label;
	}

	/**
	 * Runs on each click. A box never set before counts as originally unchecked. It dereferences
	 * label, so setLabel must be called before the user can click.
	 */
	protected void checkValue() {
		if (original == null)
			original = false;
		if (hasInputChanged()) {
			if (isInputValid()) {
				setBackground(new Color(200, 255, 200));
			} else {
				setBackground(new Color(255, 200, 200));
			}
			label.setFont(label.getFont().deriveFont(Font.BOLD));
		} else {
			setBackground(originalColor);
			label.setFont(label.getFont().deriveFont(Font.PLAIN));
		}
	}

	@Override
	public void setSelected(boolean selected) {
		if (original == null) {
			original = selected;
			originalColor = getBackground();
		}
		super.setSelected(selected);
	}

	@Override
	public boolean hasInputChanged() {
		return original != null && !original.equals(isSelected());
	}

	@Override
	public boolean isInputValid() {
		return true;
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEnabled(editable);
	}
}
