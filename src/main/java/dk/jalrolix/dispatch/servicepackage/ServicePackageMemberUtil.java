/*
 * Classifies service agreements by two properties: "servicePackage" marks a package owner, and
 * "servicePackageOwner" on a member holds its owner's id. Members are found by filtering the owner
 * customer's agreements on that id.
 */
package dk.jalrolix.dispatch.servicepackage;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ServicePackageMemberUtil {
    public static boolean isPartOfServicePackage(ServiceAgreement sa) {
        return isServicePackageOwner(sa) || isServicePackageMember(sa);
    }

    /**
     * A member whose owner property is "A7" yields "A7"; any other agreement yields its own id.
     */
    public static String getOwner(ServiceAgreement sa) {
        // service package owner is it self
        return Optional.ofNullable(sa.getProperty("servicePackageOwner")).orElse(sa.getId());
    }

    public static boolean isServicePackageOwner(ServiceAgreement sa) {
        return sa.getProperty("servicePackage") != null;
    }

    public static boolean isServicePackageMember(ServiceAgreement sa) {
        return sa.getProperty("servicePackageOwner") != null;
    }

    public static boolean isServicePackageMemberOf(ServiceAgreement sa, String packageOwner) {
        return Objects.equals(packageOwner, sa.getProperty("servicePackageOwner"));
    }

    public static List<ServiceAgreement> getServicePackageMembers(ServiceAgreement sa, ServiceAgreementService serviceAgreementService) {
        // Only owners have members; other agreements get an empty immutable list.
        if (isServicePackageOwner(sa)) {
            // Scans every agreement of the owner's customer and keeps those whose owner property
            // equals this agreement's id.
            return serviceAgreementService.getResourcesBySource(Customer.class, sa.getCustomerId()).stream()
                    .filter(s -> isServicePackageMemberOf(s, sa.getId())).toList();
        } else {
            return List.of();
        }
    }

    public static boolean changesServicePackageMember(ServiceAgreement prev, ServiceAgreement update) {
        // A null prev counts as having no owner, so setting, clearing or switching the owner all
        // report a change.
        String prevOwner = prev != null ? prev.getProperty("servicePackageOwner") : null;
        return !Objects.equals(prevOwner, update.getProperty("servicePackageOwner"));
    }
}
