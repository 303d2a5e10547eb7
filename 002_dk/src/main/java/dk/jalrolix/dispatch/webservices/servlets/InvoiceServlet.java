/*
 * Serves invoice candidates over two REST handlers. A GET lists candidates of one product type
 * between two dates, with an optional status filter, and may narrow them to the caller's allowed
 * resource groups. A POST asks the invoice service to refresh one candidate by its source id and
 * echoes the request body back. The access helper comes in through setAccessHandler after
 * construction, and both handlers read the enclosing servlet's fields. Every request needs
 * authentication.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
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
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceServlet implements Webservice, WebserviceAccessController
{
	private final Logger log = Logger.getLogger(getClass().getName());

	private InvoiceService invoicesService;
	private InvoiceJSONUtil util;
	/**
	 * Not set by the constructor, only by setAccessHandler; the list handler reads it only when
	 * resource filtering is enabled.
	 */
	private AccessUtil accessUtil;

	public InvoiceServlet(InvoiceService invoiceService)
	{
		this.invoicesService = invoiceService;
		this.util = new InvoiceJSONUtil();
	}

	public ResourceHandler[] getHandlers()
	{
		// Each call builds fresh handler instances, which share this servlet's service, JSON
		// helper and access helper.
		return new ResourceHandler[] { new ListInvoicesByTypeAndDate(), new RefreshInvoice() };
	}

	@Override
	public boolean isAuthenticationRequired()
	{
		return true;
	}
	/**
	 * List invoices by type and date
	 *
	 */
	@Operations(operations = { ResourceHandler.Operation.Get })
	@Parameters(parameters = { @Parameter(name = "filter", description = "OPTIONAL: InvoiceState ") })
	class ListInvoicesByTypeAndDate extends ResourceHandler
	{
		public String getResourceURI()
		{
			// The three capture groups become resources[0..2]: the product type name, then the
			// from and to dates, so invoices/type/ServiceVisit/X/Y yields type ServiceVisit.
			return "invoices/type/([^/]+)/([^/]+)/([^/]+)";
		}

		@Description("Get the list of invoices by type and date [Unknown, ServiceVisit]")
		public JSONObject doGet(HttpServletRequest request, String[] resources)
				throws ResourceException, JSONException
		{
			Map<String, String> prop = ParameterMap.getParameterMap(request);
			String typeId = resources[0];
			// Enum valueOf needs the exact constant name and throws IllegalArgumentException for
			// anything else; the filter value below follows the same rule.
			InvoiceCandidate.ProductType type = InvoiceCandidate.ProductType.valueOf(typeId);
			String f = prop.get("filter");
			// With no filter parameter, null is passed on to the service.
			InvoiceCandidate.InvoiceStatus filter = f != null ? InvoiceCandidate.InvoiceStatus.valueOf(f) : null;
			List<InvoiceCandidate> invoices = new LinkedList<>();
			try
			{
				LocalDate from = DateFormatter.parseDateOnly(resources[1]);
				LocalDate to = DateFormatter.parseDateOnly(resources[2]);
				invoices = invoicesService.getInvoiceCandidates(type, from, to, filter);
			}
			catch (ParseException e)
			{
				log.log(Level.SEVERE, "Could not convert dates: " + resources[1] + " or " + resources[2], e);
			}
			if(isFilterResourcesEnabled())
			{
				Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
				// A null or empty group set leaves the list unfiltered.
				if(groups != null && !groups.isEmpty())
				{
					invoices = ResourceGroupUtil.filterResources(invoices, groups);
				}
			}
			return util.getResourcesAsJSON(invoices);
		}
	}
	
	@Operations(operations = { ResourceHandler.Operation.Post })
	class RefreshInvoice extends ResourceHandler
	{
		public String getResourceURI()
		{
			return "sources/refresh";
		}
		
		@Description("Refresh an invoice by its source id")
		public JSONObject doPost(HttpServletRequest request, String[] resources)
				throws ResourceException, JSONException
		{
			JSONObject json = ServletUtil.getJsonFromRequestString(request);
			// getString throws JSONException when sourceId is missing, so the refresh is never
			// called in that case.
			String sourceId = json.getString("sourceId");
			invoicesService.refreshInvoiceCandidateBySourceId(sourceId);
			return json;
		}
	}

	@Override
	public void setAccessHandler(AccessUtil accessUtil)
	{
		this.accessUtil = accessUtil;
	}

}
