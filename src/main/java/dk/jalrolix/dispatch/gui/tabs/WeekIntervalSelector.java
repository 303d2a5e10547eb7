/*
 * Turns a period length in weeks and a closing Sunday into an inclusive date interval. Each
 * selection change in either combo box recomputes from and to, then runs the single change
 * listener. Period choices come from a comma-separated string plus 4, and the closing week is
 * last, this or next week.
 */
package dk.jalrolix.dispatch.gui.tabs;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class WeekIntervalSelector {

	private final JComboBox<Integer> periodSelector;
	private final JComboBox<LocalDate> toSelector;
	private LocalDate from, to;
	private Runnable changeListener;

	public WeekIntervalSelector(String selectableWeeksConfig) {
		// With Monday-start weeks, this is the Sunday on or after today.
		this(selectableWeeksConfig, LocalDate.now().with(DayOfWeek.SUNDAY));
	}

	public WeekIntervalSelector(String selectableWeeksConfig, LocalDate defaultTo) {
		ActionListener listener = l -> recalculate();

		periodSelector = new JComboBox<>();
		periodSelector.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value + " uger", index, isSelected, cellHasFocus);
			}
		});
		// Entries that are not plain digits after trimming are dropped: "3, x,6" gives [3, 6], an
		// empty string gives an empty list.
		List<Integer> weeks = Stream.of(selectableWeeksConfig.split(",")).map(String::trim).filter(week -> week.matches("\\d+")).map(Integer::parseInt)
				.toList();
		// A period of 4 weeks is always offered and selected by default
		if (!weeks.contains(4)) {
			// toList returns an unmodifiable list, so it is copied before 4 is added.
			weeks = new LinkedList<>(weeks);
			weeks.add(4);
		}
		weeks.stream().sorted().forEach(periodSelector::addItem);
		periodSelector.setSelectedItem(4);
		periodSelector.addActionListener(listener);
		// With only one choice, such as just 4, the box is disabled.
		periodSelector.setEnabled(weeks.size() > 1);

		toSelector = new JComboBox<>();
		toSelector.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, getToText((LocalDate) value), index, isSelected, cellHasFocus);
			}
		});
		LocalDate sunday = LocalDate.now().with(DayOfWeek.SUNDAY);
		List.of(sunday.minusWeeks(1), sunday, sunday.plusWeeks(1)).forEach(toSelector::addItem);
		toSelector.addActionListener(listener);
		// Selected after the listener is attached, so recalculate can fill from and to during
		// construction.
		toSelector.setSelectedItem(defaultTo.with(DayOfWeek.SUNDAY));
	}

	/**
	 * Any Sunday before the current one reads as last week.
	 */
	private static String getToText(LocalDate d) {
		LocalDate sunday = LocalDate.now().with(DayOfWeek.SUNDAY);
		if (sunday.equals(d)) {
			return "denne uge";
		}
		if (sunday.isBefore(d)) {
			return "næste uge";
		}
		return "sidste uge";
	}

	private void recalculate() {
		LocalDate date = (LocalDate) toSelector.getSelectedItem();
		Integer period = (Integer) periodSelector.getSelectedItem();

		// If either box is empty, from, to and the listener are left untouched.
		if (date != null && period != null) {
			to = date;
			// For 4 weeks ending on a Sunday, from is the Monday 27 days earlier, giving 28 days
			// inclusive.
			from = date.minusWeeks(period).plusDays(1);

			if (changeListener != null) {
				changeListener.run();
			}
		}
	}

	public void setChangeListener(Runnable listener) {
		// A later call replaces the earlier listener.
		changeListener = listener;
	}

	public LocalDate getFrom() {
		return from;
	}

	public LocalDate getTo() {
		return to;
	}

	public int getSelectedPeriod() {
		return (int) periodSelector.getSelectedItem();
	}

	public JComboBox<Integer> getPeriodSelector() {
		return periodSelector;
	}

	public JComboBox<LocalDate> getToSelector() {
		return toSelector;
	}
}
