/*
 * Shows one checkbox per day group, ticked from the route's day groups, and reports the ticked set
 * as an encoded string. The string captured at the end of construction is the baseline for
 * hasInputChanged. Each click rechecks the value and restyles the checkboxes and the attached
 * label.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DayGroup;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AttributeDayGroup extends JPanel implements AttributeInput {
	private Map<DayGroup, JCheckBox> daygroupCheckBoxes;
	private String originalValue = null;
	private JLabel label;
	private Color originalColor;

	public AttributeDayGroup(Route route) {
		super(new FlowLayout(FlowLayout.LEFT,3,1));
		daygroupCheckBoxes = new HashMap<>();
		for (DayGroup dg : DayGroup.getDayGroups()) {
			// Without a route, every box starts unticked.
			JCheckBox cb = new JCheckBox(GuiConstants.daygroup(dg.name()),(route != null) ? route.getDayGroups().contains(dg) : false);
			cb.addActionListener(e -> checkValue());
			daygroupCheckBoxes.put(dg,cb);
			add(cb);
		}
		// Taken after all boxes exist, so it reflects the route's initial selection.
		originalValue = getValue();
		originalColor = getForeground();
	}

	/**
	 * Relies on setLabel having been called before the first click. A changed selection makes the
	 * label bold, and the boxes turn red when none are ticked. Returning to the original selection
	 * restores plain text and the original colour.
	 */
	protected void checkValue() {
		if (hasInputChanged()) {
			if (isInputValid()) {
				setSatusColor(originalColor);
			} else {
				setSatusColor(Color.RED);
			}
			label.setFont(label.getFont().deriveFont(Font.BOLD));
		} else {
			setSatusColor(originalColor);
			label.setFont(label.getFont().deriveFont(Font.PLAIN));
		}
	}

	private void setSatusColor(Color color) {
		for (Entry<DayGroup,JCheckBox> e : daygroupCheckBoxes.entrySet()) {
			e.getValue().setForeground(color);
		}
	}

	@Override
	public void setValue(String value) {
	}

	@Override
	public void setLabel(JLabel label) {
		this.label = label;
	}

	@Override
	public boolean hasInputChanged() {
		// Both strings are built by iterating the same map, so within one instance the same ticked
		// set gives the same encoding.
		return !originalValue.equals(getValue());
	}

	@Override
	public boolean isInputValid() {
		for (Entry<DayGroup,JCheckBox> e : daygroupCheckBoxes.entrySet()) {
			if (e.getValue().isSelected()) return true;
		}
		return false;
	}

	@Override
	public String getValue() {
		List<DayGroup> dayGroups = new LinkedList<>();
		for (Entry<DayGroup,JCheckBox> e : daygroupCheckBoxes.entrySet()) {
			if (e.getValue().isSelected()) dayGroups.add(e.getKey());
		}
		return DayGroup.encode(dayGroups);
	}

	@Override
	public void setEditable(boolean editable) {
		daygroupCheckBoxes.values().forEach(a -> a.setEnabled(editable));
	}
}
