/*
 * Pre-update rule that, for commands of type "planning", builds the map of property values it
 * returns. A Requested command without a state is set pending and gets personal visits. The editor
 * is always recorded as employee, and as owner when none is set. Other command types get an empty
 * map.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.planning.PlanningPersonalUtil;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;

import java.util.HashMap;
import java.util.Map;

public class RequestPlanningPreUpdateRule implements PreResourceUpdateRule<Command> {

    private final DistributePlanningCommandUtil planningCommandUtil = new DistributePlanningCommandUtil();
    private final PlanningPersonalUtil planningUtil;

    public RequestPlanningPreUpdateRule(PlanningPersonalUtil planningPersonalUtil) {
        planningUtil = planningPersonalUtil;
    }

    @Override
    public String getId() {
        return "requestPlanning";
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public Map<String, String> apply(Command prev, Command updated, ResourceTransaction<Command> transaction) {
        // Collects every value this rule returns; it stays empty unless the type is "planning".
        var m = new HashMap<String, String>();
        if ("planning".equals(updated.getType())) {
            if (updated.getState() == CommandState.Requested) {
                // Pending and personal visits are added only for a requested planning that has no
                // state yet.
                if (!planningCommandUtil.hasState(updated)) {
                    planningCommandUtil.setPending(m);
                    // Personal visits are fetched only when the map does not already report them.
                    if (!planningUtil.hasPersonalVisits(m)) {
                        // Include personal visits
                        planningUtil.fetchAndSetPersonalVisits(updated, m);
                    }
                }
            }
            // Owner takes the editor only when the command has none, while employee below always
            // takes the current editor.
            if (updated.getProperty("owner") == null) {
                m.put("owner", updated.getVersion().getEditorId());
            }
            m.put("employee", updated.getVersion().getEditorId());
        }
        return m;
    }
}
