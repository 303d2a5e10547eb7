/*
 * Classifies service agreements by two properties: a service package property marks an owner, and
 * an owner property holding another agreement's id marks a member. The member lookup loads all
 * agreements of the owner's customer and keeps those that point at the owner's id.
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

    public static String getOwner(ServiceAgreement sa) {
        // Falls back to the agreement's own id, so an owner or an unpackaged agreement reports
        // itself as its owner.
        return Optional.ofNullable(sa.getProperty(ServicePackageUtil.PROPERTY_PACKAGE_OWNER)).orElse(sa.getId());
    }

    public static boolean isServicePackageOwner(ServiceAgreement sa) {
        return sa.getProperty(ServicePackageUtil.PROPERTY_SERVICE_PACKAGE) != null;
    }

    public static boolean isServicePackageMember(ServiceAgreement sa) {
        return sa.getProperty(ServicePackageUtil.PROPERTY_PACKAGE_OWNER) != null;
    }

    public static boolean isServicePackageMemberOf(ServiceAgreement sa, String packageOwner) {
        // Objects.equals makes a null packageOwner match agreements that have no owner property.
        return Objects.equals(packageOwner, sa.getProperty(ServicePackageUtil.PROPERTY_PACKAGE_OWNER));
    }

    public static List<ServiceAgreement> getServicePackageMembers(ServiceAgreement sa, ServiceAgreementService serviceAgreementService) {
        if (isServicePackageOwner(sa)) {
            return serviceAgreementService.getResourcesBySource(Customer.class, sa.getCustomerId()).stream()
                    .filter(s -> isServicePackageMemberOf(s, sa.getId()))
                    .toList();
        }
        return List.of();
    }
}
