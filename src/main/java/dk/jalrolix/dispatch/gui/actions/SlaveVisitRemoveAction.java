/*
 * Writes null under the reference property of a route-calendar visit, keyed by its visit id, with
 * a version modifier built from the visit's version. Eligibility requires the service-center
 * feature monitor to be enabled, the inherited checks to pass and the visit itself to be a master
 * visit.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;

public class SlaveVisitRemoveAction extends AbstractServiceVisitAction {

    public static final String ID = "removeSlaveVisit";

    private FeatureConfigurationMonitor monitor;

    public SlaveVisitRemoveAction(ServiceManager sm) {
        super(ID, sm);
        monitor = RouteUtil.getServiceCenterFeatureMonitor(sm.getPropertyService());
    }

    @Override
    public boolean isEligible(ServiceVisit v, LocalDate day) {
        // The conditions short-circuit left to right, so the master check runs only when the
        // feature is enabled and the base checks pass.
        return monitor.isEnabled() && super.isEligible(v, day) && SlaveVisitRule.isMasterVisit(v);
    }

    @Override
    public void performAction(ServiceVisit v, JComponent component,
                              LocalDate day) {
        VersionModifier vm = sm.getVersionModifier(v.getVersion());
        sm.getRouteCalendar().setResourceProperty(v.getId(), SlaveVisitRule.referenceUtil.getReferencePropertyId(),
                null, vm);
    }
}
