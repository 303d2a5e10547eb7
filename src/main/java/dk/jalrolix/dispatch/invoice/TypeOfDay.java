/*
 * Day categories for pricing; UNKNOWN is returned when no holiday data is set.
 */
package dk.jalrolix.dispatch.invoice;

public enum TypeOfDay {
 
   UNKNOWN,
   WEEKDAY, 
   SATURDAY, 
   SUNDAY_OR_HOLIDAY;
	
}
