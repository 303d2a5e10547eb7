/*
 * Lists the delivery-day choices: weekdays only, weekend only, or the whole week.
 */
package dk.jalrolix.dispatch.time;

public enum DeliveryDays
{
	Weekdays, Weekend, AllWeek;
}
