package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Set;

public class ServiceVisitTimeRelationUtil extends TimeRelationUtil<ServiceVisit> {

    private final TimeRelationUtil<ServiceAgreement> saUtil = new ServiceAgreementTimeRelationUtil();

    @Override
    protected Set<TimeRelationConstraint> getExtraConstraints(ServiceVisit v) {
        ServiceAgreement sa = v.getServiceAgreement();
        // A visit without a service agreement adds no extra constraints; otherwise the agreement's
        // time-relation constraints are added.
        return sa != null ? saUtil.getTimeRelationConstraints(sa) : Set.of();
    }

}
