/*
 * Adds changes to VisitProfile by editing the inherited visitCount map, which nests date, resource
 * group, part of day and employee down to a count. Signed counts are routed to plusCount or
 * minusCount. Deltas apply only inside the profile's from–to range, and aggregateDates folds older
 * daily entries onto the Monday of their week.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.time.PartOfDay;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class VisitProfileModifiable extends VisitProfile {

	
	public VisitProfileModifiable(VisitProfile profile)
	{
		super(profile);
	}
	
	public void applyCount(LocalDate date, Set<String> resourceGroups, PartOfDay partOfDay, String employeeId, int n)
	{
		resourceGroups.forEach (
						rsourceGroup-> 
							applyCount(date, rsourceGroup, partOfDay, employeeId, n)
						); 
	}
	
	/**
	 * A positive n adds n; a zero or negative n subtracts its absolute value, so n of -3 removes
	 * up to three visits.
	 */
	public void applyCount(LocalDate date, String resourceGroup, PartOfDay partOfDay, String employeeId, int n)
	{
		if (n> 0)
			plusCount(date, resourceGroup, partOfDay, employeeId, n);
		else
			minusCount(date, resourceGroup, partOfDay, employeeId, -n);
	}
	
	/**
	 * Missing levels are created on demand, so the first count for an employee simply stores n.
	 */
	private void plusCount(LocalDate date, String resourceGroup, PartOfDay partOfDay, String employeeId, int n)
	{
		LocalDate week = getAggregationDate(date);
		
		Map<String, Map<PartOfDay, Map<String, Integer>>> byWeek = visitCount.computeIfAbsent(week, x -> new HashMap<>());
		Map<PartOfDay, Map<String,Integer>> byResourceGroup = byWeek.computeIfAbsent(resourceGroup, x -> new HashMap<>());
		Map<String,Integer> byPartOfDay = byResourceGroup.computeIfAbsent(partOfDay, x -> new HashMap<>());
		byPartOfDay.compute(employeeId, (id, count) -> count != null ? count+n : n);
	}

	
	/**
	 * Only existing entries are touched. A count at or below n is dropped rather than going
	 * negative, so 3 minus 5 removes the employee, and each level left empty is removed too.
	 */
	private void minusCount(LocalDate date, String resourceGroup, PartOfDay partOfDay, String employeeId, int n)
	{
		LocalDate week = getAggregationDate(date);
		
		visitCount.computeIfPresent(week, (x, byWeek) -> 
				{ 
					byWeek.computeIfPresent(resourceGroup, (y,byResourceGroup) -> 
										{ 
											byResourceGroup.computeIfPresent(partOfDay, (z, byPartOfDay) -> 
																				{ byPartOfDay.computeIfPresent(employeeId, (w, count) -> count > n ? count-n : null);
																				 	return byPartOfDay.isEmpty() ? null : byPartOfDay; 
																				 });
											return byResourceGroup.isEmpty() ? null : byResourceGroup; 
										});
					return byWeek.isEmpty() ? null : byWeek;
			
				});

	}

	
	/**
	 * Dates outside from..to, both ends inclusive, are ignored; the check does not depend on the
	 * group, so either every group of the delta changes or none does.
	 */
	public void applyDelta(VisitProfileDelta delta)
	{
		delta.getResourceGroup().forEach( rg ->   { 
			if (!delta.getDate().isBefore(getFrom()) && !delta.getDate().isAfter(getTo()))
				applyCount(delta.getDate(), rg, delta.getPartOfDay(), delta.getEmployeeId(), delta.getDelta());
			}
		);
	}
	

	public void applyDeltas(Collection<VisitProfileDelta> deltas) {
		deltas.forEach(this::applyDelta);
	}
	
	/**
	 * Moves every non-Monday date before untilNotIncluded onto the Monday of its week; a Wednesday
	 * holding two visits for an employee adds two to that Monday's entry.
	 */
	protected void aggregateDates(LocalDate untilNotIncluded)
	{
		// Dates are collected first because the loop removes entries from visitCount, which would
		// break an open iteration over its key set.
		List<LocalDate> excessDates = visitCount.keySet().stream().filter(untilNotIncluded::isAfter).filter(d->!d.getDayOfWeek().equals(DayOfWeek.MONDAY)).collect(Collectors.toList());
		
		for (LocalDate d :excessDates)
		{
			LocalDate weekAnchor = d.with(DayOfWeek.MONDAY);

			Map<String, Map<PartOfDay, Map<String, Integer>>> byDate =  visitCount.remove(d);

			for (Map.Entry<String, Map<PartOfDay, Map<String, Integer>>>  byResourceGroup : byDate.entrySet())
			{
				String resourceGroup = byResourceGroup.getKey();
				for (Map.Entry<PartOfDay, Map<String, Integer>>  byPartOfDay : byResourceGroup.getValue().entrySet())
				{
					PartOfDay partOfDay = byPartOfDay.getKey();
					for (Map.Entry<String, Integer>  byEmployee : byPartOfDay.getValue().entrySet())
					{
						String employee = byEmployee.getKey();
						int count = byEmployee.getValue();
						
						// Re-adding goes through plusCount, which places the count by
						// getAggregationDate of the Monday.
						applyCount(weekAnchor, resourceGroup,partOfDay, employee, count);
						
					}
					
				}
				
			}
		}
		
	
		
	}
}
