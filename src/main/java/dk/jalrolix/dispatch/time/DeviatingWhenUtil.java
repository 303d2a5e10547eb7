package dk.jalrolix.dispatch.time;

import java.time.LocalDate;
import java.util.Map;

public class DeviatingWhenUtil
{	
	/**
	 * Precedence: a deviation for the exact date, then one for its weekday, then defaultWhen. Both
	 * maps must be non-null.
	 */
	public static When getWhen(LocalDate onThisDate, WhenDate defaultWhen, Map<LocalDate, DeviatingWhen> deviationDays, Map<DayOfWeek, DeviatingWhen> deviations)
	{
		DayOfWeek dayOfWeek = DayOfWeek.getDayOfWeek(onThisDate);
		DeviatingWhen dw = deviationDays.get(onThisDate);

		//dw==null if no day is registered in deviationDays. If so then get the given deviation for the given day of the week.
		if (dw == null)
		{
			dw = deviations.get(dayOfWeek);
		}

		When myWhen = dw != null ? dw.getDeviatingWhen() : null;

		return myWhen != null ? myWhen : defaultWhen;
	}

	/**
	 * Same precedence without date-specific deviations.
	 */
	public static When getWhen(DayOfWeek dayOfWeek, WhenDate defaultWhen, Map<DayOfWeek, DeviatingWhen> deviations)
	{
		DeviatingWhen dw = deviations.get(dayOfWeek);
		When myWhen = dw != null ? dw.getDeviatingWhen() : null;

		return myWhen != null ? myWhen : defaultWhen;
	}
}
