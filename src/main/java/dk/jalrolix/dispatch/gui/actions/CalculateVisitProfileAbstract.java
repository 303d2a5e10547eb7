/*
 * Requests visit-profile recalculation for the selected resources, with each subclass supplying
 * the source type and feature id. With that feature enabled, performAction finds the resource's
 * activity log, builds a property map flagging visitProfileRecalcAll, passes the map to the
 * command utility and writes it onto the log. Otherwise it only asks the visit profile provider
 * for the resource's profile and ignores the result.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfileCommandUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public abstract class CalculateVisitProfileAbstract<R extends AbstractResource> extends AbstractAction<R> {

    private VisitProfileCommandUtil visitProfilecommandUtil;
    /**
     * Feature switch that chooses between the activity-log write and the direct provider lookup in
     * performAction.
     */
    private String featureId;

    public CalculateVisitProfileAbstract(String ID, VisitProfileCommandUtil commandUtil, String featureId, ServiceManager sm) {
        super(ID, sm);
        // Allows the action on a selection of several resources.
        setMultiResourceActionAllowed(true);
        visitProfilecommandUtil = commandUtil;
        this.featureId = featureId;
    }

    /**
     * Get the type of which the active visitprofile is requested.
     *
     * @return a class extending AbstractResource
     */
    protected abstract Class<? extends AbstractResource> getSourceType();

    @Override
    public void performAction(R r, JComponent c, LocalDate day) {
        if (sm.isFeatureEnabled(featureId)) {
            ActivityLog al = sm.getActivityService().getActivityLogBySourceId(getSourceType(), r.getId(), TimeUtility.firstDate());

            Map<String, String> properties = new HashMap<>();
            properties.put( "visitProfileRecalcAll", Boolean.TRUE.toString() );

            // Runs before the write, so anything the utility puts into the map is stored in the
            // same call.
            visitProfilecommandUtil.setRequested( properties );
            sm.getActivityService().addResourceProperties( al.getId(), properties, getVersionModifier(al));
        } else {
            sm.getVisitProfileProvider().getVisitProfile(r.getId());
        }
    }
}
