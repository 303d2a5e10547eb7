/*
 * Shows an agreement's support relation and whether the related agreements link back to it. A
 * supporting agreement checks that each agreement it supports lists it under RequiresSupportFrom.
 * An agreement requiring support checks that each supporter lists it under Supporting. Related
 * agreements are fetched through the injected admin provider.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.List;

public class ServiceAgreementSupportType extends AbstractResourceAttribute<ServiceAgreement> {
    private static final String ID = "serviceagreement_support";

    private ResourceProvider<ServiceAgreement> adminService;

    public ServiceAgreementSupportType(ResourceProvider<ServiceAgreement> adminService) {
        super(ID);
        this.adminService = adminService;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        String support = null;
        // Starts true, so an agreement with no related ids, or with no support relation at all,
        // counts as linked.
        boolean linked = true;
        if (ServiceRelationType.isSupporting(sa)) {
            support = "SUPPORTS";
            for (String id : ServiceRelationType.getRelations(sa,
                    ServiceRelationType.Supporting)) {
                List<String> supporters = ServiceRelationType.getRelations(adminService
                        .getResource(id), ServiceRelationType.RequiresSupportFrom);
                // The AND accumulates across all related agreements, so a single missing
                // back-reference clears the flag.
                linked &= supporters.contains(sa.getId());
            }
        } else if (ServiceRelationType.isRequiringSupport(sa)) {
            support = "REQUIRESSUPPORTFROM";
            for (String id : ServiceRelationType.getRelations(sa,
                    ServiceRelationType.RequiresSupportFrom)) {
                List<String> supporters = ServiceRelationType.getRelations(adminService
                        .getResource(id), ServiceRelationType.Supporting);
                linked &= supporters.contains(sa.getId());
            }
        }
        // The flag can only be cleared inside one of the two branches, so support is already set
        // when the suffix is appended. For example, an unreciprocated supporter gets the key
        // "SUPPORTS_FORGOTTEN".
        if (!linked) {
            support += "_FORGOTTEN";
        }
        // An agreement with neither relation shows an empty string.
        return support != null ? translate(support) : "";
    }

}
