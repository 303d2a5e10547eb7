/*
 * Event rule that listens to Command version updates and writes statistics to the activity log
 * once a planning command has ended: one summary row for the command and one row per planning
 * suggestion. Both kinds are written, dated today, on the update where the state first becomes
 * ended. A later update that changes the "result" property rewrites only the suggestion rows,
 * dated by the latest activity-log date already recorded for the command. RouteService is
 * consulted to gather the resource groups of the planned day routes.
 */
package dk.jalrolix.dispatch.planning.rules;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningSuggestionStatisticsUtil;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Writes planning and suggestion statistics rows when planning commands finish.
 *
 */
public class PlanningStatisticsEventRule extends AbstractResourceEventRule {

	/**
	 * Matches text such as "n=12/40"; getVisitCount takes group 2, the number after the slash.
	 */
	static final Pattern STATS_PATTERN = Pattern.compile("n=(\\d+)\\/(\\d+)");

	/**
	 * Suggestion properties copied under the same key into each suggestion row, when present.
	 */
	private static final List<String> SUGGESTION_MEASURES = List.of(
			"customerInformNeeded",
			"stashedVisits",
			"customerProfileEmployees",
			"serviceAgreementNotFulfilled",
			"routeWaitingTime",
			"customerDistribution",
			"violationCount",
			"transportExtraTime",
			"transportTime");

	/**
	 * Routes Command events to handleUpdate; the source argument is ignored.
	 */
	private final ResourceEventHandler<Command> commandUpdateHandler = (s, e) -> handleUpdate(e);
	private final ResourceEventRuleHandler<Command> commandEventRuleHandler =
			new DefaultResourceEventRuleHandler<>(Command.class, commandUpdateHandler);
	private final PlanningOperationService planningOperationService;
	private final ActivityLogService activityLogService;
	private final RouteService routeService;

	public PlanningStatisticsEventRule(
			PlanningOperationService planningOperationService,
			ActivityLogService activityLogService,
			RouteService routeService)
	{
		this.planningOperationService = planningOperationService;
		this.activityLogService = activityLogService;
		this.routeService = routeService;
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(commandEventRuleHandler);
	}

	private void handleUpdate(VersionUpdateEvent<Command> e) {
		var prev = e.getPreviousVersion();
		var command = e.getUpdated();
		// The first version of a command, which has no previous version, is ignored, as are
		// non-planning commands.
		if (prev == null || !"planning".equals(command.getType())) {
			return;
		}
		// Commands that have not ended produce no rows.
		if (!CommandState.hasEnded(command.getState())) {
			return;
		}

		var method = PlanningDayRouteCommand.getOperationType(command);
		var operation = PlanningDayRouteCommand.getOperation(command, planningOperationService);
		// Both values are needed for the row properties, so nothing is written if either cannot be
		// resolved.
		if (method == null || operation == null) {
			return;
		}

		// True only on the update that moves the state into an ended state. Updates of an already
		// ended command write again only when "result" changed.
		boolean endedTransition = !CommandState.hasEnded(prev.getState());
		boolean suggestionsUpdatedAfterEnd = !endedTransition && resultChanged(prev, command);
		if (endedTransition) {
			// The first ending dates both the summary row and the suggestion rows with the
			// server's current date.
			LocalDate date = LocalDate.now();
			writeCommandSummary(command, operation, method, date);
			writeSuggestionLogs(command, operation, PlanningDayRouteCommand.getPlanningSuggestions(command), date);
			return;
		}
		if (suggestionsUpdatedAfterEnd) {
			// Reuse the command's completion date for the suggestion rows
			LocalDate date = completionDate(command);
			// With no dated activity-log entry for the command, the late suggestion rows are not
			// written.
			if (date != null) {
				writeSuggestionLogs(command, operation, PlanningDayRouteCommand.getPlanningSuggestions(command), date);
			}
		}
	}

	private static boolean resultChanged(Command prev, Command command) {
		return !Objects.equals(prev.getProperty("result"), command.getProperty("result"));
	}

	/**
	 * Latest non-null date among activity-log entries sourced from this command, such as the date
	 * of its summary row; null if there are none.
	 */
	private LocalDate completionDate(Command command) {
		return activityLogService.getResourcesBySource(Command.class, command.getId()).stream()
				.map(ResourceByDate::getDate)
				.filter(Objects::nonNull)
				.max(Comparator.naturalOrder())
				.orElse(null);
	}

