/*
 * Reads optional numeric parameters from a request property map: "since" as an int, a long or a
 * millisecond Date, "historicversion" as an int, and "limit" as an int. An absent key gives null.
 * A value that fails to parse raises a ResourceException with reason BAD_REQUEST, except in
 * getVersionDate, which returns null for any value that is not all digits.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.au.perpos.core.webservice.ResourceException;

import java.util.Date;
import java.util.Map;

public class VersionUtil {
	/**
	 * "12" gives 12, while "12.5" or "3000000000" (beyond int range) throw BAD_REQUEST.
	 * getLongVersion accepts the latter.
	 */
	public static Integer getVersion(Map<String, String> prop) throws ResourceException{
		int version = 0;
		String since = prop.get("since");
		if (since != null)
		{
			try
			{
				version = Integer.parseInt(since);
				return version;
			}
			catch (NumberFormatException ex)
			{
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Version number format error: "+since);
			}
		}
		return null;
	}
	
	public static Date getVersionDate(Map<String, String> prop) throws ResourceException{
		Date version = null;
		String since = prop.get("since");
		// Only all-digit values are parsed, so "-5" or "abc" return null rather than an error. A
		// digit string beyond long range, such as twenty nines, still fails parseLong and becomes
		// BAD_REQUEST.
		if (since != null && since.matches("\\d+"))
		{
			try
			{
				// The number is taken as milliseconds since the epoch, so "1000" gives one second
				// after it.
				version = new Date(Long.parseLong(since));
				return version;
			}
			catch (NumberFormatException ex)
			{
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Version number format error: "+since);
			}
		}
		return null;
	}
	
	
	
	public static Integer getHistoricVersion(Map<String, String> prop) throws ResourceException{
		int version = 0;
		// The value is held in a variable named since but is read from the "historicversion" key.
		String since = prop.get("historicversion");
		if (since != null)
		{
			try
			{
				version = Integer.parseInt(since);
				return version;
			}
			catch (NumberFormatException ex)
			{
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Version number format error: "+since);
			}
		}
		return null;
	}
	
	public static Long getLongVersion(Map<String, String> prop) throws ResourceException{
		long version = 0;
		String since = prop.get("since");
		if (since != null)
		{
			try
			{
				version = Long.parseLong(since);
				return version;
			}
			catch (NumberFormatException ex)
			{
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Version number format error: "+since);
			}
		}
		return null;
	}
	
	/**
	 * "50" gives 50, and a missing "limit" gives null. Zero and negative values pass through
	 * unchecked.
	 */
	public static Integer getLimit(Map<String, String> prop) throws ResourceException{
		String limit = prop.get("limit");
		if (limit != null)
		{
			try
			{
				return Integer.parseInt(limit);
			}
			catch (NumberFormatException ex)
			{
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Limit number format error: "+limit);
			}
		}
		return null;
		
	}
}
