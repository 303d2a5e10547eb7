/*
 * Supplies time relation constraints for service visits by handing each visit to the rota visit
 * utility or the service agreement utility. The constructor builds both delegates before
 * registering the single ServiceVisit handler, so the handler always finds its fields set.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitTimeRelationUtil;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Collections;

public class ServiceVisitTimeRelationUtil extends TimeRelationUtil<ServiceVisit> {

    private final TimeRelationUtil<RotaVisit> rotaUtil;
    private final TimeRelationUtil<ServiceAgreement> saUtil;

    public ServiceVisitTimeRelationUtil(ResourceProviderGetResource<RotaVisit> rota, ServiceAgreementService serviceAgreementService) {
        this.rotaUtil = new RotaVisitTimeRelationUtil(rota, serviceAgreementService);
        this.saUtil = new ServiceAgreementTimeRelationUtil();
        initiate(rota);
    }

    private void initiate(ResourceProviderGetResource<RotaVisit> rota) {
        // A rota-originated visit takes its rota visit's constraints when the origin id resolves;
        // otherwise, including an unresolved rota id, it falls back to its service agreement, and
        // with none it gets an empty set.
        addTimeRelationConstraintHandler(ServiceVisit.class, (v) -> {
            if (v.getOrigin() == ServiceVisit.Origin.Rota) {
                RotaVisit rv = rota.getResource(v.getOriginId());
                if (rv != null) {
                    return this.rotaUtil.getTimeRelationConstraints(rv);
                }
            }
            ServiceAgreement sa = v.getServiceAgreement();
            return sa != null ? saUtil.getTimeRelationConstraints(sa) : Collections.emptySet();
        });
    }

}
