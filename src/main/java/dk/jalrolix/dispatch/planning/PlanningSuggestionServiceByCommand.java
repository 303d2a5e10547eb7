/*
 * Serves planning suggestions as a read-only, in-memory resource service fed by one selected
 * command. The constructor subscribes to the command service's update stream. Whenever the
 * selected command is updated, its "result" property is parsed as JSON into suggestions, which are
 * stored by suggestion id and republished on this service's own stream. setCommand chooses the
 * command, drops suggestions belonging to other commands and loads the new command's current
 * result. The suggestion map and command id are shared between callers of setCommand and the
 * refresh handler; read methods return snapshots, while write, version and most history operations
 * throw.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.planning.web.PlanningSuggestionJSONUtil;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionModifierFactory;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONObject;

public class PlanningSuggestionServiceByCommand implements ResourceService<PlanningSuggestion> {

    /**
     * Message for every operation this service does not support.
     */
    private static final String NOT_IMPLEMENTED = "Not implemented";
    private PlanningSuggestionJSONUtil jsonUtil = new PlanningSuggestionJSONUtil();
    /**
     * Events for stored suggestions; refresh handling is enabled exactly when it is on the command
     * service's stream.
     */
    protected final DefaultResourceEventStream<PlanningSuggestion> resourceUpdated;
    /**
     * Keyed by suggestion id; a concurrent map lets setCommand remove entries while iterating and
     * lets the refresh handler write at the same time.
     */
    private ConcurrentHashMap<String, PlanningSuggestion>  resources = new ConcurrentHashMap<>();
    /**
     * Null until the first setCommand, so every command update is ignored before then.
     */
    private String commandId;

    public PlanningSuggestionServiceByCommand(CommandService commandService) {
        resourceUpdated = new DefaultResourceEventStream<>(commandService.resourceUpdated().isRefreshHandlerEnabled());
        // Receives every updated command; handleCommand keeps only the selected one.
        commandService.resourceUpdated().addRefreshHandler((s, e)->handleCommand(e.getUpdated()));
    }


    /**
     * Does nothing when the id is unchanged, even if the command's result differs; later results
     * for that command arrive through the refresh handler.
     */
    public void setCommand(Command command){
        if (!Objects.equals(commandId, command.getId())){
            commandId = command.getId();
            for(Map.Entry<String, PlanningSuggestion> item:resources.entrySet()){
                // Evicts suggestions from other commands, so after this loop the map holds only
                // suggestions of the new command.
                if (!item.getValue().getCommandId().equals(commandId)) {
                    resources.remove(item.getKey());
                }
            }
            handleCommand(command);
        }
    }

    /**
     * A missing result leaves the map unchanged; a parse failure is printed and also leaves it
     * unchanged.
     */
    private void handleCommand(Command c) {
        if (Objects.equals(commandId, c.getId())) {
            String suggestions = c.getProperty("result");
            if (suggestions != null) {
                try {
                    handleSuggestions(jsonUtil.getResourcesFromJSON(new JSONObject(suggestions)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the whole batch before publishing any event, so listeners that query the service
     * during an event see every suggestion of the batch. Entries are only added or replaced, so a
     * suggestion absent from a newer result stays until the command changes.
     */
    private void handleSuggestions(List<PlanningSuggestion> list) {
        List<PlanningSuggestion> events = new LinkedList<>();
        for (PlanningSuggestion s : list) {
            events.add(s);
            resources.put(s.getId(), s);
        }

        for (PlanningSuggestion r : events) {
            resourceUpdated.publishUpdate(this, new VersionUpdateEvent(new VersionResource(r.getVersion(), r)));
        }
    }

    @Override
    public ResourceEventStream<PlanningSuggestion> resourceUpdated() {
        return resourceUpdated;
    }

    @Override
    public PlanningSuggestion getResource(String id) {
        return resources.get(id);
    }

    @Override
    public PlanningSuggestion getResource(String id, ResourceBranchFilter branch) {
        return resources.get(id);
    }

    /**
     * Filters are ignored; copying gives a snapshot that stays fixed while the map changes.
     */
    @Override
    public Stream<PlanningSuggestion> getResourcesAsStream(ResourceFilter... filters) {
        return new LinkedList<>(resources.values()).stream();
    }

    @Override
    public List<PlanningSuggestion> getResources() {
        return new LinkedList<>(resources.values());
    }

    /**
     * Property filters, update rules, versioning, history queries and writes are unsupported and
     * throw.
     */
    @Override
    public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String property) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void addPreUpdateRule(PreResourceUpdateRule<PlanningSuggestion> updateRule) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public List<PlanningSuggestion> getResources(Date sinceVersion) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public List<PlanningSuggestion> getResources(Date sinceVersion, int limit, ResourceFilter.PropertyResourceFilter propertyFilter) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public List<String> getResourceIds() {
        return new LinkedList<>(resources.keySet());
    }

    @Override
    public void setResource(PlanningSuggestion r, VersionModifier vm) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void setResources(List<ResourceUpdate<PlanningSuggestion>> resources) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void deleteResource(String id, VersionModifier vm) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void pullResource(String id, VersionModifier vm) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void setResourceProperty(String id, String propertyId, String value, VersionModifier vm) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void addResourceProperties(String id, Map<String, String> properties, VersionModifier vm) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public Version getCurrentVersion() {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public List<PlanningSuggestion> getResourceHistory(String id) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public void cleanupHistory(Date until) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Does nothing instead of throwing.
     */
    @Override
    public void deleteResourceHistory(String id) {

    }

    @Override
    public String getTenantId() {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    @Override
    public VersionModifierFactory<PlanningSuggestion> getVersionModifierFactory() {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }


    /**
     * Every suggestion is sent in an initial request.
     */
    @Override
    public boolean includeInInitialRequest(PlanningSuggestion r) {
        return true;
    }

}
