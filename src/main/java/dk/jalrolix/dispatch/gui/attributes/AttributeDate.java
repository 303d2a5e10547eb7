/*
 * Wraps a calendar date chooser as an attribute input that remembers the first date it was given,
 * so later edits can be reported as changes. Another instance can be linked through setRelations,
 * after which each date change there moves this chooser's earliest or latest selectable day.
 * Marked dates and a holiday evaluator only affect how days are shown in the calendar. Values
 * travel as strings through setValue and getValue. All instances share one static locale for their
 * calendars.
 */
package dk.jalrolix.dispatch.gui.attributes;

import com.toedter.calendar.JCalendar;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;
import com.toedter.calendar.demo.BirthdayEvaluator;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.HolidayEvaluator;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Implements a date GUI input component based on {@link JDateChooser}
 */
public class AttributeDate extends JDateChooser implements AttributeInput, AttributeInput.Shrink {

	/**
	 * Read once when the class loads and shared by every instance's calendar.
	 */
	static Locale locale = LocaleTerms.getDanishLocaleIfAvailable();
	/**
	 * A separate flag, so a null first date still counts as the recorded original.
	 */
	private boolean originalSet = false;
	private Date original;
	private boolean emptyDateAllowed = false;
	private boolean sameAs;
	private boolean after;
	private AttributeDate other;
	private Map<LocalDate,String> markedDates;

	public AttributeDate(HolidayEvaluator holidayEvaluator, String dateFormatString) {
		// A null format string falls back to the day-month-year format from the language
		// constants.
		super(new JCalendar(locale), null, Optional.ofNullable(dateFormatString).orElse(GuiConstants.dateMonthYearFormat()),new JTextFieldDateEditor() {
			@Override
			public Dimension getPreferredSize() {
				if (datePattern != null) {
					// Sizes the editor from a sample date with a two-digit day and month, rendered
					// in the current pattern, so the width fits those fields for any date shown.
					return new JTextField(new SimpleDateFormat(datePattern).format(TimeUtility.asDate(LocalDate.of(2222,12,22)))).getPreferredSize();
				}
				return super.getPreferredSize();
			}
		});
		// Starts true, so isInputValid passes for a fresh instance even when an empty date is not
		// allowed.
		dateSelected = true;
		getJCalendar().setNullDateButtonText("-");
		getJCalendar().setNullDateButtonVisible(true);
		if (holidayEvaluator != null) getJCalendar().getDayChooser().addDateEvaluator(holidayEvaluator);
	}

	public AttributeDate() {
		this(null,null);
	}
	public void setDate(LocalDate d) {
		setDate(TimeUtility.asDate(d));
	}
	@Override
	public void setDate(Date d) {
		// Only the first call records the original, so hasInputChanged compares against that first
		// date. Later calls, including those from setValue and setDate(LocalDate), leave it as is.
		if (!originalSet) {
			originalSet = true;
			original = d;
		}
		super.setDate(d);
	}

	public void setRelations(AttributeDate other, boolean sameAs, boolean afterOther) {
		this.other = other;
		this.sameAs = sameAs;
		this.after = afterOther;
		// The listener is added to the other chooser and never removed, so each further call adds
		// another one.
		PropertyChangeListener pcl = evt -> {
			if ("date".equals(evt.getPropertyName())) setDateLimits();
		};
		other.addPropertyChangeListener(pcl);
	}
	private void setDateLimits()
	{
		Date from = other.getDate();
		// An empty other date lifts only the bound that this chooser's direction controls.
		if (from == null) {
			if (after)
				setMinSelectableDate(null);
			else
				setMaxSelectableDate(null);
			return;
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(from);
		// Example: the other chooser holds 10 March. With after and not sameAs, the earliest
		// selectable day becomes 11 March. With sameAs it is 10 March. Without after, the latest
		// selectable day becomes 9 March.
		if(!sameAs)
			gc.add(Calendar.DAY_OF_YEAR, after ? 1 : -1);
		if (after)
			setMinSelectableDate(gc.getTime());
		else
			setMaxSelectableDate(gc.getTime());
	}

	/**
	 * Adds daysAllowed to startDate, which must not be null. For example, 1 May plus 30 gives a
	 * latest selectable day of 31 May.
	 */
	public void setMaxSelectableDate(Date startDate, int daysAllowed) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(startDate);
		gc.add(Calendar.DAY_OF_YEAR, daysAllowed);
		setMaxSelectableDate(gc.getTime());
	}

	public void setSelectedDates(Map<LocalDate,String> dates) {
		if (markedDates == null) {
			// The evaluator is added only on the first call. It reads the markedDates field on
			// each check, so later calls just swap the map it sees.
			getJCalendar().getDayChooser().addDateEvaluator(new BirthdayEvaluator() {
				@Override
				public boolean isSpecial(Date date) {
					return markedDates.containsKey(TimeUtility.asLocalDate(date));
				}
				@Override
				public String getSpecialTooltip() {
					return "";
				}
			});
		}
		// Copied into a sorted map, so later changes to the caller's map do not affect the
		// marking.
		markedDates = new TreeMap<>(dates);
	}

	@Override
	public void setValue(String value) {
		try {
			setDate(DateFormatter.parseDateOnly(value,null,"-"));
		} catch (ParseException e) {
			// On a parse failure the current date is left unchanged.
			e.printStackTrace();
		}
	}

	@Override
	public boolean hasInputChanged() {
		Date d = getDate();
		// The reference check covers both dates being null or the same object. Otherwise a null on
		// either side counts as changed, and two non-null dates are compared by value.
		return (d != original) && (original == null || !original.equals(getDate()));
	}

	@Override
	public String getValue() {
		return DateFormatter.formatDateOnly(getLocalDate(),null);
	}

	@Override
	public void setLabel(JLabel label) {
	}

	@Override
	public boolean isInputValid()
	{
		return dateSelected || emptyDateAllowed;
	}

	@Override
	public void setEditable(boolean editable) {
		// Editability is mapped to enabling or disabling the whole chooser.
		super.setEnabled(editable);
	}
	public void setEmptyDateAllowed(boolean b) {
		emptyDateAllowed = b;
	}
	public boolean isEmptyDateAllowed() {
		return emptyDateAllowed;
	}
	public LocalDate getLocalDate() {
		return TimeUtility.asLocalDate(getDate());
	}
	public void addDateChangeListener(Consumer<LocalDate> listener) {
		addPropertyChangeListener(e -> {
			String prop = e.getPropertyName();
			if (prop.equals("date")) {
				listener.accept(getLocalDate());
			}
		});
	}

}
