/*
 * Looks up localized day names, weekday abbreviations and recurrence phrases from a resource
 * bundle named after this class. The bundle is read through UTF8Control once at class load, and
 * every accessor reads that shared bundle.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.language.UTF8Control;

import java.util.ResourceBundle;

public class TimeMessages {

	@MultiTenantSafe
	private static final ResourceBundle constants = ResourceBundle.getBundle(TimeMessages.class.getName(),new UTF8Control());

	private static ResourceBundle constants() {
		return constants;
	};

	/**
	 * Day messages
	 */

	public static String monday(){
		// getString throws MissingResourceException when a key is absent from the bundle.
		return constants().getString("MONDAY");
	}
	public static String tuesday(){
		return constants().getString("TUESDAY");
	}
	public static String wednesday(){
		return constants().getString("WEDNESDAY");
	}
	public static String thursday(){
		return constants().getString("THURSDAY");
	}
	public static String friday(){
		return constants().getString("FRIDAY");
	}
	public static String saturday(){
		return constants().getString("SATURDAY");
	}
	public static String sunday(){
		return constants().getString("SUNDAY");
	}

	public static String mon(){
		return constants().getString("MON");
	}
	public static String tues(){
		return constants().getString("TUE");
	}
	public static String wednes(){
		return constants().getString("WED");
	}
	public static String thurs(){
		return constants().getString("THU");
	}
	public static String fri(){
		return constants().getString("FRI");
	}
	public static String satur(){
		return constants().getString("SAT");
	}
	public static String sun(){
		return constants().getString("SUN");
	}
	public static String daily(){return constants().getString("DAILY");}
	/**
	 * The literal "{0}" is replaced by "x. " when x is above 1, e.g. 3 gives "3. ", and by nothing
	 * for 1 or less.
	 */
	public static String everyXWeek(int x) {
		String s = constants().getString("EVERY_X_WEEK");
		String f = "";
		if (x > 1) {
			f = x + ". ";
		}
		s = s.replace("{0}",f);
		return s;
	}
	/**
	 * Same substitution as everyXWeek.
	 */
	public static String everyXMonth(int x) {
		String s = constants().getString("EVERY_X_MONTH");
		String f = "";
		if (x > 1) {
			f = x + ". ";
		}
		s = s.replace("{0}",f);
		return s;
	}
	/**
	 * 1 or less falls back to the daily text, so the "{0}" form only gets numbers of 2 or more.
	 */
	public static String everyXDay(int x) {
		if (x <= 1) {
			return daily();
		} else {
			String s = constants().getString("EVERY_X_DAY");
			s = s.replace("{0}",x + ". ");
			return s;
		}
	}
	public static String undefined() {
		return constants().getString("UNDEFINED");
	}
}
