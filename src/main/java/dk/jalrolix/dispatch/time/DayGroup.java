/*
 * Fixed catalogue of two named day groups, built once in the static block: "Week days" (Monday to
 * Friday) and "Week end" (Saturday and Sunday). Lookups scan that list in order to find a group by
 * member day or by name. encode and decode convert a list of groups to a comma-separated string of
 * names and back. Equality and hashing use only the name, and the private constructors mean no
 * other groups can be created.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DayGroup
{
	/**
	 * getDayGroups returns this list itself rather than a copy.
	 */
	@MultiTenantSafe
	private static final LinkedList<DayGroup> dayGroups;
	
	static
	{
		LinkedList<DayGroup> groups = new LinkedList<DayGroup>();
		List<DayOfWeek> weekdays = Arrays.asList(
			DayOfWeek.Monday, DayOfWeek.Tuesday, DayOfWeek.Wednesday, DayOfWeek.Thursday, DayOfWeek.Friday);
		List<DayOfWeek> weekend = Arrays.asList(
			DayOfWeek.Saturday, DayOfWeek.Sunday);
		groups.add(new DayGroup("Week days", weekdays));
		groups.add(new DayGroup("Week end", weekend));
		dayGroups = groups;
	}
	
	public static List<DayGroup> getDayGroups()
	{
		return dayGroups;
	}
	
	/**
	 * Returns the first group that contains the day, or null if none does. With the two built-in
	 * groups each day belongs to exactly one, so Saturday gives "Week end".
	 */
	public static DayGroup getDayGroup(DayOfWeek d)
	{
		DayGroup dayGroup = null;
		
		// TODO: Consider a more efficient way of indexing.
		for (DayGroup dg : getDayGroups())
		{
			if(dg.includes(d))
			{
				dayGroup = dg;
				break;
			}
		}
		return dayGroup;
	}
	
	public String name()
	{
		return name;
	}
	private String name;
	private DayOfWeek[] days;

	private DayGroup(String name, DayOfWeek... days)
	{
		this.name = name;
		this.days = days;
	}

	private DayGroup(String name, List<DayOfWeek> days)
	{
		this.name = name;
		this.days = days.toArray(new DayOfWeek[0]);
	}

	public DayOfWeek[] days()
	{
		return days;
	}

	/**
	 * Exact, case-sensitive name match; an unknown or null name gives null.
	 */
	public static DayGroup getDayGroup(String name)
	{
		for (DayGroup dg : getDayGroups())
		{
			if (dg.name().equals(name))
			{
				return dg;
			}

		}

		return null;
	}

	public boolean includes(DayOfWeek day)
	{
		for (DayOfWeek d : days)
		{
			if (d.equals(day))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Joins the names with commas and drops the trailing comma. For example, [Week days, Week end]
	 * gives "Week days,Week end", and an empty list gives "".
	 */
	public static String encode(List<DayGroup> dayGroups)
	{
		StringBuffer sb = new StringBuffer();
		for (DayGroup dg : dayGroups)
		{
			sb.append(dg.name()).append(",");
		}
		if(sb.length()>0)
		{
			sb.deleteCharAt(sb.length()-1);
		}
		
		return sb.toString();
	}
	
	/**
	 * Splits on commas without trimming, so " Week end" matches nothing. Unknown names are
	 * skipped, repeated names add the group again, and null gives an empty list.
	 */
	public static List<DayGroup> decode(String daygroups)
	{
		List<DayGroup> dayGroups = new LinkedList<>();
		if (daygroups != null)
		{
			for (String id : daygroups.split(","))
			{
				for (DayGroup dg : getDayGroups())
				{
					if (id.equals(dg.name()))
					{
						dayGroups.add(dg);
					}
				}
			}
		}
		
		return dayGroups;
	}
	
	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		// Expects another DayGroup, because the argument is cast without a type check.
		return ((DayGroup)other).name.equals(name);
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
