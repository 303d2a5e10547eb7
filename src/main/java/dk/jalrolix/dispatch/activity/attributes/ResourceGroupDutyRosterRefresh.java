/*
 * Describes a resource group's duty roster synchronization state as text. The group's activity log
 * supplies a JSON status property and the last completed sync time in epoch milliseconds.
 * getSynchronizationStatus formats both as HH:mm and combines them with a translated note chosen
 * by the status. With no log the text is empty, and with no status property it is "no status".
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;

import java.util.Date;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceGroupDutyRosterRefresh extends AbstractActivityLogAttribute<ResourceGroup> {
    private static final String ID = "resourceGroupDutyRosterRefresh";
    /**
     * Holds a separate HH:mm formatter for each thread.
     */
    private static final ThreadLocalSimpleDateFormat formatter = new ThreadLocalSimpleDateFormat("HH:mm");

    public ResourceGroupDutyRosterRefresh(ActivityLogService activityLogService) {
        super(ID, activityLogService);
    }

    @Override
    public Object getAttribute(ResourceGroup rg) {
        ActivityLog al = getActivityLog(rg);
        return al != null ? getSynchronizationStatus(al.getProperty("dutyRosterStatus"), al.getProperty("lastDutyRosterSynchronization")) : "";
    }

    private String getSynchronizationStatus(String activityLogData, String lastCompleteSync) {
        if (activityLogData == null) {
            return "no status";
        }
        String synchronizationStatus = "";
        try {
            JSONObject resourceGroupJSON = new JSONObject(Optional.ofNullable(activityLogData).orElse("{}"));
            String status = resourceGroupJSON.optString("status", "");
            // An absent or empty sync time is shown as "--:--".
            String lastUpdated = (lastCompleteSync != null && !lastCompleteSync.isEmpty()) ? (formatter.format(new Date(Long.parseLong(lastCompleteSync)))) : "--:--";
            // Falls back to updatedTimestamp when estimatedCompletionTime is absent. If both are
            // absent, getLong throws; because this runs before the switch, every status then
            // yields the empty string.
            String completionTime = formatter.format(new Date(resourceGroupJSON.optLong("estimatedCompletionTime", resourceGroupJSON.getLong("updatedTimestamp"))));

            // Statuses not listed here leave the result empty.
            switch (status) {
                case "INITIALIZED":
                    synchronizationStatus = lastUpdated + " (" + translate("UPDATING") + "...)";
                    break;
                case "INPROGRESS":
                    synchronizationStatus = lastUpdated + " (" + translate("NEXT_UPDATE_IN") + " " + completionTime + ")";
                    break;
                case "COMPLETED":
                    synchronizationStatus = lastUpdated;
                    break;
                case "FAILED":
                    synchronizationStatus = lastUpdated + " (" + translate("LAST_UPDATE_FAILED") + ")";
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return synchronizationStatus;

    }
}
