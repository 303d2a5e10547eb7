package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * Time relation constraints for a rota visit are taken from its service agreement.
 */
public class RotaVisitTimeRelationUtil extends TimeRelationUtil<RotaVisit> {
    private final TimeRelationUtil<ServiceAgreement> saUtil = new ServiceAgreementTimeRelationUtil();

    public RotaVisitTimeRelationUtil(ResourceProviderGetResource<RotaVisit> rotaVisitProvider,
            ServiceAgreementService serviceAgreementService) {
        initiate(serviceAgreementService);
    }

    private void initiate(ServiceAgreementService serviceAgreementService) {
        // A visit with no agreement id, or an id that does not resolve, has no constraints. The
        // raw Set cast drops the element type of the agreement constraints.
        addTimeRelationConstraintHandler(RotaVisit.class,
                rv -> (Set) Optional.ofNullable(rv.getServiceAgreementId())
                        .map(serviceAgreementService::getResource)
                        .map(saUtil::getTimeRelationConstraints)
                        .orElse(Collections.emptySet()));
    }
}