	private void writeCommandSummary(Command command, PlanningOperation operation, PlanningOperationMethod method, LocalDate date) {
		Map<String, String> properties = new HashMap<>();

		boolean isSingleRoute = PlanningDayRouteCommand.isSingleRoute(command);
		String employee = PlanningDayRouteCommand.getEmployee(command);
		Set<DayRouteHeaderId> routesFrom = PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command);
		Set<DayRouteHeaderId> routesTo = PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command);

		properties.put("operationMethod", method.name());
		properties.put("operationName", operation.getName());
		properties.put("operationId", operation.getId());
		properties.put("isSingleRoute", Boolean.toString(isSingleRoute));
		properties.put("routesFrom", routesFrom.stream().map(DayRouteHeaderId::getId).collect(Collectors.joining(",")));
		properties.put("routesTo", routesTo.stream().map(DayRouteHeaderId::getId).collect(Collectors.joining(",")));
		properties.put("employee", employee);

		// A non-positive timestamp leaves startTime out. endTime is the moment this rule runs, in
		// the system time zone.
		long timestamp = PlanningDayRouteCommand.getTimestamp(command);
		if (timestamp > 0) {
			properties.put("startTime", Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toString());
		}
		properties.put("endTime", Instant.now().atZone(ZoneId.systemDefault()).toString());
		properties.put("completionReason", command.getState().name());

		// rgroup is omitted when no planned route yields a group.
		Set<String> resourceGroups = getResourceGroups(command);
		if (!resourceGroups.isEmpty()) {
			properties.put("rgroup", ResourceGroupUtil.encodeGroupIds(resourceGroups));
		}

		// visitCount here is the largest total across all suggestions, not their sum.
		List<PlanningSuggestion> suggestions = PlanningDayRouteCommand.getPlanningSuggestions(command);
		if (suggestions != null) {
			properties.put("visitCount", Integer.toString(getVisitCount(suggestions)));
		}

		activityLogService.addResourceProperties(Command.class, command.getId(), date, properties);
	}

	/**
	 * A null list writes nothing. Suggestions without a profile ID are skipped, since that ID is
	 * part of the row's source ID.
	 */
	private void writeSuggestionLogs(Command command, PlanningOperation operation, List<PlanningSuggestion> suggestions, LocalDate date) {
		if (suggestions == null) {
			return;
		}
		for (PlanningSuggestion suggestion : suggestions) {
			String profileId = suggestion.getProfileId();
			if (profileId == null) {
				continue;
			}

			Map<String, String> properties = new HashMap<>();
			properties.put("commandId", command.getId());
			properties.put("profileId", profileId);
			properties.put("operationId", operation.getId());

			copyProperty(suggestion, "rgroup", properties, "rgroup");
			copyProperty(suggestion, "cost", properties, "cost");
			copyProperty(suggestion, "state", properties, "state");
			copyProperty(suggestion, "calculationStats", properties, "calculationStats");

			for (String measure : SUGGESTION_MEASURES) {
				copyProperty(suggestion, measure, properties, measure);
			}
			// Each row's visitCount is that suggestion's own parsed total, or 0 when it has none.
			properties.put("visitCount", Integer.toString(getVisitCount(List.of(suggestion))));

			// The source ID combines the command ID with the profile ID to identify this
			// suggestion's row.
			String sourceId = PlanningSuggestionStatisticsUtil.sourceId(command.getId(), profileId);
			activityLogService.addResourceProperties(PlanningSuggestion.class, sourceId, date, properties);
		}
	}

	/**
	 * Missing values are skipped, so the target map never holds null values.
	 */
	private static void copyProperty(PlanningSuggestion suggestion, String fromKey, Map<String, String> target, String toKey) {
		String value = suggestion.getProperty(fromKey);
		if (value != null) {
			target.put(toKey, value);
		}
	}

	/**
	 * Union of the groups of both the from and to route sets; duplicate group IDs collapse in the
	 * set.
	 */
	private Set<String> getResourceGroups(Command command) {
		Set<DayRouteHeaderId> routesFrom = PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command);
		Set<DayRouteHeaderId> routesTo = PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command);

		Set<String> allGroups = new HashSet<>();
		collectResourceGroups(routesFrom, allGroups);
		collectResourceGroups(routesTo, allGroups);
		return allGroups;
	}

	/**
	 * Null sets and routes that RouteService cannot find are skipped.
	 */
	private void collectResourceGroups(Set<DayRouteHeaderId> dayRouteHeaderIds, Set<String> allGroups) {
		if (dayRouteHeaderIds == null) {
			return;
		}
		for (DayRouteHeaderId id : dayRouteHeaderIds) {
			Route route = routeService.getResource(id.routeId());
			if (route != null) {
				allGroups.addAll(ResourceGroupUtil.getGroupIds(route));
			}
		}
	}

	/**
	 * For example, stats "n=12/40" and "n=5/55" give 55. Stats that do not match count as 0, and a
	 * list with no stats gives 0.
	 */
	private int getVisitCount(List<PlanningSuggestion> suggestions) {
		int maxVisitCount = suggestions.stream()
				.map(s -> s.getProperty("calculationStats"))
				.filter(Objects::nonNull)
				.mapToInt(stats -> {
					Matcher m = STATS_PATTERN.matcher(stats);
					return m.find() ? Integer.parseInt(m.group(2)) : 0;
				})
				.max()
				.orElse(0);
		return maxVisitCount;
	}
}
