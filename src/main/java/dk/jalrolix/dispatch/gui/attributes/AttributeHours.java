/*
 * Edits one time interval with two AttributeTimeOfDay fields joined by a dash and linked to each
 * other as before/after. The value is read and written through HoursJSONConverter as a single
 * When, which is built from a start and a duration.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.When;

import java.awt.FlowLayout;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI component to represent a time interval between two time points
 */
public class AttributeHours extends JPanel implements AttributeInput {
	private static final long serialVersionUID = 1L;
	private AttributeTimeOfDay agreedTimeFrom = new AttributeTimeOfDay();
	private AttributeTimeOfDay agreedTimeTo;
	/**
	 * When true, leaving both fields empty counts as valid input that means no interval.
	 */
	private boolean emptyStringAllowed;

	public AttributeHours() {
		super(new FlowLayout(FlowLayout.LEFT, 0, 1));

		agreedTimeFrom.setHorizontalAlignment(JTextField.RIGHT);
		agreedTimeTo = new AttributeTimeOfDay();
		agreedTimeFrom.setAfter(agreedTimeTo, true);
		agreedTimeTo.setBefore(agreedTimeFrom, true);

		add(agreedTimeFrom);
		add(new JLabel("-"));
		add(agreedTimeTo);
	}

	public void setEmptyStringAllowed(boolean allow) {
		this.emptyStringAllowed = allow;
	}

	@Override
	public void setValue(String value) {
		if (value != null) {
			List<When> whens = HoursJSONConverter.timeDecoding(value);
			// Only the first decoded interval is shown; any others are dropped, and an empty list
			// leaves the fields as they are.
			if (!whens.isEmpty())
				setHours(whens.get(0));
		}
	}

	public void setHours(When when) {
		agreedTimeFrom.setValue(When.toHourString(when.getFrom()));
		agreedTimeTo.setValue(When.toHourString(when.getTo()));
	}

	public When getHours() {
		if (!isInputValid()) {
			return null;
		}

		if (agreedTimeFrom.getValue().isEmpty() && agreedTimeTo.getValue().isEmpty()) {
			return null;
		}

		if (agreedTimeFrom.getTimeOfDay() != null && agreedTimeTo.getTimeOfDay() != null) {
			int t = agreedTimeFrom.getTimeOfDay();
			// The duration is the end minus the start, so a start of 480 and an end of 960 give
			// When(480, 480).
			int d = agreedTimeTo.getTimeOfDay() - t;

			return new When(t, d);
		}

		// Reached when only one field is filled or a field yields no time of day.
		return null; // Not ready - set something ...
	}

	@Override
	public String getValue() {

		if (!isInputValid()) {
			return null;
		}

		When when = getHours();

		return when != null ? HoursJSONConverter.timeEncoding(Arrays.asList(when)) : null;
	}

	public void setValidityInterval(List<When> when) {
		agreedTimeFrom.setValidityInterval(when);
		agreedTimeTo.setValidityInterval(when);
	}

	@Override
	public void setLabel(JLabel label) {
		agreedTimeFrom.setLabel(label);
		agreedTimeTo.setLabel(label);
	}

	@Override
	public boolean hasInputChanged() {
		return agreedTimeFrom.hasInputChanged() || agreedTimeTo.hasInputChanged();
	}

	@Override
	public boolean isInputValid() {
		// The input is valid either when empty values are allowed and both fields are empty, or
		// when both fields are valid on their own.
		return ((emptyStringAllowed && agreedTimeFrom.getValue().isEmpty() && agreedTimeTo.getValue().isEmpty()) || (agreedTimeFrom
				.isInputValid() && agreedTimeTo.isInputValid()));
	}

	@Override
	public void setEditable(boolean b) {
		agreedTimeFrom.setEditable(b);
		agreedTimeTo.setEditable(b);
	}

	@Override
	public synchronized void addKeyListener(KeyListener l) {
		super.addKeyListener(l);
		agreedTimeFrom.addKeyListener(l);
		agreedTimeTo.addKeyListener(l);
	}
}
