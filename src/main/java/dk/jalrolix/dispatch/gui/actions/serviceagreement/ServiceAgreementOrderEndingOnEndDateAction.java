/*
 * Ends a non-parent agreement whose order status reports it as ending. The end date is the ending
 * date from the status helper, or today when there is none. The agreement is rebuilt with that end
 * date and orderProcessStatus ENDED, then stored under a version modifier from its current
 * version. The title follows the same choice: the ENDINGONDATE text plus the formatted date when
 * an ending date exists, otherwise the ENDINGTODAY text.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Optional;
import java.util.TreeMap;

import javax.swing.JComponent;

public class ServiceAgreementOrderEndingOnEndDateAction extends
        AbstractAction<ServiceAgreement> {

    public static final String ID = "serviceAgreementEndingOnEndDate";

    public ServiceAgreementOrderEndingOnEndDateAction(ServiceManager sm) {
        super(ID, sm);
    }

    /**
     * Same null test that performAction uses to decide between the stored ending date and today,
     * so title and result stay in step.
     */
    private static boolean knownEndingDate(ServiceAgreement sa) {
        return ServiceAgreementOrderStatus.getEndingDate(sa) != null;
    }

    @Override
    public void performAction(ServiceAgreement sa, JComponent component,
            LocalDate day) {
        var versionModifier = sm.getVersionModifier(sa.getVersion());
        var propertyUpdate = new TreeMap<String, String>();
        // This sets orderProcessStatus, a different property from the orderStatus written by the
        // complete and reorder actions.
        propertyUpdate.put("orderProcessStatus", "ENDED");
        // Example: an agreement with an ending date gets exactly that date as end date; one
        // without gets LocalDate.now(), which matches the ENDINGTODAY title.
        var endDate = Optional.ofNullable(
                ServiceAgreementOrderStatus.getEndingDate(sa))
                .orElse(LocalDate.now());
        var updated = ServiceAgreementFactory.createServiceAgreement(
                sa.getId(),
                sa.getStartDate(), endDate, sa.getCustomer(),
                sa.getDescription(), sa.getVisitFrequency(), sa.getVisitHours(),
                sa.getDuration(), sa.getRequiredEmployees(),
                sa.getGeoLocations(),
                propertyUpdate, sa.getRelations(), Version.getNullVersion());
        // Stored with the version modifier from the agreement's version, while the rebuilt object
        // itself carries a null version.
        sm.getServiceAgreementService().setResource(updated,
                versionModifier);

    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        // Only agreements already marked as ending qualify, and parents are excluded.
        return ServiceAgreementOrderStatus.isEnding(sa)
                && !ServiceAgreementFamilyUtil.isParent(sa);
    }

    @Override
    public String getTitle(ServiceAgreement sa) {
        // The ending date is read once for the test and again for formatting; both reads use the
        // same agreement.
        if (knownEndingDate(sa)) {
            return GuiConstants.getInstance().translate("ENDINGONDATE") + " "
                    + DateFormatter.formatDateOnly(
                    ServiceAgreementOrderStatus.getEndingDate(sa));
        }
        return GuiConstants.getInstance().translate("ENDINGTODAY");
    }

}
