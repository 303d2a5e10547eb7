/*
 * Supplies the time-relation base class with extra constraints for a rota visit, read from the
 * visit's service agreement through a service-agreement time-relation helper.
 */
package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class RotaVisitTimeRelationUtil extends TimeRelationUtil<RotaVisit> {
    private final TimeRelationUtil<ServiceAgreement> saUtil = new ServiceAgreementTimeRelationUtil();

    /**
     * Resolves a visit's agreement id to the agreement whose constraints getExtraConstraints
     * returns.
     */
    private final ServiceAgreementService serviceAgreementService;

    public RotaVisitTimeRelationUtil(ResourceProviderGetResource<RotaVisit> rotaVisitProvider,
            ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
    }

    @Override
    protected Set<TimeRelationConstraint> getExtraConstraints(RotaVisit rv) {
        // A visit with no agreement id, or an id that does not resolve, has no constraints.
        return Optional.ofNullable(rv.getServiceAgreementId())
                .map(serviceAgreementService::getResource)
                .map(saUtil::getTimeRelationConstraints)
                .orElse(Collections.emptySet());
    }
}
