/*
 * Action that recalculates the activity log of one or more service agreements, offered only to
 * users with the config profile.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.time.LocalDate;
import java.util.List;

import javax.swing.JComponent;

public class ServiceAgreementRecalcFulfillmentAction extends AbstractAction<ServiceAgreement> {

    public static final String ID = "ServiceAgreementRecalcFulfillment";
    private static final String FULFILLMENT_PROPERTY_ID = "fulfillment";

    public ServiceAgreementRecalcFulfillmentAction(ServiceManager sm) {
        super(ID, sm);
        // Allows the action on a selection of several agreements, checked by the list overload
        // below.
        setMultiResourceActionAllowed(true);
    }

    @Override
    public void performAction(ServiceAgreement resource, JComponent component, LocalDate day) {
        // The recalculation always uses today's date from the system clock; the chosen day is not
        // used.
        sm.getActivityService().recalcActivityLogBySourceId(ServiceAgreement.class, resource.getId(), LocalDate.now());
    }

	@Override
	public boolean isEligible(ServiceAgreement sa, LocalDate day) {
		if (!sm.hasProfile("config")) {
			return false;
		}

		// The log is looked up from TimeUtility.firstDate(), and only a log already holding a
		// fulfillment property qualifies; no log yields false.
		ActivityLog al = sm.getActivityService().getActivityLogBySourceId(ServiceAgreement.class, sa.getId(), TimeUtility.firstDate());
		return al != null && al.getProperty(FULFILLMENT_PROPERTY_ID) != null;
	}

	@Override
	public boolean isEligible(List<ServiceAgreement> resources, LocalDate day) {
		// The profile test runs first, so the base class's list check is reached only for config
		// users.
		return (sm.hasProfile("config") && super.isEligible(resources, day));
    }
}
