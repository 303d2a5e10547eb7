/*
 * Binds visit-profile recalculation to service agreements, using the package command utility under
 * the "servicePackage" feature switch, with activity logs looked up by ServiceAgreement.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfilePackageCommandUtil;

import java.time.LocalDate;

public class CalculateVisitProfilePackage extends CalculateVisitProfileAbstract<ServiceAgreement> {
    public static final String ID = "calculateVisitProfilePackage";

    public CalculateVisitProfilePackage(ServiceManager sm) {
        super(ID, new VisitProfilePackageCommandUtil(), "servicePackage", sm);
    }

    @Override
    protected Class<ServiceAgreement> getSourceType() {
        return ServiceAgreement.class;
    }

    @Override
    public boolean isEligible(ServiceAgreement sa, LocalDate day) {
        // Only agreements that own a service package qualify, and the inherited eligibility check
        // is not called.
        return ServicePackageMemberUtil.isServicePackageOwner(sa);
    }
}
