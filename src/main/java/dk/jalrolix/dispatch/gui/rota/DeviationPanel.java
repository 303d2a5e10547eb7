/*
 * Shows an editor for one visit's weekly deviations, with one row per weekday holding a checkbox
 * or a plain day label, a time-of-day field and a duration field. Either constructor fills the
 * `deviations` map, and `setup` builds the widgets from it: a day is checked when it has an entry,
 * and a field is enabled only when that entry overrides its value. Disabled fields show the shared
 * default `when`. `getDeviations` rebuilds the map from the widgets, and `hasInputChanged`
 * compares that result with the map the panel was built from.
 */
package dk.jalrolix.dispatch.gui.rota;

import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeOfDay;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.When;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class DeviationPanel extends JPanel implements AttributeInput,
        AttributeInput.Shrink {

	/**
	 * Holds one entry per weekday, filled once in `setup`; the other methods read these maps and
	 * assume every day is present.
	 */
	private Map<DayOfWeek, JCheckBox> dayMappingSelected = new EnumMap<DayOfWeek, JCheckBox>(
			DayOfWeek.class);
	private Map<DayOfWeek, AttributeTimeOfDay> dayMappingTimeOfDay = new EnumMap<DayOfWeek, AttributeTimeOfDay>(
			DayOfWeek.class);
	private Map<DayOfWeek, AttributeDurationField> dayMappingDuration = new EnumMap<DayOfWeek, AttributeDurationField>(
			DayOfWeek.class);

	/**
	 * The default timing that non-deviating fields display; it stays null when the map constructor
	 * is used.
	 */
	private When when;
	private Map<DayOfWeek, DeviatingWhen> deviations;

	public DeviationPanel(RotaVisit rv, Hours hours,
			boolean enableTimeOfDay, boolean enableDuration, boolean showCheckBox) {
		super(new BorderLayout());
		// The default is taken from the visit, otherwise from the hours' default, otherwise from
		// the fixed fallback.
		if (rv != null) {
			when = rv.when();
		} else if (hours != null) {
			when = hours.getDefaultHours();
		} else {
			when = new When(480, 20);
		}
		deviations = new TreeMap<>();
        // `hours` is replaced only after `when` has been derived from it, so a null `hours`
        // affects only the set of days, which then covers the whole week.
        if(hours == null){
            hours = new Hours(Arrays.asList(DayOfWeek.values()));
        }
		for (DayOfWeek d : hours.getDays()) {
			// An entry with both overrides null marks the day as checked, while time and duration
			// keep the default.
			deviations.put(d, new DeviatingWhen(when, null, null));
		}
		if (rv != null) {
            // With checkboxes shown, only the visit's own deviation days start checked; without
            // them, the visit's entries are laid over the day list seeded above.
            if (showCheckBox){
                deviations.clear();
            }
			deviations.putAll(RotaUtil.getWhenDeviation(rv, when));
		}
		setup(enableTimeOfDay, enableDuration, showCheckBox);
	}

	/**
	 * The map is copied, so later edits leave the caller's map alone; `when` stays null here, so
	 * non-deviating fields show "-".
	 */
	public DeviationPanel(Map<DayOfWeek, DeviatingWhen> deviations) {
		super(new BorderLayout());
		this.deviations = new TreeMap<>(deviations);
		setup(true, true, true);
	}

	private void setup(boolean showTimeOfDay, boolean showDuration,
			boolean showCheckBox) {
		JPanel dayPanel = new JPanel(new SpringLayout());
		for (DayOfWeek day : DayOfWeek.values()) {
			DeviatingWhen deviatingWhen = deviations.get(day);

			JCheckBox checkBox = new JCheckBox(LocaleTerms.getAbbreviatedDayName(day));
			// Unchecked days still get fields, which are hidden and come back when the box is
			// ticked. In label mode the box stays in the map and keeps this initial state.
			checkBox.setSelected(deviatingWhen!=null);
			dayMappingSelected.put(day, checkBox);

			AttributeTimeOfDay time = new AttributeTimeOfDay();
			time.setVisible(checkBox.isSelected());
			time.setColumns(4);
			setTimeEnabler(time, deviatingWhen);
			checkBox.addActionListener(e -> time.setVisible(checkBox.isSelected()));

			dayMappingTimeOfDay.put(day, time);

			AttributeDurationField duration = new AttributeDurationField();
			duration.setVisible(checkBox.isSelected());
			duration.setColumns(2);
			setDurationEnabler(duration, deviatingWhen);
			checkBox.addActionListener(e -> duration.setVisible(checkBox.isSelected()));

			dayMappingDuration.put(day, duration);

			JPanel p = new JPanel();
			p.setLayout(new SpringLayout());
			p.setBorder(null);
			if (showCheckBox) {
				p.add(checkBox);
			} else {
				p.add(new JLabel(checkBox.getText()));
			}
			if (showTimeOfDay) {
				p.add(time);
			}
			if (showDuration) {
				p.add(duration);
			}

			// One row whose column count follows the flags, for example two columns when only the
			// label and duration are shown.
			SpringUtilities.makeCompactGrid(p, 1, p.getComponentCount(), 0, 0, 0, 0);
			dayPanel.add(p);
		}

		SpringUtilities.makeCompactGrid(dayPanel, 1, dayPanel.getComponentCount(), 2, 2, 2, 2);
		add(dayPanel, BorderLayout.CENTER);
	}

	private void setTimeEnabler(AttributeTimeOfDay time,
			DeviatingWhen deviatingWhen) {
		if (deviatingWhen != null && deviatingWhen.isFromDeviating()) {
			time.setTimeOfDay(deviatingWhen.getDeviatingFrom());
			time.setEnabled(true);
		} else {
			setTimeField(time);
			time.setEnabled(false);
		}
		// The helper gets `setTimeField` as its callback for refilling the default.
		AttributeTimeOfDay.toggleField(time, this::setTimeField);
	}

	private void setTimeField(AttributeTimeOfDay time) {
		if (when != null) {
			time.setWhen(when);
		} else {
			time.setValue("-");
		}
	}

	private void setDurationEnabler(AttributeDurationField time,
			DeviatingWhen deviatingWhen) {
		if (deviatingWhen != null && deviatingWhen.isDurationDeviating()) {
			time.setDuration(deviatingWhen.getDeviatingDuration());
			time.setEnabled(true);
		} else {
			setDurationField(time);
			time.setEnabled(false);
		}
		AttributeTimeOfDay.toggleField(time, this::setDurationField);
	}

	private void setDurationField(AttributeDurationField time) {
		if (when != null) {
			time.setDuration(when.getDuration());
		} else {
			time.setValue("-");
		}
	}

	/**
	 * Only disabled fields, which show the default, are refreshed, so values the user has
	 * overridden stay as they are. A null argument clears the default but leaves the fields
	 * unchanged.
	 */
	public void setDefaultWhen(When when) {
		this.when = when;
		if (when != null) {
			for (DayOfWeek day : DayOfWeek.values()) {
				AttributeTimeOfDay tod = dayMappingTimeOfDay.get(day);
				if (!tod.isEnabled()) {
					tod.setWhen(when);
				}
				AttributeDurationField duration = dayMappingDuration.get(day);
				if (!duration.isEnabled()) {
					duration.setDuration(when.getDuration());
				}
			}
		}
	}

	@Override
	public boolean isInputValid() {
		boolean valid = true;
		for (DayOfWeek day : DayOfWeek.values()) {
			JCheckBox cb = dayMappingSelected.get(day);
			if (cb.isSelected()) {
				// `&=` does not stop early, so every checked day is validated. Unchecked days are
				// skipped even if their hidden fields hold bad input.
				valid &= dayMappingTimeOfDay.get(day).isInputValid();
				valid &= dayMappingDuration.get(day).isInputValid();
			}
		}
		return valid;
	}

	@Override
	public boolean hasInputChanged() {
		// `deviations` is never updated after construction, so this compares against the initial
		// state.
		return !deviations.equals(getDeviations());
	}

	public Map<DayOfWeek, DeviatingWhen> getDeviations() {
		Map<DayOfWeek, DeviatingWhen> myDeviations = new TreeMap<>();
		for (DayOfWeek day : DayOfWeek.values()) {
			JCheckBox cb = dayMappingSelected.get(day);
			AttributeTimeOfDay tod = dayMappingTimeOfDay.get(day);
			AttributeDurationField duration = dayMappingDuration.get(day);
			if (cb.isSelected()) {
				// A disabled field gives null, which means "use the default". An unchecked day
				// gets no entry at all.
				Integer from = tod.isEnabled() ? tod.getTimeOfDay() : null;
				Integer d = duration.isEnabled() ? duration.getDuration() : null;
				myDeviations.put(day, new DeviatingWhen(when, from, d));
			}
		}
		return myDeviations;
	}

	/**
	 * The panel has no text value; its data is read through `getDeviations`.
	 */
	@Override
	public void setValue(String text) {
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public void setLabel(JLabel label) {
	}

	@Override
	public void setEditable(boolean editable) {
	}
}
