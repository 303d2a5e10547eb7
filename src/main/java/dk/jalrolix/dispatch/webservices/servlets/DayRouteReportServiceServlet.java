/*
 * Produces day route reports for a list of header ids, either as JSON or as an HTML page. Both
 * handlers follow the same sequence: parse the headerids request parameter into ids, look up the
 * requesting employee, ask the report service for the JSON report, and write an audit entry. The
 * JSON handler returns that object directly. The HTML handler embeds it as a data URL in a
 * classpath template and writes the page to the response writer.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.reporting.impl.SimpleDayRouteReport;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class DayRouteReportServiceServlet {
	private ReportService reportService;
	private AccessUtil accessUtil;
	
	public DayRouteReportServiceServlet( ReportService reportService, AccessUtil accessUtil ) {
		this.reportService = reportService; 
		this.accessUtil = accessUtil;
	}
	
	public ResourceHandler[] getHandlers() {		
		return new ResourceHandler[] {
			new HandleDayRouteReports(),
			new HandleDayRouteReportHtml()
        };
	}
	
	@Operations(operations = { ResourceHandler.Operation.Get })
	class HandleDayRouteReports extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "dayroutes/reports";
		}

		@Override
		@Description("Generate JSON reports for a list of day route header IDs")
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
			List<DayRouteHeaderId> printedHeaders = getDayRouteHeaderFromRequest(request);

			Employee requestingEmployee = accessUtil.getEmployee( request );
			JSONObject result = reportService.generateReportJSON( printedHeaders, requestingEmployee );
			// Auditing runs after generation, so if the report service throws, no audit entry is
			// written for the request.
			auditLog(request, printedHeaders);
			return result;
		}
	}
	
	@Operations(operations = { ResourceHandler.Operation.Get })
	class HandleDayRouteReportHtml extends ResourceHandler {
		@Override
		public String getResourceURI() {
			return "dayroutes/reports/html";
		}

		@Override
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
			// The HTML for this resource is written by doStreamGet; this JSON entry point yields
			// null.
			return null;
		}

		@Override
		@Description("Generate HTML report for a list of day route header IDs")
		public void doStreamGet(Writer writer, HttpServletRequest request, String[] resources,
				Optional<String> originalOutput, String contentType) throws IOException, ResourceException, JSONException {
			
			List<DayRouteHeaderId> printedHeaders = getDayRouteHeaderFromRequest(request);
						
			Employee requestingEmployee = accessUtil.getEmployee( request );		
			JSONObject routesJSON = reportService.generateReportJSON( printedHeaders, requestingEmployee );
			auditLog(request, printedHeaders);
			
			String html = buildHtmlReport(routesJSON);
			writer.write(html);
		}
		
		/**
		 * Build the HTML report from routereport.html by inserting a data-url with the JSON data.
		 */
		private String buildHtmlReport(JSONObject routesJSON) throws IOException {
			String reportTemplate;
			// The template is loaded relative to SimpleDayRouteReport's package and decoded as
			// UTF-8; try-with-resources closes the stream even if reading fails.
			try (Reader input = new InputStreamReader(SimpleDayRouteReport.class.getResourceAsStream("routereport.html"), StandardCharsets.UTF_8)) {
				// Joining with \n normalises line endings and drops the final newline of the
				// template.
				reportTemplate = new BufferedReader(input).lines().collect(Collectors.joining("\n"));			
			}
						
			// URL-encoding lets the JSON sit inside a data: URL; for example {"a":1} becomes
			// %7B%22a%22%3A1%7D, and form encoding turns any spaces into +.
			String jsonDataUrl = "data:application/json," + URLEncoder.encode(routesJSON.toString(), StandardCharsets.UTF_8.name());
			// replace substitutes every occurrence of the placeholder; a template without it is
			// returned unchanged.
			return reportTemplate.replace("$$$JSON_URL$$$", jsonDataUrl);
		}
	}

	private List<DayRouteHeaderId> getDayRouteHeaderFromRequest(HttpServletRequest request) throws ResourceException {
		// A missing headerids parameter leaves the list empty, so the report is requested for no
		// ids and auditLog writes nothing.
		String headerIdsParam = ParameterMap.getParameterMap(request).get("headerids");
			List<DayRouteHeaderId> printedHeaders = new ArrayList<>();
			if (headerIdsParam != null) {
				// split drops trailing empty pieces and trim removes padding, so "7, 9," yields
				// the ids 7 and 9 in request order.
				for (String id : headerIdsParam.split(",")) {
					String headerId = id.trim();
					DayRouteHeaderId drh = DayRouteHeader.getDayRouteHeaderId(headerId);
					printedHeaders.add( drh );
				}
			}
			return printedHeaders;
	}
	
	/**
	 * Add data from a day route report print job to the audit log. 
	 */
	private void auditLog(HttpServletRequest request, List<DayRouteHeaderId> headers) {
		// The employee is looked up again here rather than passed in from the handler.
		Employee employee = accessUtil.getEmployee( request );	
		// Nothing is logged for anonymous requests or empty id lists; otherwise the ids are
		// recorded as one comma-joined string, such as 7,9.
		if (employee != null && !headers.isEmpty()) {
			accessUtil.getAuditLogger().addBySourceLog(employee,
					DayRouteHeader.class,
					DayRouteHeader.class,					
					headers.stream().map(DayRouteHeaderId::getId).collect(Collectors.joining(",")));
		}
	}
}
