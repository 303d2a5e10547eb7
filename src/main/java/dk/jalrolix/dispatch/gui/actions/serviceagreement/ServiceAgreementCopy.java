/*
 * Menu action that copies a service agreement and saves the copy as a new resource through the
 * service-agreement service. performAction picks a child copy or an orphan copy and passes the
 * result of replace to the factory, so a subclass can change the copy mode without touching the
 * flow. The feature monitor set in the constructor is shared with subclasses and used in their
 * eligibility checks.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementReplacementUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ServiceAgreementCopy extends AbstractAction<ServiceAgreement> {
    public final static String ID = "serviceAgreementCopy";
    /**
     * Set once from the property service at construction and read by subclasses as well.
     */
    protected final FeatureConfigurationMonitor featureMonitor;

    public ServiceAgreementCopy(ServiceManager sm) {
        this(ID, sm);
    }

    /**
     * Lets a subclass register under its own id while keeping this copy flow and feature monitor.
     */
    protected ServiceAgreementCopy(String id, ServiceManager sm) {
        super(id, sm);
        this.featureMonitor = ServiceAgreementReplacementUtil.getFeatureConfigurationMonitor(sm.getPropertyService());
    }

    /**
     * Hook passed as the factory's last argument; false here, and true in the replacement action.
     */
    protected boolean replace(ServiceAgreement sa) {
        return false;
    }

    @Override
    public void performAction(ServiceAgreement sa, JComponent component, LocalDate day) {
        ServiceAgreement replacement;
        if (ServiceAgreementFamilyUtil.isChild(sa)) {
            // A child copy is built against its parent, so the parent is fetched by the id the
            // family util reads from the agreement.
            var parent = sm.getServiceAgreementService().getResource(ServiceAgreementFamilyUtil.getParentId(sa));
            replacement = ServiceAgreementFactory.copyServiceAgreementChild(sa, parent, sa.getDescription(), replace(sa));
        } else {
            replacement = ServiceAgreementFactory.copyServiceAgreementOrphan(sa, sa.getDescription(), replace(sa));
        }
        VersionModifier versionModifier = sm.getVersionModifier();
        // The copy is saved here under the current version modifier; nothing is returned to the
        // caller.
        sm.getServiceAgreementService().setResource(replacement, versionModifier);
    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        // Offered only when the parentsOnly flag reads false (true is the fallback), the customer
        // is External and the agreement is not itself a parent.
        return (!featureMonitor.getBoolean("parentsOnly", true) && sa.getCustomer().getType() == Customer.Type.External
            && !ServiceAgreementFamilyUtil.isParent(sa)
        );
    }

    @Override
    public String getTitle(ServiceAgreement sa) {
        // With an end date the title names the following day, e.g. an end date on the 31st shows
        // the 1st of the next month; the " fra " joiner is not translated.
        if (sa.getEndDate() != null) {
            return GuiConstants.getInstance().translate("COPY_SERVICE_AGREEMENT") + " fra " +
                    DateFormatter.formatDateOnly(sa.getEndDate().plusDays(1));
        } else {
            return GuiConstants.getInstance().translate("COPY_SERVICE_AGREEMENT");
        }
    }

}
