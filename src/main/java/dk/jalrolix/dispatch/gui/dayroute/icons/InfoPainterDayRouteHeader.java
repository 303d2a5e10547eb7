/*
 * Builds the HTML tooltip for a day-route header. It loads the header's route and compares that
 * route's default employee and transport mode with the ones set for the day. It also lists the
 * route's associated employees. Rows for today's employee and transport mode appear only when they
 * differ from the defaults. When the time-spent-by-activity feature is enabled, it appends a table
 * of time per activity type, read from the activity log for that route and date. Small static
 * helpers return the row markup that the tooltip method joins together.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfileDayRouteUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.admin.TimeSpentByActivityFeature;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.attributes.DayRouteAssignedEmployee;
import dk.jalrolix.dispatch.dayroute.attributes.DayRouteTransportMode;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.attributes.RouteDefaultEmployee;
import dk.jalrolix.dispatch.route.attributes.RouteTransportMode;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.web.WebClient;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class InfoPainterDayRouteHeader extends InfoPainterAbstract<DayRouteHeader> {

	/**
	 * Checked through isEnabled() on each tooltip request rather than stored as a boolean at
	 * construction.
	 */
	private FeatureConfigurationMonitor timeSpentByActivityMonitor;

	public InfoPainterDayRouteHeader(ServiceManager serviceManager) {
		super(serviceManager);
		this.timeSpentByActivityMonitor = TimeSpentByActivityFeature.getFeatureConfigurationMonitor(serviceManager.getPropertyService());
	}

	@Override
	public String getTooltipText(DayRouteHeader dayRouteHeader) {
		RouteService routeService = serviceManager.getRouteService();
		EmployeeService employeeService = serviceManager.getEmployeeService();
		ActivityTypeService activityTypeService = serviceManager.getActivityTypeService();
		
		Route route = routeService.getResource(dayRouteHeader.getRouteId());
		String defaultEmployee = new RouteDefaultEmployee((ResourceProvider) employeeService).getAttribute(route).toString();
		String todaysEmployee = new DayRouteAssignedEmployee().getAttribute(dayRouteHeader).toString();

		AttributeTranslater guiConstants = GuiConstants.getInstance();
		String todaysTransportMode = getTodaysTransportMode(guiConstants, dayRouteHeader);
		String defaultTransportMode = getDefaultTransportMode(guiConstants, route);

		// Both comparisons use the rendered strings, so two values count as equal when their text
		// matches. Transport modes are compared after translation through the same GuiConstants
		// translater.
		boolean isEmployeeDefault = todaysEmployee.equals(defaultEmployee);
		boolean isTransportModeDefault = todaysTransportMode.equals(defaultTransportMode);
		
		// The table is requested here, before the feature check in the return expression, so
		// WebClient.requestSwingAsync runs on every call. The call receives the loader lambda and
		// the text "henter...".
		String timeSpentByActivityTable = WebClient.requestSwingAsync(() -> getTimeSpentByActivityTable(serviceManager.getActivityService(), activityTypeService, dayRouteHeader), "henter...");
		
		// Employees referenced from the route under "associatedEmployees" are looked up by id, and
		// ids that do not resolve are dropped. The names are joined with a bare comma, so an empty
		// set still shows the row with an empty value.
		ResourceReferenceUtil resourceReferenceUtil = new ResourceReferenceUtil("associatedEmployees");
		Set<ResourceReference> groups = resourceReferenceUtil.getResourceReferences(route);
		String additionEmployees = groups.stream()
				.map(ResourceReference::getReferenceId)
				.map(serviceManager.getEmployeeService()::getResource)
				.filter(Objects::nonNull)
				.map(EmployeeFactory::getNameWithLogin)
				.collect(Collectors.joining(","));

		return "<html>"
				+ "<b>" + route.getName() + "</b><br/>"
				+ "<br/>"
				+ labelValueRow(GuiConstants.defaultEmployee(), defaultEmployee)
				+ labelValueRow("\u00d8vrige medarbejdere", additionEmployees)
				+ (isEmployeeDefault ? "" : labelValueRow(GuiConstants.todaysEmployee(), todaysEmployee))
				+ labelValueRow(GuiConstants.defaultTransportMode(), defaultTransportMode)
				+ (isTransportModeDefault ? "" : labelValueRow(GuiConstants.todaysTransportMode(), todaysTransportMode))
				+ (timeSpentByActivityMonitor.isEnabled() ? timeSpentByActivityTable : "")
				+"</html>";
	}

	private static String getTodaysTransportMode(AttributeTranslater guiConstants, DayRouteHeader dayRouteHeader) {
		DayRouteTransportMode dayRouteTransportMode = new DayRouteTransportMode();
		dayRouteTransportMode.setTranslater(guiConstants);
		return dayRouteTransportMode.getAttribute(dayRouteHeader).toString();
	}

	private static String getDefaultTransportMode(AttributeTranslater guiConstants, Route route) {
		RouteTransportMode routeTransportMode = new RouteTransportMode();
		routeTransportMode.setTranslater(guiConstants);
		return routeTransportMode.getAttribute(route).toString();
	}

	private static String labelValueRow(String label, String value) {
		return "<b>" + label + ":</b> " + value + "<br/>";
	}

	/**
	 * Reads the route's activity log for the header's date and totals time per activity type id.
	 * It then renders one table row per id. An id with no matching ActivityType is shown as the
	 * unknown label followed by the id in parentheses.
	 */
	private static String getTimeSpentByActivityTable(ActivityLogService activityLogService, ActivityTypeService activityTypeService, DayRouteHeader dayRouteHeader) {
		ActivityLog activityLog = activityLogService.getActivityLogBySourceId(Route.class, dayRouteHeader.getRouteId(), dayRouteHeader.getDate());
		Map<String, Double> activityTimesByType = ActivityProfileDayRouteUtil.getActivityTimesByType(activityTypeService, activityLog);
		
		String activityTableRows = "";
		
		for (String id : activityTimesByType.keySet()) {
			ActivityType activityType = activityTypeService.getResource(id);
			String label = activityType != null ? activityType.getName() : GuiConstants.unknown() + " (" + id + ")"; 
			// The double total is truncated, not rounded, to whole minutes: 90.9 becomes 90 and
			// prints as 1:30.
			String value = formatTime(activityTimesByType.get(id).longValue());
			activityTableRows += labelValueTableRow(label, value);
		}
		return "<table style='padding-top: 8px;'><tbody>" + activityTableRows + "</tbody></table>";
	}

	/**
	 * Treats the value as minutes and prints hours with zero-padded minutes: 135 gives 2 hours and
	 * 15 minutes, so "2:15". Hours are not capped at a day, so 1500 prints as "25:00".
	 */
	private static String formatTime(long time) {
		long hours = TimeUnit.MINUTES.toHours(time);
		long minutes = time % 60;
		return String.format("%d:%02d", hours, minutes);
	}

	private static String labelValueTableRow(String label, String value) {
		return ("<tr>"
				+ "<td style='padding-left: 0; padding-bottom: 0;'>" + label + "</td>"
				+ "<td style='padding-bottom: 0;'>" + value + "</td></tr>");
	}

}
