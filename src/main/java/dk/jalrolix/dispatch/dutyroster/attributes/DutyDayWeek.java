/*
 * Shows the week-of-year number of a duty day's date inside a translated "WEEK" text, under the id
 * "week" unless another id is given.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DutyDayWeek extends AbstractResourceAttribute<DutyDay>
{
	public static final String DEFAULT_ID = "week";
	
	public DutyDayWeek()
	{
	  super(DEFAULT_ID);
	}
	
	public DutyDayWeek(String id)
	{
    super(id);
  }
	
	@Override
	public Object getAttribute(DutyDay dutyDay)
	{
		GregorianCalendar calendar = TimeUtility.asGregorian(dutyDay.getDate());
	  // The number replaces a {0} placeholder in the translated text; the calendar's
	  // first-day-of-week and minimal-days settings decide which week a date near the turn of the
	  // year gets.
	  return translate("WEEK").replace("{0}", Integer.toString(calendar.get(Calendar.WEEK_OF_YEAR))); 
	}
}
