/*
 * Turns version updates of planning commands into activity log entries: one entry for the command
 * itself and one per planning suggestion that has a profile id. Each update is put in one of three
 * cases: it just moved into the Initiated state, it just ended, or it had already ended and its
 * "result" property changed. The case decides the log date and which entries get written. Start
 * entries use today's date, while later writes reuse the latest date the command already has, so
 * all of one command's entries share a day. The injected services are the only state, and no
 * fields change after construction.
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
 * Event rule that logs planning statistics to the ActivityLog.
 */
public class PlanningStatisticsEventRule extends AbstractResourceEventRule {
    /**
     * Finds "n=" followed by two digit runs split by a slash, and only the second run is read; for
     * example "n=12/40" gives 40.
     */
    static final Pattern STATS_PATTERN = Pattern.compile("n=(\\d+)\\/(\\d+)");

    // Suggestion properties copied as-is into each suggestion log entry.
    private static final List<String> SUGGESTION_MEASURES = List.of(
            "customerInformNeeded", "stashedVisits", "customerProfileEmployees",
            "serviceAgreementNotFulfilled",
            "routeWaitingTime",
            "customerDistribution", "violationCount",
            "transportExtraTime", "transportTime");

    /**
     * The handler drops its first argument and passes only the event to handleUpdate; it is
     * declared before the next field, which takes it in at construction.
     */
    private final ResourceEventHandler<Command> commandUpdateHandler = (s, e) -> handleUpdate(e);
    /**
     * Limits the rule to Command resources; getResourceHandlers returns this as its only handler.
     */
    private final ResourceEventRuleHandler<Command> commandEventRuleHandler =
            new DefaultResourceEventRuleHandler<>(Command.class, commandUpdateHandler);

    private final PlanningOperationService planningOperationService;
    private final ActivityLogService activityLogService;
    private final RouteService routeService;

    public PlanningStatisticsEventRule(PlanningOperationService planningOperationService,
                                       ActivityLogService activityLogService, RouteService routeService) {
        this.planningOperationService = planningOperationService;
        this.activityLogService = activityLogService;
        this.routeService = routeService;
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(commandEventRuleHandler);
    }

    /**
     * At most one of the three cases runs per update. An update that changes nothing the cases
     * test, such as a state change between two non-ended states other than into Initiated, writes
     * nothing.
     */
    private void handleUpdate(VersionUpdateEvent<Command> e) {

        var prev = e.getPreviousVersion();
        var command = e.getUpdated();

        // Only handle updates of planning commands that have a previous version.
        if (prev == null || !"planning".equals(command.getType())) {
            return;
        }

        PlanningOperationMethod method = PlanningDayRouteCommand.getOperationType(command);
        PlanningOperation operation = PlanningDayRouteCommand.getOperation(command, planningOperationService);

        // Commands with no operation type or no resolvable operation are ignored, which lets
        // commandProperties use both without null checks.
        if (method == null || operation == null) {
            return;
        }

        boolean ended = CommandState.hasEnded(command.getState());

        // Planning has just ended
        boolean endedTransition = ended && !CommandState.hasEnded(prev.getState());

        // Planning starts
        boolean startedTransition = !ended && CommandState.Initiated == command.getState() &&
                CommandState.Initiated != prev.getState();

        // The result changed after the command had already ended
        boolean suggestionsUpdatedAfterEnd = ended && !endedTransition && resultChanged(prev, command);

        // A start is logged under today's date, and the suggestion entries written then go on the
        // same date.
        if (startedTransition) {
            LocalDate date = LocalDate.now();
            writeCommandStart(command, operation, method, date);
            writeSuggestionLogs(command, operation,
                    PlanningDayRouteCommand.getPlanningSuggestions(command), date);
        } else if (endedTransition) {
            // When planning ends, the summary goes on the date of the start entry if one exists.
            // For example, a run started late one day and ended after midnight keeps the earlier
            // date; today's date is used only when nothing was logged before.
            LocalDate date = statsDate(command, LocalDate.now());
            writeCommandSummary(command, operation, method, date);
            writeSuggestionLogs(command, operation,
                                PlanningDayRouteCommand.getPlanningSuggestions(command), date);
        } else if (suggestionsUpdatedAfterEnd) {
            // Reuse the date of the command's existing log entries; skip when there are none.
            LocalDate date = statsDate(command, null);
            // With a null fallback, a command that has no earlier entries gets no suggestion
            // update at all.
            if (date != null) {
                writeSuggestionLogs(command, operation,
                        PlanningDayRouteCommand.getPlanningSuggestions(command), date);
            }
        }
    }

    /**
     * Objects.equals treats two nulls as equal, so a result that stays absent does not count as a
     * change.
     */
    private static boolean resultChanged(Command prev, Command command) {
        return !Objects.equals(prev.getProperty("result"), command.getProperty("result"));
    }

    /**
     * The latest date the command already has activity log entries on, or {@code fallback}
     * when there is none.
     */
    private LocalDate statsDate(Command command, LocalDate fallback) {
        // Reads every entry logged for this command id, drops the ones without a date and keeps
        // the latest. For example, entries on two different days give the later day, and no
        // entries give the fallback.
        return activityLogService.getResourcesBySource(Command.class, command.getId())
                .stream()
                .map(ResourceByDate::getDate)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(fallback);
    }

