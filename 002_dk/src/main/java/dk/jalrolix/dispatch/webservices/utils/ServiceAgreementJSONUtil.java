/*
 * Converts service agreements to and from JSON for the "serviceagreement" resource kind.
 * getResourceAsJSON writes the scalar fields, dates, visit frequency, visit hours, geolocations
 * and relations. getResource reads them back, looks up the customer through the stored
 * CustomerService and builds the agreement with ServiceAgreementFactory. Relations go through the
 * two static helpers, which use the keys "other" and "properties", with property keys taken from
 * ServiceRelationType constant names. Geolocations are handed to the GeoLocationJSONUtil held in a
 * field, in both directions.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceRelation;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAgreementJSONUtil extends ResourceJSONUtil<ServiceAgreement>{
	private CustomerService customerService;
	/**
	 * One shared instance that both writes the geolocation list in getResourceAsJSON and reads it
	 * in getResource.
	 */
	private GeoLocationJSONUtil util;

	public ServiceAgreementJSONUtil(CustomerService customerService, PropertyService propertyService) {
		super("serviceagreement");
		this.customerService = customerService;
		this.util = new GeoLocationJSONUtil();
	}
	
	/**
	 * Every element must hold "other" and a "properties" object, or getString or getJSONObject
	 * throws. Only keys that equal a ServiceRelationType constant name are kept, and any other key
	 * is dropped. The TreeMap orders the kept types by enum declaration order, because enums
	 * compare by ordinal.
	 */
	public static List<ServiceRelation> getServiceRelationsFromJSON(JSONArray array) throws JSONException{
		List<ServiceRelation> relations = new LinkedList<>();
    	for (int i=0; i<array.length();i++){
    		JSONObject o = array.getJSONObject(i);
    		String saId = o.getString("other");
    		JSONObject props = o.getJSONObject("properties");
    		Map<ServiceRelationType, String> rel = new TreeMap<>();
    		for (ServiceRelationType t : ServiceRelationType.values()){
    			// optString with a null default gives null for a missing key, so only types that
    			// are present go into the map.
    			String p = props.optString(t.name(), null);
    			if (p != null){
    				rel.put(t, p);
    			}
    		}
    		relations.add(new ServiceRelation(saId,rel));
    	}
    	return relations;
	}
	
	/**
	 * The inverse of getServiceRelationsFromJSON: the enum names become the property keys, so the
	 * output can be read back by that method.
	 */
	static JSONArray getServiceRelationsAsJSON(List<ServiceRelation> relations) throws JSONException{
		JSONArray a = new JSONArray();
		for (ServiceRelation r : relations){
			JSONObject o = new JSONObject();
			o.put("other", r.getOtherServiceAgreementId());
			JSONObject props = new JSONObject();
			for(ServiceRelationType t : r.getProperties()){
				props.put(t.name(), r.getProperty(t));
			}
			o.put("properties", props);
			a.put(o);
		}
		return a;
	}
	
	@Override
	protected JSONObject getResourceAsJSON(ServiceAgreement sa, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "ServiceAgreement");
		json.put("duration", sa.getDuration());
		json.put("customer", sa.getCustomerId());
		json.put("requiredemployees", sa.getRequiredEmployees());
		json.put("start", DateFormatter.formatDateOnly(sa.getStartDate()));
		json.put("end", DateFormatter.formatDateOnly(sa.getEndDate(), null));
		// Encodes the day groups returned by DayGroup.getDayGroups(), not a value taken from the
		// agreement.
		json.put("daygroups", DayGroup.encode(DayGroup.getDayGroups()));
		json.put("frequency", VisitFrequencyUtil.encodeFrequency(sa.getVisitFrequency()));
		json.put("visithours", HoursJSONConverter.toJSONObject(sa.getVisitHours()));
		json.put("description", sa.getDescription());
		json.put("geoLocations", util.getResourcesAsJSON(sa.getGeoLocations()));
		json.put("relations", getServiceRelationsAsJSON(sa.getRelations()));
		return json;
	}

	@Override
	protected ServiceAgreement getResource(String id, String sourceId, LocalDate date, Map<String, String> properties,
			Version v, JSONObject r) throws JSONException, ParseException {
		int duration = r.getInt("duration");
		String customerId = r.getString("customer");
		int requiredEmployees = r.getInt("requiredemployees");
    	LocalDate startDate;
    	LocalDate endDate = null;
    	// Any failure while parsing either date is printed and rethrown as a ParseException. The
    	// end date stays null when it is absent or blank.
    	try {
			startDate = DateFormatter.parseDateOnly(r.getString("start"));
			
			//the end date is optional
			if(r.has("end") && r.getString("end").trim().length() > 0){
				endDate = DateFormatter.parseDateOnly(r.getString("end"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			ParseException pe = new ParseException(e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
    	VisitFrequency freq = VisitFrequencyUtil.decodeFrequency(r.getString("frequency"));
    	Hours hours = HoursJSONConverter.hoursFromJSONObject(r.getJSONObject("visithours"));
    	String description = r.getString("description");
    	
    	List<ServiceRelation> relations = getServiceRelationsFromJSON(r.getJSONArray("relations"));
    	
    	// When "geoLocations" is absent the agreement gets an empty list instead of failing.
    	List<GeoLocation> locations = r.has("geoLocations") ?
    			this.util.getResourcesFromJSON(r.getJSONObject("geoLocations")) : new LinkedList<>();
    			
    	// The customer is looked up by the id read above, and the result is passed to the factory
    	// unchanged.
    	Customer customer = customerService.getResource(customerId);
		return ServiceAgreementFactory.createServiceAgreement(id,startDate,endDate,customer,description,freq,hours,duration,requiredEmployees,locations,properties,relations,v);
	}

}
