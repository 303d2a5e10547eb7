/*
 * Pairs an agreement's display description with a sort key whose parts are joined by "@". Package
 * members and delegated or distributed agreements start their key with the owner's description,
 * followed by an id, so related agreements share a key prefix. Agreements with no package or
 * delegation role get their description alone as the key.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.DelegationUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.SortedAttributeValue;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribute for ServiceAgreement descriptions.
 *
 */
public class ServiceAgreementDescriptionSortedByPackage extends ServiceAgreementDescription {

    private ResourceProvider<ServiceAgreement> saProvider;

    public ServiceAgreementDescriptionSortedByPackage(ResourceProvider<ServiceAgreement> saProvider) {
        this.saProvider = saProvider;
    }

    @Override
    public Class<?> getAttributeClass() {
        return SortedAttributeValue.class;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        // The superclass supplies the shown description, which stays the display value while
        // sortKeys only shapes ordering.
        String desc = super.getAttribute(sa).toString();

        List<String> sortKeys = new ArrayList<>();
        sortKeys.add(desc);

        if (ServicePackageMemberUtil.isServicePackageOwner(sa)) {
            sortKeys.add(sa.getId());
        } else if (ServicePackageMemberUtil.isServicePackageMember(sa)) {
            ServiceAgreement owner = saProvider.getResource(ServicePackageMemberUtil.getOwner(sa));
            if (owner != null) {
                // The member's own description moves to the end, giving ownerDesc@ownerId@desc.
                sortKeys.set(0, owner.getDescription());
                sortKeys.add(owner.getId());
                sortKeys.add(desc);
            } else {
                // Without a resolvable owner, the member falls back to the owner-style key
                // desc@ownId.
                sortKeys.add(sa.getId());
            }
        }
        // Delegated and distributed agreements also take the owner's description as the primary
        // key: the package owner's for a package member, otherwise the delegation master's. The
        // master id and the agreement's own description are appended after any parts added above.
        if (DelegationUtil.isDelegated(sa) || DelegationUtil.isDistributed(sa)) {
            ServiceAgreement owner = saProvider.getResource(ServicePackageMemberUtil.isServicePackageMember(sa)
                    ? ServicePackageMemberUtil.getOwner(sa) : DelegationUtil.getDistributionMasterId(sa));
            if (owner != null) {
                sortKeys.set(0, owner.getDescription());
                // A delegated package member whose owner resolves ends up as
                // ownerDesc@ownerId@desc@masterId@desc.
                sortKeys.add(DelegationUtil.getDistributionMasterId(sa));
                sortKeys.add(desc);
            }
        } else if (DelegationUtil.hasDelegates(sa)) {
            // Agreements that delegate to others get desc@ownId, the same form as package owners.
            sortKeys.add(sa.getId());
        }

        // An agreement with no package or delegation role gets a key equal to its description
        // alone.
        return new SortedAttributeValue(desc, String.join("@", sortKeys));
    }
}
