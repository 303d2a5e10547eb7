/*
 * Estimates the minutes per day actually delivered, averaged over the frequency's standard period
 * and multiplied by the number of employees.
 */
package dk.jalrolix.dispatch.time;

import java.util.List;
import java.util.Map;

public class FulfillmentRealised
{
	private int minutes;
	private int employees;
	private VisitFrequency frequency;
	private Map<DayOfWeek, DeviatingWhen> deviationMap;
	private List<DayGroup> dayGroups;

	public FulfillmentRealised(int minutes, VisitFrequency freq, Map<DayOfWeek, DeviatingWhen> deviationMap, int employees, List<DayGroup> dayGroups)
	{
		this.minutes = minutes;
		this.frequency = freq;
		this.deviationMap = deviationMap;
		this.employees = employees;
		this.dayGroups = dayGroups;
	}

	public int getTimePeriodInDays()
	{
		return frequency.getStandardPeriod();
	}

	public double getMinutesPerDay()
	{
		double m = minutes;
		// Daily frequencies ignore minutes and sum the effective durations in deviationMap
		// instead; for example, five days of 30 minutes give 150.
		if(frequency.getKind()==VisitFrequency.Kind.Daily)
		{
			m = deviationMap.values().stream().map(DeviatingWhen::getDeviatingWhen).map(When::getDuration).mapToInt(i->i).sum();
		}
		else if (VisitFrequencyUtil.hideIfRouteIsInactive(frequency) && dayGroups != null) //for cases where something only needs to be delivered in e.g. week days
		{
			// Scales the minutes by the share of the week the groups cover. For example, 70
			// minutes with "Week days" (5 days) gives 70 × 5/7 = 50.
			int days = dayGroups.stream().map(dg -> dg.days().length).mapToInt(Integer::intValue).sum();
			m *= ((double)days / 7);
		}
		
		m *= employees;
		
		// Divides by the standard period. For example, 50 minutes with 2 employees over 7 days
		// gives 100/7, about 14.3; a zero period yields Infinity or NaN rather than an exception.
		return m / getTimePeriodInDays();
	}
}
