/*
 * Reads and writes visit profile goals as JSON shaped like {group: {partId: number}}, stored in
 * the "visitProfileGoal" property of customers or resource groups. Only parts returned by
 * partOfDayUtil.getPartsOfDay() are read or written, and other keys are ignored. Parse errors are
 * printed rather than thrown and leave a partial or empty goal.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitProfileGoalUtil {

    private PartOfDayUtil partOfDayUtil;

    public VisitProfileGoalUtil(PartOfDayUtil partOfDayUtil) {
        this.partOfDayUtil = partOfDayUtil;
    }

    public VisitProfileGoal getVisitProfileGoal(Customer customer) {
        final String p = customer.getProperty(VisitProfileGoal.PROPERTY_ID_VISIT_PROFILE_GOAL);
        // A missing property gives an empty goal, not null.
        return decode(p);
    }

    public VisitProfileGoal getVisitProfileGoal(ResourceGroup rg) {
        final String p = rg.getProperty(VisitProfileGoal.PROPERTY_ID_VISIT_PROFILE_GOAL);
        return decode(p);
    }
    
    public VisitProfileGoal decode(final String p) {
        Map<String, Map<PartOfDay, Double>> goals = new HashMap<>();
        if (p != null) {
            try {
                // Malformed JSON ends decoding early. Groups already read stay in the result.
                JSONObject json = new JSONObject(p);

                Iterator<?> it = json.keys();
                while (it.hasNext()) {

                    Object next = it.next();
                    if (next instanceof String) {
                        String resourceGroup = (String) next;
                        // A value that is not an object throws here, which skips every group after
                        // it.
                        JSONObject goalsPrGroup = json.getJSONObject(resourceGroup);

                        for (PartOfDay part : partOfDayUtil.getPartsOfDay()) {

                            final Double goal = getGoal(goalsPrGroup, part);
                            Optional.ofNullable(goal).ifPresent(g -> {
                                // A group gets an entry only once it has a usable part. So a group
                                // whose parts are all unknown or non-numeric is left out entirely.
                                goals.computeIfAbsent(resourceGroup, x -> new HashMap<>()).put(part, g);

                            });
                        }

                    }
                    
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return new VisitProfileGoal(goals);
    }
    
    public String encode(VisitProfileGoal goals) {
        JSONObject all = new JSONObject();
        try {
            for (String resourceGroup : goals.getResourceGroups()) {
                JSONObject group = new JSONObject();
                for (PartOfDay part : partOfDayUtil.getPartsOfDay()) {
                    Double goal = goals.getGoal(resourceGroup, part);
                    if (goal != null) {
                        // For example, group "A" with one part mapped to 2.0 writes
                        // {"A":{partId:2.0}}.
                        group.put(part.getId(), goals.getGoal(resourceGroup, part));
                    }
                }
                // Groups without any known part are left out, matching decode.
                if (group.length() > 0) {
                    all.put(resourceGroup, group);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return all.toString();
    }

    private Double getGoal(JSONObject goals, PartOfDay part) {
        Double goal = null;

        // An absent part gives null. A value that can't be read as a number is printed and also
        // gives null.
        if (goals.has(part.getId())) {

            try {
                goal = goals.getDouble(part.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return goal;
    }
    
}
