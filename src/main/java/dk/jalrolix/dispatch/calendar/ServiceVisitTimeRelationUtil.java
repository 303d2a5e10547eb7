/*
 * Finds the time-relation constraints for a service visit by adding, to those of the base
 * TimeRelationUtil, the constraints taken from the visit's service agreement.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Set;

public class ServiceVisitTimeRelationUtil extends TimeRelationUtil<ServiceVisit> {

    /**
     * A single agreement helper is shared by every lookup on this instance.
     */
    private final TimeRelationUtil<ServiceAgreement> saUtil = new ServiceAgreementTimeRelationUtil();

    public ServiceVisitTimeRelationUtil() {
    }

    /**
     * The agreement's constraints are read from the visit's own agreement, so the rota and the
     * agreement service are not needed.
     */
    public ServiceVisitTimeRelationUtil(ResourceProviderGetResource<RotaVisit> rota, ServiceAgreementService serviceAgreementService) {
    }

    @Override
    protected Set<TimeRelationConstraint> getExtraConstraints(ServiceVisit v) {
        ServiceAgreement sa = v.getServiceAgreement();
        // A visit without an agreement adds no extra constraints, and Set.of() returns an
        // immutable empty set.
        return sa != null ? saUtil.getTimeRelationConstraints(sa) : Set.of();
    }

}
