/*
 * Converts service visits to and from JSON for the "servicevisit" resource kind, and adds related
 * data to list responses. getResource resolves the visit's agreement and customer before building
 * it, and may wrap it as a repeated visit. getResourceAsJSON writes either the agreement id or the
 * customer id. addPiggyBag attaches distances, violations and notes depending on the type of
 * resource the list was fetched for. addAdditionalFields embeds a geolocation or customer object
 * when asked to. The validation, distance, property and note services are set only by the
 * six-argument constructor, and each piggy-bag helper returns early when its service is null.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.activity.TransportServiceVisitUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceVisitJSONUtil extends ResourceJSONUtil<ServiceVisit>{

	/**
	 * Keys under which the piggy-bag helpers put their arrays in the response object.
	 */
	public static final String PIGGYBAG_NOTES = "notes";
	public static final String PIGGYBAG_VIOLATIONS = "violations";
	public static final String PIGGYBAG_GEODISTANCES = "geodistances";
	
	/**
	 * Names a caller may put in additionalFields; each is also the key under which the embedded
	 * object is written.
	 */
	public static final String FIELD_GEOLOCATION = "geolocation";
	public static final String FIELD_CUSTOMER = "customer";
	
	/**
	 * The same string as FIELD_CUSTOMER, so on one JSON object a written customer id and an
	 * embedded customer object share the key "customer", and the one put last remains.
	 */
	private static final String CUSTOMER = "customer";
	private static final String SERVICEAGREEMENT = "serviceagreement";
	
	private CustomerService customerService;
	private ServiceAgreementService serviceAgreementService;
	/**
	 * These four stay null when the two-argument constructor is used.
	 */
	private ValidationService validationService;
	private NoteService noteService;
	private GeoDistanceService geoDistanceService;
	private PropertyService propertyService;
	
	private ViolationJSONUtil violationUtil = new ViolationJSONUtil();
	private GeoDistanceJSONUtil distanceUtil = new GeoDistanceJSONUtil();
	private NoteJSONUtil noteUtil = new NoteJSONUtil();
	
	/**
	 * Leaves validation, distance, property and note services null, so addPiggyBag adds nothing
	 * through this constructor.
	 */
	public ServiceVisitJSONUtil(CustomerService customerService, ServiceAgreementService serviceAgreementService) {
		super("servicevisit");
		this.customerService = customerService;
		this.serviceAgreementService = serviceAgreementService;
	}
	
	public ServiceVisitJSONUtil(CustomerService customerService, ServiceAgreementService serviceAgreementService,
			ValidationService validationService, GeoDistanceService geoDistanceService, PropertyService propertyService, NoteService noteService) {
		this(customerService, serviceAgreementService);
		this.validationService = validationService;
		this.geoDistanceService = geoDistanceService;
		this.propertyService = propertyService;
		this.noteService = noteService;
	}

	@Override
	protected ServiceVisit getResource(String id, String sourceId, LocalDate date, Map<String, String> properties,
			Version v, JSONObject r) throws JSONException {
		
		// "origin" must be the exact name of a ServiceVisit.Origin constant, or valueOf throws
		// IllegalArgumentException.
		ServiceVisit.Origin currentOwner = ServiceVisit.Origin.valueOf(r.getString("origin"));
		String routeId = r.has("route") ? r.getString("route") : null;
		
		int from = r.getInt("from");
		int  duration = r.getInt("duration");
		// The day comes from the date parameter, and "from" and "duration" from the body.
		WhenDate when = new WhenDate(date, from, duration);
		
		String saId = r.has(SERVICEAGREEMENT) ? r.getString(SERVICEAGREEMENT) : null;
		String customerId = r.has(CUSTOMER) ? r.getString(CUSTOMER) : null;
		ServiceAgreement sa = null;
		Customer customer = null;
		// The agreement's customer takes priority. The "customer" id is used only when there is no
		// agreement id, the agreement is not found, or the agreement returns a null customer.
		if(saId != null){
			sa = serviceAgreementService.getResource(saId);
			if(sa != null) customer = sa.getCustomer();
			else log.log(Level.WARNING, "Could not find serviceagreement for visit="+id+", sa="+saId);
		}
		if(customer == null && customerId != null){
			customer = customerService.getResource(customerId);
		}
		
		//If it was unresolvable
		if(customer == null){
			log.log(Level.WARNING, "Could not find customer for visit="+id+", sa="+saId+", customer="+customerId);
		}
		
		ServiceVisit visit = ServiceVisitFactory.createServiceVisit(currentOwner, id, customer, sa, routeId, when, properties, v);
		
		//Try to convert to repeated visit
		if(visit.getCurrentOwner() == ServiceVisit.Origin.Rota && visit.getOrigin() == ServiceVisit.Origin.Calendar){
			// Currently owned by Rota but with a Calendar origin, so the visit is replaced by its
			// RepeatedServiceVisit form.
			visit = RepeatedServiceVisit.createRepeatedVisit(visit);
		};
		return visit;
	}

	@Override
	protected JSONObject getResourceAsJSON(ServiceVisit v, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		
		// org.json's put with a null value removes the key, so "sourceId" and "route" are left out
		// when the agreement id or route id is null.
		json.put("sourceId", v.getServiceAgreementId());
		
		json.put("route", v.getRouteId());
		
		json.put("origin", v.getCurrentOwner().name());
		json.put("desc", v.getDescription());
		
		String sa = v.getServiceAgreementId();
		// Only one of the two ids is written. getResource handles both, trying the agreement
		// first.
		if(sa != null){
			json.put(SERVICEAGREEMENT, sa);
		}else{
			json.put(CUSTOMER, v.getCustomerId());
		}
		
		WhenDate w = v.when();
		json.put("date", DateFormatter.formatDateOnly(w.getLocalDate()));
		json.put("from", w.getFrom());
		json.put("duration", w.getDuration());
		
		return json;
	}

	@Override
	public void addPiggyBag(Class<? extends AbstractResource> sourceType, List<ServiceVisit> list, JSONObject json) throws JSONException{
		if(Objects.equals(sourceType, Route.class)) addPiggyBagDistances(list, json);
		if(Objects.equals(sourceType, Route.class) ||Objects.equals(sourceType, Customer.class)){ 
			addPiggyBagViolations(list, json);
			addPiggyBagNotes(list, json);
		}
	}

	@Override
	public void addAdditionalFields(ServiceVisit r, JSONObject json, Set<String> additionalFields) throws JSONException {
		if(additionalFields.contains(FIELD_GEOLOCATION)){
			addGeoLocation(r.getGeoLocation(), json);
		}
		if(additionalFields.contains(FIELD_CUSTOMER)){
			addCustomer(r.getCustomer(), json);
		}
	}
	
	/**
	 * Add geolocation to response
	 * @param location
	 * @param json
	 * @throws JSONException
	 */
	private void addGeoLocation(GeoLocation location, JSONObject json) throws JSONException{
		json.put(FIELD_GEOLOCATION, new GeoLocationJSONUtil().getResourceAsJSON(location));
	}
	
	/**
	 * Add customer to response
	 * @param customer
	 * @param json
	 * @throws JSONException
	 */
	private void addCustomer(Customer customer, JSONObject json) throws JSONException{
		json.put(FIELD_CUSTOMER, new CustomerJSONUtil().getResourceAsJSON(customer));
	}
	
	/**
	 * Add distances to the piggy bag
	 * @param list
	 * @param json
	 * @throws JSONException
	 */
	private void addPiggyBagDistances(List<ServiceVisit> list, JSONObject json) throws JSONException{

		// With no distance service, "geodistances" is left out of the response.
		if (geoDistanceService == null) return;
		
		// Distances are computed for car transport over the whole list, including deleted visits.
		TransportServiceVisitUtil transportUtil = new TransportServiceVisitUtil(geoDistanceService, propertyService).getInstance(TransportMode.Car, list);
		List<GeoDistance> distances = transportUtil.getDistances();
		json.put(PIGGYBAG_GEODISTANCES, distanceUtil.getResourcesAsJSON(distances));
	}
	
	/**
	 * Add violations to the piggy bag
	 * @param list
	 * @param json
	 * @throws JSONException
	 */
	private void addPiggyBagViolations(List<ServiceVisit> list, JSONObject json) throws JSONException{
		// When the service is present, "violations" is always written, as an empty array if
		// nothing matched.
		if (validationService == null) return;
		List<Violation> violations = new LinkedList<Violation>();
		for(ServiceVisit serviceVisit : list){
			//If deleted or parent the skip
			if(serviceVisit.getVersion().isDeleted() || ServiceVisitFamilyUtil.isParent(serviceVisit)){
				continue;
			}
			// A Calendar-owned visit contributes violations recorded against it as a ServiceVisit.
			// A Rota-owned visit contributes those against its RepeatedServiceVisit id plus those
			// against the RotaVisit named by its origin id. Any other owner contributes none.
			// Results are concatenated without removing duplicates.
			switch(serviceVisit.getCurrentOwner()){
			case Calendar:
				violations.addAll(validationService.getResourcesBySource(ServiceVisit.class, serviceVisit.getId()));
				break;
			case Rota:
				violations.addAll(validationService.getResourcesBySource(RepeatedServiceVisit.class, serviceVisit.getId()));
				violations.addAll(validationService.getResourcesBySource(RotaVisit.class, serviceVisit.getOriginId()));
				break;
			}
		}
		json.put(PIGGYBAG_VIOLATIONS, violationUtil.getResourcesAsJSON(violations));
	}
	
	/**
	 * Add the customers' notes to the piggy bag
	 * @param list
	 * @param json
	 * @throws JSONException
	 */
	private void addPiggyBagNotes(List<ServiceVisit> list, JSONObject json) throws JSONException{
		if (noteService == null) return;

		// Notes are fetched per non-deleted visit for its customer as of today's date, with no
		// deduplication, so a customer on three visits has its notes added three times. Parent
		// visits are not skipped here, unlike in addPiggyBagViolations.
		List<Note> notes = list.stream()
				.filter(v -> !v.isDeleted())
				.map(v -> v.getCustomerId())
				.map(id -> noteService.getResourcesBySource(Customer.class, id, LocalDate.now(), null))
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		
		json.put(PIGGYBAG_NOTES, noteUtil.getResourcesAsJSON(notes));
	}
}
