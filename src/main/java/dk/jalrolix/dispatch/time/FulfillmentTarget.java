/*
 * Planned fulfillment: minutes per visit, a visit frequency, the weekdays it applies to and a part
 * of day. getMinutesPerDay averages the planned minutes over the frequency's standard period.
 * Equality and hashing use minutes, frequency and days but not the part of day.
 */
package dk.jalrolix.dispatch.time;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FulfillmentTarget
{
	private final int minutes;
	private final VisitFrequency frequency;
	private final EnumSet<DayOfWeek> daysOfWeek;
	private final PartOfDay dayTimeInterval;

	public FulfillmentTarget(int minutes, VisitFrequency freq, List<DayOfWeek> daysOfWeek, PartOfDay dayTimeInterval)
	{
		this.minutes = minutes;
		this.frequency = freq;
		// EnumSet.copyOf copies the list and drops duplicate days; it throws
		// IllegalArgumentException for an empty list, since no element type can be taken from it.
		this.daysOfWeek = EnumSet.copyOf(daysOfWeek);
		this.dayTimeInterval = dayTimeInterval;	
	}
	
	public PartOfDay getDayTimeInterval()
	{
		return dayTimeInterval;
	}
	
	public int getMinutes()
	{
		return minutes;
	}
	
	public int getTimePeriodInDays()
	{
		return frequency.getStandardPeriod();
	}

	public double getMinutesPerDay()
	{
		// Visits per period times minutes per visit; a daily frequency also multiplies by the
		// number of days. For example, count 1, 30 minutes and five days over 7 days give 150/7,
		// about 21.4.
		int m = frequency.count() * getMinutes();
		if (frequency.getKind() == VisitFrequency.Kind.Daily)
		{
			m *= daysOfWeek.size();
		}

		return (double) m / getTimePeriodInDays();
	}

	public VisitFrequency getFrequency()
	{
		return frequency;
	}

	public Set<DayOfWeek> getDaysOfWeek()
	{
		// Returns the internal set itself, not a copy.
		return daysOfWeek;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((daysOfWeek == null) ? 0 : daysOfWeek.hashCode());
		result = prime * result + ((frequency == null) ? 0 : frequency.hashCode());
		result = prime * result + minutes;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof FulfillmentTarget))
		{
			return false;
		}
		FulfillmentTarget other = (FulfillmentTarget) obj;

		return (minutes == other.minutes && Objects.equals(daysOfWeek, other.daysOfWeek) && Objects.equals(frequency, other.frequency));
	}
}
