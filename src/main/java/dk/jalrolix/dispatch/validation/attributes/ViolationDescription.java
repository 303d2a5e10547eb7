/*
 * Turns a violation into text about the resource it came from by switching on the violation's
 * type. Agreement violations read the agreement directly, and visit violations go through
 * getVisitDescription. That method maps a visit id to an agreement id through the rota or calendar
 * provider and caches the mapping. Agreement text always has the form "customer: description -
 * frequency". Day-route violations yield the route name, and any failed lookup yields an empty
 * string.
 */
package dk.jalrolix.dispatch.validation.attributes;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementCustomer;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementDescription;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementFrequency;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Computes a description of the resource the violation originates from.
 */
public class ViolationDescription extends AbstractResourceAttribute<Violation> {

	public static final String DEFAULT_ID = "description";
	private ResourceProvider<ServiceAgreement> adminService;
	private ResourceProvider<ServiceVisit> routeCalendar;	
	private ResourceProvider<Route> routeService;
	private ServiceAgreementCustomer saCustomer = new ServiceAgreementCustomer();
	private ServiceAgreementDescription saDescription = new ServiceAgreementDescription();
	/**
	 * Built in the constructor, not inline, because it needs the day-time interval util.
	 */
	private ServiceAgreementFrequency saFrequency;
	private ResourceProvider<RotaVisit> rota;
	/**
	 * Cache from visit id to agreement id, shared by rota, calendar and personal-visit lookups. A
	 * failed lookup is not stored, so an unknown id is looked up again on every call.
	 */
	private Map<String, String> visitServiceAgreementMap = new HashMap<>();

	public ViolationDescription(ResourceProvider<ServiceAgreement> adminService, ResourceProvider<ServiceVisit> routeCalendar, ResourceProvider<Route> routeService, ResourceProvider<RotaVisit> rota, DayTimeIntervalUtil dayTimeIntervalUtil) {
		super(DEFAULT_ID);
		this.adminService = adminService;
		this.routeCalendar = routeCalendar;
		this.routeService = routeService;
		this.rota = rota;
		this.saFrequency = new ServiceAgreementFrequency(dayTimeIntervalUtil);
	}

	@Override
	public Object getAttribute(Violation v) {
		String id = v.getOriginReferenceId();

		if (v.getType() == ServiceAgreement.class) {
			ServiceAgreement sa = adminService.getResource(id);
			return sa != null ? saCustomer.getAttribute(sa) + ": " + saDescription.getAttribute(sa) + " - " + saFrequency.getAttribute(sa) : "";
		}
		else if (v.getType() == ServiceVisit.class) {
			return getVisitDescription(id, ServiceVisit.class);
		}
		else if (v.getType() == RotaVisit.class) {
			return getVisitDescription(id, RotaVisit.class);
		}
		else if (v.getType() == PersonalVisit.class) {
			// The overlapping visit is stored as a reference string in a property. When the
			// property is absent, this branch falls through to the empty result.
			String overlappingId = v.getProperty("overlappingVisit");
			if (overlappingId != null) {
				ResourceReference rr = ResourceReferenceUtil.getResourceReference(overlappingId);
				// The type is passed as null because the referenced visit may be a rota visit or a
				// calendar visit, so both providers are tried.
				return getVisitDescription(rr.getReferenceId(), null);
			}
		}
		else if (v.getType() == DayRouteHeader.class) {
			// For day-route violations the origin id is a composed id, and only its route part is
			// used for the lookup.
			Route r = routeService.getResource(DayRouteHeader.getComposedIdRouteId(id));
			return r != null ? r.getName() : "";
		}
		return "";
	}

	private String getServiceAgreementByVisitId(String id, Class<? extends AbstractResource> type) {
		// A null type tries the rota first and then the calendar, and the first hit wins. Null
		// comes back when neither provider knows the id.
		if (type == null || type == RotaVisit.class) {
			RotaVisit rv = rota.getResource(id);
			if (rv != null)
				return rv.getServiceAgreementId();
		}
		if (type == null || type == ServiceVisit.class) {
			// The calendar lookup includes tentative visits as well.
			ServiceVisit sv = routeCalendar.getResource(id, TentativeFilter.include);
			if (sv != null)
				return sv.getServiceAgreementId();
		}
		return null;
	}

	private String getVisitDescription(String id, Class<? extends AbstractResource> type) {
		if (!visitServiceAgreementMap.containsKey(id)) {
			String saId = getServiceAgreementByVisitId(id, type);
			if (saId != null) {
				// Once the cache holds more than 10000 entries, the whole map is emptied before
				// the new entry goes in. For example, the 10002nd distinct id clears the map and
				// leaves it holding only that one entry.
				if (visitServiceAgreementMap.size() > 10000)
					visitServiceAgreementMap.clear();
				visitServiceAgreementMap.put(id, saId);
			}
		}
		// After a failed lookup this get returns null, which leads to the empty result.
		String saId = visitServiceAgreementMap.get(id);
		if (saId != null) {
			ServiceAgreement sa = adminService.getResource(saId);
			return sa != null ? saCustomer.getAttribute(sa) + ": " + saDescription.getAttribute(sa) + " - " + saFrequency.getAttribute(sa) : "";			
		}		
		return "";
	}

}
