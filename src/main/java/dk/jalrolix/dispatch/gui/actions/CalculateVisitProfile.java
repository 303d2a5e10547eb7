/*
 * Handles visit profile recalculation for customers. When the feature monitor reports enabled, it
 * writes a recalc-all request onto the customer's activity log. Otherwise it asks the visit
 * profile provider for the customer's profile directly.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.visitprofile.VisitProfileCommandUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class CalculateVisitProfile extends AbstractAction<Customer> {

	public final static String ID = "calculateVisitProfile";

	private VisitProfileCommandUtil visitProfilecommandUtil;
	private FeatureConfigurationMonitor monitor;

	public CalculateVisitProfile(ServiceManager sm) {
		super(ID, sm);
		// Lets this action run for several selected customers at once.
		setMultiResourceActionAllowed(true);
		visitProfilecommandUtil = new VisitProfileCommandUtil();
		// The monitor is obtained once per action instance, and isEnabled is checked again on
		// every run.
		monitor = VisitProfileUtil.getFeatureConfigurationMonitor(sm.getPropertyService());
	}

	@Override
	public void performAction(Customer r, JComponent component, LocalDate climateState) {
		if (monitor.isEnabled()) {
			// The customer's activity log is looked up keyed at TimeUtility.firstDate().
			ActivityLog al = sm.getActivityService().getActivityLogBySourceId(Customer.class, r.getId(), TimeUtility.firstDate());
			Map<String, String> properties = new HashMap<>();
			properties.put("visitProfileRecalcAll", Boolean.TRUE.toString());
			// The command util adds its request markers to the same map, so the recalc flag and
			// the request go out in a single addResourceProperties call.
			visitProfilecommandUtil.setRequested(properties);
			sm.getActivityService().addResourceProperties(al.getId(), properties, getVersionModifier(al));
		} else {
			// When the feature is off, this fallback asks the provider for the customer's profile
			// directly.
			sm.getVisitProfileProvider().getVisitProfile(r.getId());
		}
	}
}
