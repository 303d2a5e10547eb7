/*
 * Marks an ordered, non-parent service agreement as completed. It rebuilds the agreement with the
 * same data, today as end date and orderStatus ORDER_COMPLETED, then stores it with a version
 * modifier taken from the agreement's current version.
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

public class ServiceAgreementCompleteAction extends
        AbstractAction<ServiceAgreement> {

    public static final String ID = "serviceAgreementComplete";

    public ServiceAgreementCompleteAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(ServiceAgreement sa, JComponent component,
            LocalDate day) {
        // Taken before the rebuild, from the agreement's version, so the stored update is tied to
        // the version the user acted on.
        var versionModifier = sm.getVersionModifier(sa.getVersion());
        var propertyUpdate = new TreeMap<String, String>();
        propertyUpdate.put("orderStatus", "ORDER_COMPLETED");
        // The end date is the system date at the moment of the action; the day argument is not
        // used. The rebuilt object carries a null version, so version information reaches the
        // store only through versionModifier.
        var updated = ServiceAgreementFactory.createServiceAgreement(
                sa.getId(),
                sa.getStartDate(), LocalDate.now(), sa.getCustomer(),
                sa.getDescription(), sa.getVisitFrequency(),
                sa.getVisitHours(), sa.getDuration(),
                sa.getRequiredEmployees(), sa.getGeoLocations(),
                propertyUpdate, sa.getRelations(), Version.getNullVersion());
        sm.getServiceAgreementService().setResource(updated, versionModifier);
    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        // Parents are excluded, so a family parent cannot be completed through this action.
        return ServiceAgreementOrderStatus.isOrdered(sa)
                && !ServiceAgreementFamilyUtil.isParent(sa);
    }

}
