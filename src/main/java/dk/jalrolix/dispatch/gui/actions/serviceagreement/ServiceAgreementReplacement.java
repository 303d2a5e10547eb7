/*
 * Variant of the copy action that runs the same copy flow but has the factory replace the
 * original, by returning true from the replace hook.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.time.LocalDate;

public class ServiceAgreementReplacement extends ServiceAgreementCopy {
    public final static String ID = "serviceAgreementReplacement";

    public ServiceAgreementReplacement(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        // Adds the feature monitor's enabled state on top of every copy condition, so this action
        // appears only where copying would and the feature is on.
        return this.featureMonitor.isEnabled() &&
                super.isEligible(sa, day);
    }

    @Override
    protected boolean replace(ServiceAgreement sa) {
        return true;
    }

    @Override
    public String getTitle(ServiceAgreement sa) {
        // Same dating rule as the copy title, with the replacement text key instead.
        if (sa.getEndDate() != null) {
            return GuiConstants.getInstance().translate("REPLACE_SERVICE_AGREEMENT") + " fra " +
                    DateFormatter.formatDateOnly(sa.getEndDate().plusDays(1));
        } else {
            return GuiConstants.getInstance().translate("REPLACE_SERVICE_AGREEMENT");
        }
    }
}