    /**
     * Builds the properties shared by the start entry and the summary; each caller then adds its
     * own keys to the returned mutable map.
     */
    private Map<String, String> commandProperties(Command command, PlanningOperation operation,
                                                   PlanningOperationMethod method) {
        Map<String, String> properties = new HashMap<>();

        boolean isSingleRoute = PlanningDayRouteCommand.isSingleRoute(command);
        String employee = PlanningDayRouteCommand.getEmployee(command);
        Set<DayRouteHeaderId> routesFrom = PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command);
        Set<DayRouteHeaderId> routesTo = PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command);

        properties.put("operationMethod", method.name());
        properties.put("operationName", operation.getName());
        properties.put("operationId", operation.getId());
        properties.put("isSingleRoute", Boolean.toString(isSingleRoute));
        // Day route ids are joined with commas, so ids "a" and "b" become "a,b"; an empty set
        // gives an empty string.
        properties.put("routesFrom", routesFrom.stream().map(DayRouteHeaderId::getId).collect(Collectors.joining(",")));
        properties.put("routesTo", routesTo.stream().map(DayRouteHeaderId::getId).collect(Collectors.joining(",")));
        properties.put("employee", employee);

        long timestamp = PlanningDayRouteCommand.getTimestamp(command);

        // The start time is written only for a positive timestamp. It is shown in the server's
        // default zone, so the string includes the offset and zone id.
        if (timestamp > 0) {
            properties.put("startTime", Instant.ofEpochMilli(timestamp)
                    .atZone(ZoneId.systemDefault()).toString());
        }

        Set<String> resourceGroups = getResourceGroups(command);
        // The rgroup key is left out completely when none of the routes carries a group.
        if (!resourceGroups.isEmpty()) {
            properties.put("rgroup", ResourceGroupUtil.encodeGroupIds(resourceGroups));
        }

        return properties;
    }

    private void writeCommandStart(Command command, PlanningOperation operation,
                                   PlanningOperationMethod method, LocalDate date) {
        Map<String, String> properties = commandProperties(command, operation, method);
        // On this path the state is always Initiated, because startedTransition requires it.
        properties.put("completionReason", command.getState().name());
        activityLogService.addResourceProperties(Command.class, command.getId(), date, properties);
    }

    private void writeCommandSummary(Command command, PlanningOperation operation,
                                     PlanningOperationMethod method, LocalDate date) {
        Map<String, String> properties = commandProperties(command, operation, method);
        // The end time is the moment this event is handled; it is not read from the command.
        properties.put("endTime", Instant.now().atZone(ZoneId.systemDefault()).toString());
        properties.put("completionReason", command.getState().name());

        List<PlanningSuggestion> suggestions = PlanningDayRouteCommand.getPlanningSuggestions(command);
        // The visitCount is written only when the command has a suggestion list. An empty list
        // still gives "0".
        if (suggestions != null) {
            properties.put("visitCount", Integer.toString(getVisitCount(suggestions)));
        }

        activityLogService.addResourceProperties(Command.class, command.getId(), date, properties);
    }

    /**
     * Writes one log entry per suggestion under its own source id. A null list writes nothing.
     */
    private void writeSuggestionLogs(Command command, PlanningOperation operation,
                                     List<PlanningSuggestion> suggestions, LocalDate date) {
        if (suggestions == null) {
            return;
        }
        for (PlanningSuggestion suggestion : suggestions) {
            String profileId = suggestion.getProfileId();
            // A suggestion without a profile id is skipped, because the source id and the
            // profileId property both need it.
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

            // A measure missing on the suggestion is left out of the map; it is not stored as an
            // empty value.
            for (String measure : SUGGESTION_MEASURES) {
                copyProperty(suggestion, measure, properties, measure);
            }

            // Counts visits from this suggestion's own calculationStats alone, giving 0 when the
            // stats are missing or do not match.
            properties.put("visitCount", Integer.toString(getVisitCount(List.of(suggestion))));

            // Source id combines command and profile, giving one entry per suggestion of a command.
            String sourceId = PlanningSuggestionStatisticsUtil.sourceId(command.getId(), profileId);
            activityLogService.addResourceProperties(PlanningSuggestion.class, sourceId, date,properties);
        }
    }

    /**
     * Copies the value only when it is non-null, so the target map never holds null values.
     */
    private static void copyProperty(PlanningSuggestion suggestion, String fromKey,
                                     Map<String, String> target, String toKey) {
        String value = suggestion.getProperty(fromKey);
        if (value != null) {
            target.put(toKey, value);
        }
    }

    /**
     * Gathers group ids from the routes of both day route sets; the HashSet holds a group found on
     * several routes only once.
     */
    private Set<String> getResourceGroups(Command command) {
        var routesFrom = PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command);
        var routesTo = PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command);
        Set<String> allGroups = new HashSet<>();
        // collectResourceGroups tolerates a null set
        collectResourceGroups(routesFrom, allGroups);
        collectResourceGroups(routesTo, allGroups);
        return allGroups;
    }

    private void collectResourceGroups(Set<DayRouteHeaderId> dayRouteHeaderIds, Set<String> allGroups) {
        if (dayRouteHeaderIds == null) {
            return;
        }
        for (var id : dayRouteHeaderIds) {
            // A route id that the route service does not resolve is skipped and adds no groups.
            Route route = routeService.getResource(id.routeId());
            if (route != null) {
                allGroups.addAll(ResourceGroupUtil.getGroupIds(route));
            }
        }
    }

    private int getVisitCount(List<PlanningSuggestion> suggestions) {
        // Largest total visit count (the Y of "n=X/Y" in calculationStats) across the suggestions.
        int maxVisitCount = suggestions.stream()
                .map(s -> s.getProperty("calculationStats"))
                .filter(Objects::nonNull)
                .mapToInt(stats -> {
                    // Only the first match in the string counts. Suggestions with "n=3/10" and
                    // "n=5/12" give a maximum of 12, and a string with no match adds 0.
                    Matcher m = STATS_PATTERN.matcher(stats);
                    return m.find() ? Integer.parseInt(m.group(2)) : 0;
                })
                .max()
                .orElse(0);
        return maxVisitCount;
    }
}
