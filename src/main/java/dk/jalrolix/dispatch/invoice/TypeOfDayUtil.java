package dk.jalrolix.dispatch.invoice;

import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayOfWeek;

import java.time.LocalDate;

/**
 * Get type of day for price calculations. A PropertySet
 * containing holidays is specified in the constructor,
 * and this is used for detecting holidays.
 */
public class TypeOfDayUtil {

	private PropertySet holidaySet;

	public TypeOfDayUtil(PropertySet holidaySet) {
		this.holidaySet = holidaySet;
	}

	public TypeOfDay getTypeOfDay(LocalDate localDate) {

		// Without a holiday set no classification is made, not even for Saturdays or Sundays.
		if (holidaySet != null) {

			// Holidays are keyed by the date formatted with DateFormatter.formatDateOnly, so set
			// entries must use the same format.
			String dateKey = DateFormatter.formatDateOnly(localDate);

			String isHoliday = holidaySet.getProperty(dateKey);

			DayOfWeek weekday = DayOfWeek.getDayOfWeek(localDate);

			// Any non-null value marks a holiday, even "false". A holiday that falls on a Saturday
			// is classed as SUNDAY_OR_HOLIDAY, because this check comes before the Saturday check.
			if (isHoliday != null || weekday.equals(DayOfWeek.Sunday)) {  
				return TypeOfDay.SUNDAY_OR_HOLIDAY;
			} else if (weekday.equals(DayOfWeek.Saturday)) {
				return TypeOfDay.SATURDAY;
			}
			return TypeOfDay.WEEKDAY; 

		}

		return TypeOfDay.UNKNOWN;
	}

}
