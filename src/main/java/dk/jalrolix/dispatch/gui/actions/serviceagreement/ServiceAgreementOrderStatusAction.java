/*
 * Sets an agreement's orderProcessStatus to a fixed value chosen at construction, using a single
 * property write under the agreement's version. It is offered for ordered agreements that are not
 * ending and whose process status differs from the target value. The ID_NEW variant also requires
 * a system administrator. Multi-selection is allowed only when the GUI property
 * markSeveralServiceAgreementsPlanned parses as true, and the list form also needs the config user
 * profile.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

public class ServiceAgreementOrderStatusAction extends
        AbstractAction<ServiceAgreement> {

    public final static String ID_NEW = "ServiceAgreementNew";
    public final static String ID_PROGRESS = "ServiceAgreementProgress";
    public final static String ID_PLANNED = "ServiceAgreementPlanned";
    /**
     * Target orderProcessStatus written by performAction and compared with the current status in
     * isEligible.
     */
    protected String value;

    public ServiceAgreementOrderStatusAction(String ID, String value,
            ServiceManager sm) {
        super(ID, sm);
        this.value = value;
        // A missing property gives null, which parseBoolean reads as false, so multi-selection is
        // off unless the property is set to true.
        setMultiResourceActionAllowed(Boolean
                .parseBoolean(sm.getGuiProperty(
                "markSeveralServiceAgreementsPlanned", null)));
    }

    @Override
    public void performAction(ServiceAgreement sa, JComponent component,
            LocalDate day) {
        var versionModifier = sm.getVersionModifier(sa.getVersion());
        sm.getServiceAgreementService().setResourceProperty(sa.getId(),
                "orderProcessStatus",
                this.value, versionModifier);
    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        // The test uses the action id, so a wrapper that builds this action with another id does
        // not get the admin restriction.
        if (ID_NEW.equals(getId()) && !sm.isSystemAdmin()) {
            return false;
        }
        var process = ServiceAgreementOrderStatus.getOrderProcessStatus(sa);
        // Objects.equals tolerates a null process status; any non-null target then differs, so the
        // action stays offered.
        return ServiceAgreementOrderStatus.isOrdered(sa)
                && !ServiceAgreementOrderStatus.isEnding(sa)
                && !Objects.equals(this.value, process);
    }

    @Override
    public boolean isEligible(List<ServiceAgreement> resources, LocalDate day) {
        // The profile check runs before the superclass's per-list check.
        return sm.hasUserProfile(Arrays.asList("config")) &&
                super.isEligible(resources, day);
    }

}
