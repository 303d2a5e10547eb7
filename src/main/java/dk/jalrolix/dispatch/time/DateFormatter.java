package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Objects;

public class DateFormatter
{
	/**
	 * The pattern has minutes but no seconds, so parseDateHour(formatDateHour(d)) drops seconds
	 * and milliseconds.
	 */
	private static final ThreadLocalSimpleDateFormat formatWhen =
		new ThreadLocalSimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public static final String UNDEFINED = "-";
	
	public static String formatDateOnly(LocalDate date)
	{
		// Throws NullPointerException on null; use formatDateOrNull or the onEmpty overload for
		// optional dates.
		return date.toString();
	}
	
	public static String formatDateOrNull(LocalDate date)
	{
		// Writes "-" for null, which parseDateOrNull reads back as null.
		return formatDateOnly(date, UNDEFINED);
	}
	
	public static String formatDateOnly(LocalDate date, String onEmpty)
	{
		return date != null ? date.toString() : onEmpty;
	}
	
	public static LocalDate parseDateOnly(String encoded) throws ParseException
	{
		// Expects ISO yyyy-MM-dd; bad input throws the unchecked DateTimeParseException, not the
		// declared ParseException.
		return LocalDate.parse(encoded);
	}

	/**
	 * Date decoding without throwing error when decoded str is undefined but simply outputs onEmpty default instead.
	 * @param encoded
	 * @param onEmpty
	 * @return
	 * @throws DateTimeParseException
	 */
	public static LocalDate parseDateOnly(String encoded, LocalDate onEmpty) throws DateTimeParseException
	{
		// Unlike the three-argument form, "-" is not treated as empty here and fails to parse.
		if(encoded==null || encoded.isBlank())
		{
			return onEmpty;
		}
		return LocalDate.parse(encoded);
	}

	/**
	 * Date decoding without throwing error when decoded str is undefined but simply outputs null instead.
	 * @param encoded
	 * @return
	 * @throws ParseException
	 */
	public static LocalDate parseDateOrNull(String encoded) throws ParseException
	{
		return parseDateOnly(encoded, null, UNDEFINED);
	}

	/**
	 * Date decoding without throwing error when decoded str is undefined but simply outputs onEmpty default instead.
	 * @param encoded
	 * @param onEmpty
	 * @param undefinedEncoding Textual represenation of nondefined date, e.g. a marker symbol like "-" used as saved date.
	 * @return
	 * @throws ParseException
	 */
	public static LocalDate parseDateOnly(String encoded, LocalDate onEmpty, String undefinedEncoding) throws ParseException
	{
		// Null, blank and the marker all map to onEmpty; any other text must be ISO yyyy-MM-dd.
		if(encoded==null || encoded.isBlank() || Objects.equals(encoded, undefinedEncoding))
		{
			return onEmpty;
		}
		return LocalDate.parse(encoded);
	}
	
	public static String formatDateHour(Date date)
	{
		return formatWhen.format(date);
	}
	
	public static String formatDateHour(Date date, String onEmpty)
	{
		return date != null ? formatWhen.format(date) : onEmpty;
	}
	
	public static Date parseDateHour(String encoded) throws ParseException
	{
		return formatWhen.parse(encoded);
	}
}
