/*
 * Exposes invoice candidates over HTTP through two handlers. A GET lists candidates by product
 * type and date range; the list can be narrowed by invoice status and is then filtered by the
 * caller's access. A POST asks the invoice service to refresh one candidate by its source id. The
 * access helper arrives through setAccessHandler after construction, and only the listing handler
 * reads it.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.webservices.Webservice;
import dk.jalrolix.dispatch.webservices.WebserviceAccessController;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.jalrolix.dispatch.webservices.utils.InvoiceJSONUtil;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.ServletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoice Webservice
 */
public class InvoiceServlet implements Webservice, WebserviceAccessController {
	private final Logger log = Logger.getLogger(getClass().getName());

	/** The invoices service */
	private InvoiceService invoicesService;

	/** The JSON Utility class */
	private InvoiceJSONUtil util;

	/** Access util */
	private AccessUtil accessUtil;

	/**
	 * Constructor
	 * 
	 * @param invoiceService
	 */
	public InvoiceServlet(InvoiceService invoiceService) {
		this.invoicesService = invoiceService;
		this.util = new InvoiceJSONUtil();
	}

	@Override
	public ResourceHandler[] getHandlers() {
		// A new pair of handler instances is built on each call. Both are inner classes, so they
		// share this servlet's invoice service, JSON helper and access helper.
		return new ResourceHandler[] { new ListInvoicesByTypeAndDate(), new RefreshInvoice() };
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void setAccessHandler(AccessUtil accessUtil) {
		this.accessUtil = accessUtil;
	}

	@Operations(operations = ResourceHandler.Operation.Get)
	@Parameters(parameters = { @Parameter(name = "filter", description = "OPTIONAL: InvoiceState ") })
	class ListInvoicesByTypeAndDate extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// The three groups become resources[0] to resources[2]: the product type name, the
			// from date and the to date.
			return "invoices/type/([^/]+)/([^/]+)/([^/]+)";
		}

		@Override
		@Description("Get the list of invoices by type and date [Unknown, ServiceVisit]")
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
			Map<String, String> prop = ParameterMap.getParameterMap(request);

			String typeId = resources[0];
			// Enum valueOf is case-sensitive and throws IllegalArgumentException for any name that
			// is not a ProductType constant.
			InvoiceCandidate.ProductType type = InvoiceCandidate.ProductType.valueOf(typeId);

			String filterName = prop.get("filter");
			// When the filter parameter is absent, null is passed to the service in place of a
			// status.
			InvoiceCandidate.InvoiceStatus filter = filterName != null ? InvoiceCandidate.InvoiceStatus.valueOf(filterName) : null;

			// The list starts empty so that, if either date fails to parse, the handler still
			// answers with an empty list rather than an error.
			List<InvoiceCandidate> invoices = new LinkedList<>();
			try {
				LocalDate from = DateFormatter.parseDateOnly(resources[1]);
				LocalDate to = DateFormatter.parseDateOnly(resources[2]);

				invoices = invoicesService.getInvoiceCandidates(type, from, to, filter);

			} catch (ParseException e) {
				// A parse failure is only logged, and the request continues with the empty list.
				log.log(Level.SEVERE, "Could not convert dates: " + resources[1] + " or " + resources[2], e);
			}
			// Access filtering runs on every path, including the empty list left after a parse
			// failure.
			invoices = ResourceServlet.filterByAccess(accessUtil, util, request, invoices);

			return util.getResourcesAsJSON(invoices);
		}
	}

	@Operations(operations = ResourceHandler.Operation.Post)
	class RefreshInvoice extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "sources/refresh";
		}

		@Override
		@Description("Refresh an invoice by its source id")
		public JSONObject doPost(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
			JSONObject json = ServletUtil.getJsonFromRequestString(request);
			// getString throws JSONException when sourceId is missing, so such a body never
			// reaches the refresh call.
			String sourceId = json.getString("sourceId");

			invoicesService.refreshInvoiceCandidateBySourceId(sourceId);

			// The request body is echoed back unchanged as the response.
			return json;
		}

	}
}
