package dk.jalrolix.dispatch.util;

import dk.jalrolix.dispatch.time.TimeUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

public class ThreadLocalSimpleDateFormat {

	private final ThreadLocal<SimpleDateFormat> format;

	/**
	 * Creates a ThreadLocalSimpleDateFormat.
	 * @param dateformat - string that defines the date format e.g. "yyyyMMdd"
	 */
	public ThreadLocalSimpleDateFormat(final String dateformat) {
		// SimpleDateFormat is not thread-safe, so each thread lazily builds its own instance from
		// the pattern. A bad pattern fails on first use in a thread, not here.
		format = new ThreadLocal<SimpleDateFormat>() {
			@Override protected SimpleDateFormat initialValue() {
				return new SimpleDateFormat(dateformat);
			}
		};

	}

	/**
	 * @param date date to format
	 * @return formatted date
	 */
	public String format(Date date) {
		return format.get().format(date);
	}

	/**
	 * @param date date to format
	 * @return formatted date
	 */
	public String format(LocalDate date) {
		return format.get().format(TimeUtility.asDate(date));
	}

	/**
	 * @param date date to format
	 * @return formatted date
	 */
	public String format(Object date) {
		// DateFormat accepts a Date or a Number here; any other type throws
		// IllegalArgumentException.
		return format.get().format(date);
	}

	/**
	 *
	 * @param string to parse to Date
	 * @return parsed date
	 * @throws ParseException
	 */
	public Date parse(String string) throws ParseException {
		return format.get().parse(string);
	}

	/**
	 *
	 * @param string to parse to LocalDate
	 * @return parsed date
	 * @throws ParseException
	 */
	public LocalDate parseLocal(String string) throws ParseException {
		return TimeUtility.asLocalDate(format.get().parse(string));
	}

}
