/*
 * Maps rota visits to and from JSON. The writer stores the service agreement id under "sourceId",
 * which the base parser passes back in as saId. Parsing reads the route, anchor date and time
 * window, then resolves the customer and agreement through the two injected providers. It prefers
 * the agreement's customer and falls back to the customer id.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class RotaVisitJSONUtil extends ResourceJSONUtil<RotaVisit> {

	/**
	 * Lookups used only while parsing, to turn stored ids back into objects.
	 */
	private ResourceProvider<Customer> customerService;
	private ResourceProvider<ServiceAgreement> serviceAgreementService;
	
	public RotaVisitJSONUtil(ResourceProvider<Customer> customerService, ResourceProvider<ServiceAgreement> serviceAgreementService) {
		super("rotavisit");
		this.customerService = customerService;
		this.serviceAgreementService = serviceAgreementService;
	}

	@Override
	protected RotaVisit getResource(String id, String saId, LocalDate date, Map<String, String> properties, Version v, JSONObject r)
			throws JSONException, ParseException {
		// anchorDate, route, customer, from and duration are required, and org.json throws
		// JSONException if any is missing.
		LocalDate anchorDate = DateFormatter.parseDateOrNull(r.getString("anchorDate"));
		String routeId = r.getString("route");
		String customerId = r.getString("customer");
		
		// The time window is rebuilt from the start value and duration, the two values the writer
		// stores.
		When when = new When(r.getInt("from"), r.getInt("duration"));
		
		Customer customer = null;
		ServiceAgreement sa = null;
		if (saId != null) {
			sa = serviceAgreementService.getResource(saId);
		
			if (sa != null) {
				// The customer taken from the agreement wins over the separately stored customer
				// id.
				customer = sa.getCustomer();
			} else {
				log.log(Level.WARNING, "Could not find serviceagreement for visit=" + id + ", sa=" + saId);
			}
		}
		// This runs when no agreement id was given or the agreement was not found.
		if (customer == null && customerId != null) {
			customer = customerService.getResource(customerId);
		}
		// should never be null
		if (customer == null) {
			// Parsing still continues, so the visit is created with a null customer and only a
			// warning is logged.
			log.log(Level.WARNING, "Could not find customer for visit=" + id + ", sa=" + saId + ", customer=" + customerId);		
		}
		
		return RotaVisitFactory.createRotaVisit(id, customer, sa, anchorDate, routeId, when, properties, v);
	}

	@Override
	protected JSONObject getResourceAsJSON(RotaVisit r, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		// The "sourceId" key is reused for the agreement id so that the base reader supplies it as
		// saId.
		json.put("sourceId",r.getServiceAgreementId());
		json.put("customer",r.getCustomerId());
		json.put("route",r.getRoute());
		json.put("anchorDate",DateFormatter.formatDateOrNull(r.getAnchorDate()));
		json.put("from", r.when().getFrom());
		json.put("duration", r.when().getDuration());
		return json;
	}

}
