/*
 * Wraps a single-agreement action so that it applies to a parent agreement and its children. It is
 * offered only when the status-flow feature monitor reports enabled, the agreement is a family
 * parent, and the wrapped action accepts the parent. Performing it runs the wrapped action on the
 * parent first, then on each child that the wrapped action accepts for the same day.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementStatusFlow;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ServiceAgreementAbstractFamilyAction extends
        AbstractAction<ServiceAgreement> {

    private ServiceAgreementFamilyUtil familyUtil;
    private FeatureConfigurationMonitor functionEnabledMonitor;
    private AbstractAction<ServiceAgreement> action;

    public ServiceAgreementAbstractFamilyAction(String ID,
            AbstractAction<ServiceAgreement> action, ServiceManager sm) {
        super(ID, sm);
        this.action = action;
        // The service is cast so the family helper can look up children by source; the cast fails
        // at construction if the service is not such a provider.
        this.familyUtil = new ServiceAgreementFamilyUtil(
                (ResourceBySourceProvider<ServiceAgreement>) sm
                        .getServiceAgreementService());
        this.functionEnabledMonitor = ServiceAgreementStatusFlow
                .getFeatureConfigurationMonitor(sm.getPropertyService());
    }

    @Override
    public void performAction(ServiceAgreement sa, JComponent component,
            LocalDate day) {
        action.performAction(sa, component, day);
        familyUtil.getChildren(sa).forEach(e -> {
            // Each child is checked on its own, so ineligible children are skipped while the rest
            // are still updated.
            if (action.isEligible(e, day)) {
                action.performAction(e, component, day);
            }
        });
    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        return functionEnabledMonitor.isEnabled()
                && ServiceAgreementFamilyUtil.isParent(sa)
                && action.isEligible(sa, day);
    }

}
