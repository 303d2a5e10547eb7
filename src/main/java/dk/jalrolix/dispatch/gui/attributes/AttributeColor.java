/*
 * Read-only text field that stores a color as its signed RGB integer in text form; clicking opens
 * a color chooser seeded with the current background.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.language.GuiConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JColorChooser;

public class AttributeColor extends AttributeTextField {

	public AttributeColor(Component owner) {
		setEditable(false);
		changeBackground(false);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				Color newColor = JColorChooser.showDialog(owner, GuiConstants.color(), getBackground());
				// A cancelled chooser returns null and leaves the value unchanged.
				if (newColor != null)
					setText(Integer.toString(newColor.getRGB()));
			}
		});
	}

	@Override
	public String getValue() {
		String value = super.getValue();
		return value != null && value.matches("-?\\d+") ? value : null;
	}

	/**
	 * Ignores anything but an optional minus and digits. Digits beyond the int range are kept as
	 * text but fail to parse, so the colors are left as they were.
	 */
	@Override
	public void setText(String value) {
		if (value != null && value.matches("-?\\d+")) {
			super.setText(value);
			try {
				Color col = new Color(Integer.parseInt(value));
				setForeground(col);
				setBackground(col);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean hasInputChanged() {
		return !Objects.equals(original, getValue());
	}

}
