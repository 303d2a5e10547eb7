/*
 * Writes and reads the string properties of "planning" commands. The request methods build a
 * property map and pass it to PlanningCommandUtil. The static getters decode the same keys from a
 * Command. Day-route and service-agreement id sets are stored as comma-joined strings and split
 * again on read. Planned suggestions come back as JSON under the "result" property.
 */
package dk.jalrolix.dispatch.planning.command;

import com.google.common.base.Enums;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.planning.PlanningCommandUtil;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.web.PlanningSuggestionJSONUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanningDayRouteCommand {

    /**
     * These keys are shared by the writer and the readers below; changing one breaks reading of
     * commands that already exist.
     */
    public static final String OPERATION = "operation";
    public static final String PLANNING_METHOD = "method";
    public static final String PLANNING_SINGLE_ROUTE = "singleroute";
    public static final String DAYROUTES_PLAN_FROM = "dayRoutesPlanFrom";
    public static final String DAYROUTES_PLAN_ON = "dayRoutesPlanOn";
    public static final String CALENDAR_VISITS = "calendarVisits";
    public static final String PERSONAL_VISITS = "personalVisits";
    public static final String ROTA_VISITS = "rotaVisits";
    public static final String SERVICE_AGREEMENTS = "serviceAgreements";
    public static final String VIOLATIONS = "violations";
    public static final String OWNER = "owner";
    public static final String EMPLOYEE = "employee";
    public static final String TIMESTAMP = "timestamp";

    public static Command requestPlanningSuggestions(CommandService commandService, String operationId, PlanningOperationMethod type, Set<DayRouteHeaderId> dayRouteIdsToPlanFrom,
            Set<DayRouteHeaderId> dayRouteIdsToPlanOn, Set<String> serviceAgreements, VersionModifier requestedBy, Set<String> resourceGroups) {
        // The service-agreements key is added only when the set is non-empty, and the owner is the
        // new editor of requestedBy.
        return requestPlanningSuggestions(commandService, operationId, type, dayRouteIdsToPlanFrom, dayRouteIdsToPlanOn, requestedBy, resourceGroups,
                serviceAgreements.isEmpty() ? Map.<String, String>of() : Map.of(SERVICE_AGREEMENTS, String.join(",", serviceAgreements)), requestedBy.getNewEditor());
    }

    public static Command requestPlanningSuggestions(CommandService commandService, String operationId, PlanningOperationMethod type, Set<DayRouteHeaderId> dayRouteIdsToPlanFrom,
            Set<DayRouteHeaderId> dayRouteIdsToPlanOn, boolean singleRoute, VersionModifier requestedBy, Set<String> resourceGroups, String owner) {
        // Stores the single-route flag as "true" or "false" text and uses the owner given by the
        // caller.
        return requestPlanningSuggestions(commandService, operationId, type, dayRouteIdsToPlanFrom, dayRouteIdsToPlanOn, requestedBy, resourceGroups,
                Map.of(PLANNING_SINGLE_ROUTE, Boolean.toString(singleRoute)), owner);
    }

    private static Command requestPlanningSuggestions(CommandService commandService, String operationId, PlanningOperationMethod type, Set<DayRouteHeaderId> dayRouteIdsToPlanFrom,
            Set<DayRouteHeaderId> dayRouteIdsToPlanOn, VersionModifier requestedBy, Set<String> resourceGroups, Map<String, String> additoinalProperties, String owner) {
        String commandId = UUID.randomUUID().toString();
        // The additional properties are copied first, so the fixed keys written after them
        // overwrite any entry with the same name.
        Map<String, String> properties = new TreeMap<>(additoinalProperties);
        ResourceGroupUtil.setGroupIds(properties, resourceGroups);

        properties.put(OPERATION, operationId);
        properties.put(PLANNING_METHOD, type.name());
        properties.put(OWNER, owner);
        // Milliseconds since the epoch, read back by getTimestamp.
        properties.put(TIMESTAMP, Long.toString(new Date().getTime()));
        // Empty id sets are left out; the readers then return an empty set.
        if (!dayRouteIdsToPlanFrom.isEmpty()) {
            properties.put(DAYROUTES_PLAN_FROM, dayRouteIdsToPlanFrom.stream().map(DayRouteHeaderId::getId).collect(Collectors.joining(",")));
        }
        if (!dayRouteIdsToPlanOn.isEmpty()) {
            properties.put(DAYROUTES_PLAN_ON, dayRouteIdsToPlanOn.stream().map(DayRouteHeaderId::getId).collect(Collectors.joining(",")));
        }

        return new PlanningCommandUtil(commandService).requestCommand(commandId, "planning", properties, requestedBy);
    }

    public static Set<DayRouteHeaderId> getDayRouteIdsToPlanFrom(Command command) {
        return asDayRouteHeaderIds(getIdsSet(command, DAYROUTES_PLAN_FROM));
    }

    public static Set<DayRouteHeaderId> getDayRouteIdsToPlanOn(Command command) {
        Set<DayRouteHeaderId> ids = asDayRouteHeaderIds(getIdsSet(command, DAYROUTES_PLAN_ON));
        // If the command has no plan-on ids, the plan-from ids are used as the targets.
        return ids.isEmpty() ? getDayRouteIdsToPlanFrom(command) : ids;
    }

    private static Set<DayRouteHeaderId> asDayRouteHeaderIds(Set<String> ids) {
        // Each stored id is a composed day-route id, split by DayRouteHeader into a route id and a
        // date.
        return ids.stream().map(id -> new DayRouteHeaderId(DayRouteHeader.getComposedIdRouteId(id), DayRouteHeader.getComposedIdDate(id))).collect(Collectors.toSet());
    }

    public static Set<String> getServiceAgreementIds(Command command) {
        return getIdsSet(command, SERVICE_AGREEMENTS);
    }

    private static Set<String> getIdsSet(Command command, String propertyId) {
        // An absent property gives a new empty set; duplicate ids collapse in the HashSet.
        return Optional.ofNullable(command.getProperty(propertyId)).map(l -> l.split(",")).map(Arrays::asList).map(HashSet::new).orElse(new HashSet<>());
    }

    /**
     * Returns null both when there is no "result" and when its JSON or a date in it cannot be
     * parsed, so callers cannot tell these cases apart.
     */
    public static List<PlanningSuggestion> getPlanningSuggestions(Command command) {
        String suggestionsJson = command.getProperty("result");
        if (suggestionsJson != null) {
            try {
                PlanningSuggestionJSONUtil jsonUtil = new PlanningSuggestionJSONUtil();
                List<PlanningSuggestion> suggestions = jsonUtil.getResourcesFromJSON(new JSONObject(suggestionsJson));
                return suggestions;
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static String getOwner(Command command) {
        // Falls back to the editor of the command's version when no owner was stored.
        return Optional.ofNullable(command.getProperty(OWNER)).orElse(command.getVersion().getEditorId());
    }

    public static String getEmployee(Command command) {
        // Requests never write EMPLOYEE, so unless another writer sets it, this returns the editor
        // id of the version.
        return Optional.ofNullable(command.getProperty(EMPLOYEE)).orElse(command.getVersion().getEditorId());
    }

    public static long getTimestamp(Command command) {
        // 0 means no timestamp was stored; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return Optional.ofNullable(command.getProperty(TIMESTAMP)).map(Long::parseLong).orElse(0L);
    }

    public static boolean isSingleRoute(Command command) {
        // An absent property parses as false.
        return Boolean.parseBoolean(command.getProperty(PLANNING_SINGLE_ROUTE));
    }

    public static PlanningOperationMethod getOperationType(Command command) {
        // Guava's Enums.getIfPresent turns an unknown method name into null instead of throwing.
        return Optional.ofNullable(command.getProperty(PLANNING_METHOD)).map(method -> Enums.getIfPresent(PlanningOperationMethod.class, method).orNull()).orElse(null);
    }

    public static final PlanningOperation getOperation(Command command, PlanningOperationService planningOperationService) {
        return Optional.ofNullable(command.getProperty(OPERATION)).map(planningOperationService::getResource).orElse(null);
    }

    /**
     * A positive base duration is multiplied by the number of target day routes. For example, 30
     * with 3 routes gives 90. If both id sets are empty the result is 0, and a base of zero or
     * less is returned unchanged.
     */
    public static int getDuration(Command command, PlanningOperation operation) {
        int raw = PlanningOperation.getDuration(operation);
        if (raw > 0) {
            int n = getDayRouteIdsToPlanOn(command).size();
            return raw * n;
        }
        return raw;
    }
}
