/*
 * Builds "planning" commands whose string properties carry the operation id, the planning method,
 * resource groups and comma-joined lists of day route and service agreement ids, and reads those
 * lists back from a command. The public overloads differ only in the extra properties they seed,
 * and both delegate to one private builder that submits through PlanningCommandUtil. Readers split
 * the stored lists on commas into sets, and the suggestions list comes from parsing the command's
 * "result" property as JSON.
 */
package dk.jalrolix.dispatch.planning.command;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.impl.DefaultDayRouteHeader;
import dk.jalrolix.dispatch.planning.PlanningCommandUtil;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.web.PlanningSuggestionJSONUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.text.ParseException;
import java.util.Arrays;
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
	
	public static final String OPERATION = "operation";

    /**
     * Keys under which id lists are stored as a single comma-joined string; the readers below
     * split them back on commas.
     */
    public static final String DAYROUTES_PLAN_FROM = "dayRoutesPlanFrom";
    public static final String DAYROUTES_PLAN_ON = "dayRoutesPlanOn";
    public static final String CALENDAR_VISITS = "calendarVisits";
    public static final String ROTA_VISITS = "rotaVisits";
    public static final String SERVICE_AGREEMENTS = "serviceAgreements";
    public static final String VIOLATIONS = "violations";


	/**
	 * An empty agreement set adds no SERVICE_AGREEMENTS key; {"A","B"} is stored as "A,B" or
	 * "B,A", depending on set iteration order.
	 */
	public static Command requestPlanningSuggestions(CommandService commandService, String operationId, PlanningOperationMethod type, Set<DayRouteHeaderId> dayRouteIdsToPlanFrom, Set<DayRouteHeaderId> dayRouteIdsToPlanOn, Set<String> serviceAgreements, VersionModifier requestedBy, Set<String> resourceGroups) {
        return requestPlanningSuggestions(commandService, operationId, type, dayRouteIdsToPlanFrom, dayRouteIdsToPlanOn, requestedBy, resourceGroups, serviceAgreements.isEmpty() ? Map.<String, String>of() : Map.of(SERVICE_AGREEMENTS, String.join(",", serviceAgreements)));
	}

    /**
     * Stores the flag under "singleroute" as the text "true" or "false".
     */
    public static Command requestPlanningSuggestions(CommandService commandService, String operationId, PlanningOperationMethod type, Set<DayRouteHeaderId> dayRouteIdsToPlanFrom, Set<DayRouteHeaderId> dayRouteIdsToPlanOn, boolean singleRoute, VersionModifier requestedBy, Set<String> resourceGroups) {
        return requestPlanningSuggestions(commandService, operationId, type, dayRouteIdsToPlanFrom, dayRouteIdsToPlanOn, requestedBy, resourceGroups, Map.of("singleroute", Boolean.toString(singleRoute)));
    }

    private static Command requestPlanningSuggestions(CommandService commandService, String operationId, PlanningOperationMethod type, Set<DayRouteHeaderId> dayRouteIdsToPlanFrom, Set<DayRouteHeaderId> dayRouteIdsToPlanOn, VersionModifier requestedBy, Set<String> resourceGroups, Map<String, String> additionalProperties) {
		// A fresh random id per call, so repeated requests never share a command id.
		String commandId = UUID.randomUUID().toString();
		// A TreeMap keeps the properties in a stable, sorted order.
		Map<String, String> properties = new TreeMap<>(additionalProperties);
		// The extra properties are copied first, so the operation, method and route keys put after
		// this overwrite any same-named entry from them.
		ResourceGroupUtil.setGroupIds(properties, resourceGroups);
		properties.put(OPERATION, operationId);
        properties.put("method", type.name());
        // An empty set leaves the key absent, and the matching reader then yields an empty set.
        if (!dayRouteIdsToPlanFrom.isEmpty()) {
            properties.put(DAYROUTES_PLAN_FROM, dayRouteIdsToPlanFrom.stream().map(DefaultDayRouteHeader::getComposedId).collect(Collectors.joining(",")));
        }
        if (!dayRouteIdsToPlanOn.isEmpty()) {
            properties.put(DAYROUTES_PLAN_ON, dayRouteIdsToPlanOn.stream().map(DefaultDayRouteHeader::getComposedId).collect(Collectors.joining(",")));
        }
		return new PlanningCommandUtil(commandService).requestCommand(commandId, "planning",
				properties, requestedBy);
	}

	public static Set<DayRouteHeaderId> getDayRouteIdsToPlanFrom(Command command) {
        return asDayRouteHeaderIds(getIdsSet(command, DAYROUTES_PLAN_FROM));
	}

	public static Set<DayRouteHeaderId> getDayRouteIdsToPlanOn(Command command) {
        Set<DayRouteHeaderId> ids = asDayRouteHeaderIds(getIdsSet(command, DAYROUTES_PLAN_ON));
        // When no plan-on routes were stored, planning falls back to the plan-from routes, so
        // callers never need to repeat them.
        return ids.isEmpty() ? getDayRouteIdsToPlanFrom(command) : ids;
	}

    /**
     * Each composed string is split back into route id and date by DefaultDayRouteHeader,
     * reversing getComposedId used when writing; equal ids collapse in the set.
     */
    private static Set<DayRouteHeaderId> asDayRouteHeaderIds(Set<String> ids) {
        return ids.stream()
                .map(id -> new DayRouteHeaderId(
                        DefaultDayRouteHeader.getComposedIdRouteId(id),
                        DefaultDayRouteHeader.getComposedIdDate(id))
                ).collect(Collectors.toSet());
    }

    public static Set<String> getServiceAgreementIds(Command command) {
        return getIdsSet(command, SERVICE_AGREEMENTS);
    }

    private static Set<String> getIdsSet(Command command, String propertyId) {
        // An absent property yields a new empty mutable set rather than null; duplicate entries in
        // the string collapse into one.
        return Optional.ofNullable(command.getProperty(propertyId)).map(l -> l.split(",")).map(Arrays::asList).map(HashSet::new)
                .orElse(new HashSet<>());
    }

	public static List<PlanningSuggestion> getPlanningSuggestions(Command command) {
		// Set on the command outside this class, expected to hold a JSON object.
		String suggestionsJson = command.getProperty("result");
		if (suggestionsJson != null) {
			try {
				PlanningSuggestionJSONUtil jsonUtil = new PlanningSuggestionJSONUtil();
				List<PlanningSuggestion> suggestions = jsonUtil
						.getResourcesFromJSON(new JSONObject(suggestionsJson));
				return suggestions;
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}
		// Null means either no result was present or parsing failed after its stack trace was
		// printed; callers cannot tell these apart.
		return null;
	}
	
}
