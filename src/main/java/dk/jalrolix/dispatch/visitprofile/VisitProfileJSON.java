/*
 * Converts visit profiles and visit-profile deltas to and from org.json objects. A delta travels
 * as a flat object holding the employee, comma-joined groups, date, part-of-day id and signed
 * count, and a batch wraps these in a "deltas" array. A profile is written as id, date range,
 * properties and a nested visitCount object of date, resource group, part-of-day id and employee,
 * each path ending in a count. Decoding needs a PartOfDayUtil to turn part ids back into PartOfDay
 * values, and it rebuilds a profile by replaying every stored count through
 * VisitProfileModifiable.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitProfileJSON {

	private static final String TO = "to";

	private static final String FROM = "from";

	/**
	 * What the innermost key of a profile counts, e.g. "employee" or "serviceAgreement".
	 */
	protected final String groupingKey;

	public VisitProfileJSON(String groupingKey) {
		this.groupingKey = groupingKey;
	}
	
	/**
	 * A delta whose encoding throws is printed and left out, so the array can be shorter than the
	 * input.
	 */
	public static JSONObject encode(Collection<VisitProfileDelta> deltas) throws JSONException
	{
		 JSONObject o = new JSONObject();
		 JSONArray a = new JSONArray();
		 
		deltas.forEach( delta -> {
					try {
						a.put(encodeDelta(delta));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		);
		
		o.put("deltas",a);
		return o;
	}
	
	/**
	 * Reads the "deltas" array written by encode and keeps its order; the first element that fails
	 * to parse aborts the whole call.
	 */
	public static Collection<VisitProfileDelta> decodeDeltas(JSONObject json, PartOfDayUtil partOfDayUtil) throws JSONException, ParseException {
		
		JSONArray a = json.getJSONArray("deltas");
		
		List<VisitProfileDelta> deltas = new LinkedList<>();
		
		for (int i = 0; i < a.length(); i++)
		{
			deltas.add(decodeDelta(a.getJSONObject(i), partOfDayUtil));
		}
		
		return deltas;
	}

	
	/**
	 * Group names are joined with commas, so a name that itself contains a comma decodes as two
	 * names.
	 */
	public static JSONObject encodeDelta(VisitProfileDelta delta) throws JSONException {
		JSONObject o = new JSONObject();
		
		o.put("employee",delta.getEmployeeId());
		o.put("groups", String.join(",", delta.getResourceGroup()));
		o.put("date", DateFormatter.formatDateOnly(delta.getDate()));
		o.put("part", delta.getPartOfDay().getId());
		o.put("delta",delta.getDelta());
		
		
		return o;
	}
	
	/**
	 * Set.of rejects duplicates, so a groups string naming the same group twice makes this throw
	 * IllegalArgumentException.
	 */
	public static VisitProfileDelta decodeDelta(JSONObject json, PartOfDayUtil partOfDayUtil) throws JSONException, ParseException {
		
		String employee = json.getString("employee");
		LocalDate date = DateFormatter.parseDateOnly(json.getString("date")); 
		PartOfDay part = partOfDayUtil.getTimeSlot(json.getString("part"));
		int delta = json.getInt("delta");
		Set<String> groups = Set.of(json.getString("groups").split(","));
		
		return new VisitProfileDelta(groups, date, part, employee, delta);
	}
	
	
	/**
	 * Reads the "from" date in the form encode(VisitProfile) writes; getTo does the same for "to".
	 */
	public static LocalDate getFrom(JSONObject json) throws ParseException, JSONException
	{
		return DateFormatter.parseDateOnly(json.getString(FROM));
	}
	
	
	public static LocalDate getTo(JSONObject json) throws ParseException, JSONException
	{
		return DateFormatter.parseDateOnly(json.getString(TO));
	}
	
	/**
	 * For a date with group g1, part id p and employee e1 counted twice, visitCount holds {date:
	 * {g1: {p: {e1: 2}}}}, with the date formatted by DateFormatter.
	 */
	public static JSONObject encode(VisitProfile p) throws JSONException {
		JSONObject o = new JSONObject();
		
		o.put("id", p.getId());
		o.put("from",DateFormatter.formatDateOnly(p.getFrom()));
		o.put("to",DateFormatter.formatDateOnly(p.getTo()));
		o.put("properties",ResourceUtil.encodeProperties(p.getProperties()));
		

		JSONObject dates = new JSONObject();

		Map<LocalDate, Map<String, Map<PartOfDay, Map<String, Integer>>>> visitCount = p.visitCount;

		for (Map.Entry<LocalDate, Map<String, Map<PartOfDay, Map<String, Integer>>>>  byDate : visitCount.entrySet())
		{
			 JSONObject date = new JSONObject();
			
			 for (Map.Entry<String, Map<PartOfDay, Map<String, Integer>>>  byResourceGroup : byDate.getValue().entrySet())
			 {
				 JSONObject resourceGroup = new JSONObject();
				 
				 for (Map.Entry<PartOfDay, Map<String, Integer>>  byPartOfDay : byResourceGroup.getValue().entrySet())
				 {
					 JSONObject partOfDay = new JSONObject();
					 
					 for (Map.Entry<String, Integer>  byEmployee : byPartOfDay.getValue().entrySet())
					 {
						partOfDay.put(byEmployee.getKey(), byEmployee.getValue());
					 }
					 resourceGroup.put(byPartOfDay.getKey().getId(), partOfDay);
					 
					 
				 }
				 
				 date.put(byResourceGroup.getKey(), resourceGroup);
				 
			 }
			 
			 dates.put(DateFormatter.formatDateOnly(byDate.getKey()),date);
			
		}
		
		o.put("visitCount", dates);
		return o;
	}
	
	public static VisitProfile decode(JSONObject json, PartOfDayUtil partOfDayUtil) throws JSONException, ParseException {
		
		Map<String, String> properties = ResourceUtil.decodeProperties(json.getString("properties"));
		
		String id = json.getString("id");
		LocalDate from = DateFormatter.parseDateOnly(json.getString("from"));
		LocalDate to = DateFormatter.parseDateOnly(json.getString("to"));

		
		// The profile starts empty under a null version; wrapping it in VisitProfileModifiable
		// makes applyCount available to fill it.
		VisitProfileModifiable profile = new VisitProfileModifiable(
				new VisitProfile(id,from,to,properties,Version.getNullVersion())
				);
		
		JSONObject byDate = json.getJSONObject("visitCount");
		Iterator <?> dates = byDate.keys();
		
		
		while (dates.hasNext())
		{
			Object oDate = dates.next();
			
			// Keys that are not strings are skipped at every level of the nesting.
			if (oDate instanceof String)
			{
				String date = (String) oDate;
				
				
		    	JSONObject byResourceGroup  = byDate.getJSONObject(date);
		    	Iterator <?> resourceGroups= byResourceGroup.keys();
		    	
		    	 while (resourceGroups.hasNext())
		    	 {
		    		Object oResourceGroup  = resourceGroups.next();
		    		
		    		if (oResourceGroup instanceof String)
		    		{
		    			String resourceGroup = (String) oResourceGroup;
		    			
		    			
		    			JSONObject byPartOfDay = byResourceGroup.getJSONObject(resourceGroup);
		    			Iterator <?> partsOfDay = byPartOfDay.keys();
		    			
		    			while (partsOfDay.hasNext())
		    			{
		    				Object				oPartOfDay = partsOfDay.next();
		    				
		    				if (oPartOfDay instanceof String)
		    				{
								String partOfDay = (String) oPartOfDay;
								
								JSONObject byEmployee = byPartOfDay.getJSONObject(partOfDay);
								
								Iterator <?>employees = byEmployee.keys();
								while (employees.hasNext())
								{
									Object oEmployee = employees.next();
									
									if (oEmployee instanceof String)
									{
										String employee = (String) oEmployee;
										int count = byEmployee.getInt(employee);
										
										LocalDate d = DateFormatter.parseDateOnly(date);
										// Turns the part-of-day id written by encode back into a
										// PartOfDay through partOfDayUtil.
										PartOfDay p = partOfDayUtil.getTimeSlot(partOfDay);
										
										// Each stored count goes back through applyCount: a
										// positive count is added at getAggregationDate of its
										// date, while a zero or negative count only subtracts from
										// what is already there.
										profile.applyCount(d, resourceGroup, p, employee, count);
										
									}
								}
								
		    				}
		    			}
		    			
		    		}
		    	}
			}	
				
		}


		// The modifiable wrapper is returned typed as a plain VisitProfile.
		return profile;
	}


}
