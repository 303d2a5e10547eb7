/*
 * Lists planning suggestions for one planning command. setCommand stores the command id and starts
 * a fetch only when the id changes. fetchResources keeps the provider's suggestions with that id,
 * and acceptResource rejects rows for any other command or when no command is set.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;

import java.util.List;

public class PlanningSuggestionTableModel extends ResourceTableModel<PlanningSuggestion> {

    private String commandId;

    public PlanningSuggestionTableModel(ServiceManager serviceManager) {
        super(serviceManager, PlanningSuggestion.class, null);
    }

    @Override
    protected boolean acceptResource(PlanningSuggestion r) {
        return commandId != null && commandId.equals(r.getCommandId()) && super.acceptResource(r);
    }

    public void setCommand(String id) {
        if (commandId == null || !commandId.equals(id)) {
            commandId = id;
            super.fetchResourcesAsync();
        }
    }

    /**
     * Any other call to fetchResourcesAsync on this model does nothing; setCommand reaches the
     * inherited version through super.
     */
    @Override
    protected void fetchResourcesAsync() {
        // fetching is only triggered when the command changes
    }

    @Override
    protected boolean fetchResourcesCondition() {
        return commandId != null;
    }

    @Override
    protected List<PlanningSuggestion> fetchResources() {
        return resourceProvider.getResources().stream()
                .filter(ps -> ps.getCommandId().equals(commandId))
                .toList();
    }
}
