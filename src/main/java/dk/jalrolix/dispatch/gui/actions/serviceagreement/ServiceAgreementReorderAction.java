/*
 * Reopens a completed non-parent agreement. It rebuilds the agreement with the same data, no end
 * date and orderStatus ORDERED, then stores it with a version modifier taken from its current
 * version. It is the counterpart of the complete action, which sets ORDER_COMPLETED and today as
 * end date.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.TreeMap;

import javax.swing.JComponent;

public class ServiceAgreementReorderAction extends
        AbstractAction<ServiceAgreement> {

    public static final String ID = "serviceAgreementReorder";

    public ServiceAgreementReorderAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(ServiceAgreement sa, JComponent component,
            LocalDate day) {
        var versionModifier = sm.getVersionModifier(sa.getVersion());
        var propertyUpdate = new TreeMap<String, String>();
        // Sets orderStatus, the property the complete action changes, so the agreement counts as
        // ordered again.
        propertyUpdate.put("orderStatus", "ORDERED");
        // Null is passed for the end date, so the rebuilt agreement has no end date. The new
        // object carries a null version, and version information reaches the store only through
        // versionModifier.
        var updated = ServiceAgreementFactory.createServiceAgreement(
                sa.getId(),
                sa.getStartDate(), null, sa.getCustomer(), sa.getDescription(),
                sa.getVisitFrequency(), sa.getVisitHours(),
                sa.getDuration(), sa.getRequiredEmployees(),
                sa.getGeoLocations(), propertyUpdate,
                sa.getRelations(), Version.getNullVersion());
        sm.getServiceAgreementService().setResource(updated, versionModifier);
    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        // Only completed agreements qualify; parents are excluded, and the day argument plays no
        // part.
        return ServiceAgreementOrderStatus.isCompleted(sa)
                && !ServiceAgreementFamilyUtil.isParent(sa);
    }

}
