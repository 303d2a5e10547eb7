/*
 * Monday-first day-of-week enum, with conversions from an index, java.time values, LocalDate,
 * GregorianCalendar and Date, plus the reverse mapping to a 0-based index. The java.time and
 * LocalDate overloads both end in the index lookup. A Date goes through GregorianCalendar, whose
 * Sunday-first numbering a switch translates.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Convenience enumeration for common operations on day of weeks.
 */
public enum DayOfWeek
{
	Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday;

	@MultiTenantSafe
	private static final DayOfWeek[] index =
	{
		Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
	};

	/**
	 * Wraps with n % 7, so 7 gives Monday and 9 gives Wednesday. n must be non-negative, since a
	 * negative remainder is not a valid array index.
	 */
	public static DayOfWeek getDayOfWeek(int n)
	{
		return index[n % 7];
	}

	public static DayOfWeek getDayOfWeek(java.time.DayOfWeek dayOfWeek)
	{
		return getDayOfWeek(dayOfWeek.getValue() -1 ); // according to the API the values of a day of the week is 1 = monday, 2 = tuesday etc.
	}

	public static DayOfWeek getDayOfWeek(LocalDate localDate)
	{
		return getDayOfWeek(localDate.getDayOfWeek());
	}

	public static DayOfWeek getDayOfWeek(GregorianCalendar date)
	{
		DayOfWeek day;

		// Calendar numbers Sunday as 1 through Saturday as 7, so 7 falls through to the default
		// Saturday.
		switch ((date.get(Calendar.DAY_OF_WEEK)))
		{
			case 1:
				day = Sunday;
				break;
			case 2:
				day = Monday;
				break;
			case 3:
				day = Tuesday;
				break;
			case 4:
				day = Wednesday;
				break;
			case 5:
				day = Thursday;
				break;
			case 6:
				day = Friday;
				break;
			default:
				day = Saturday;
		}

		return day;
	}

	public static DayOfWeek getDayOfWeek(Date date)
	{
		// The calendar uses the default time zone, so the weekday is that of the instant in local
		// time.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);

		return getDayOfWeek(gc);
	}

	public static int getDayOfWeekIndex(DayOfWeek day)
	{
		// The result equals the position in the index array, so getDayOfWeek(getDayOfWeekIndex(d))
		// returns d.
		int index = 0;

		switch (day)
		{
			case Monday:
				index = 0;
				break;
			case Tuesday:
				index = 1;
				break;
			case Wednesday:
				index = 2;
				break;
			case Thursday:
				index = 3;
				break;
			case Friday:
				index = 4;
				break;
			case Saturday:
				index = 5;
				break;
			case Sunday:
				index = 6;
				break;
		}

		return index;
	}
}
