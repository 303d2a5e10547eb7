/*
 * Checks a rota visit's time relation constraints by passing the visit and its date to a
 * TimeRelationFulfilledUtil, which reports either a missing constraint fulfillment or an
 * unfulfilled constraint. The constructor builds a RotaVisitTimeRelationUtil over the rota
 * provider and the service agreement service, then hands it to that util, so both use the same
 * provider to find related visits. A visit is rechecked when the base class asks for it or when
 * its relations changed, and an agreement is rechecked when its constraints changed.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitTimeRelationUtil;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.TimeRelationFulfilledUtil;

import java.util.List;

public class TimeRelationFulfilled extends AbstractRotaVisitValidator {
    private final TimeRelationFulfilledUtil<RotaVisit> util;

    private final TimeRelationUtil<ServiceAgreement> saTimeRelationUtil = new ServiceAgreementTimeRelationUtil();

    private final TimeRelationUtil<RotaVisit> rotatimeRelationUtil;

    public TimeRelationFulfilled(ServiceAgreementService serviceAgreementService,
                                 final ResourceProviderGetResource<RotaVisit> rota) {
        this.rotatimeRelationUtil = new RotaVisitTimeRelationUtil(rota, serviceAgreementService);
        util = new TimeRelationFulfilledUtil<RotaVisit>(rota,
                SubType.RotaVisit_MissingTimeRelationConstraintFulfillment,
                SubType.RotaVisit_UnfulfilledTimeRelationConstraint, rotatimeRelationUtil);
    }

    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        // Either condition is enough, so a relation change on the visit triggers revalidation even
        // when the base check alone would not.
        return super.isValidationNeeded(prev, current) || TimeRelationUtil.changedRelations(prev, current);
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
        // Only constraint changes on the agreement matter here, so other agreement edits do not
        // trigger this check.
        return saTimeRelationUtil.changedConstraints(prev, current);

    }

    @Override
    public List<Violation> calculate(RotaVisit visit)
            throws Exception {
        // The visit is paired with the date the base class assigns to it, and the util does the
        // lookups and the comparison.
        return util.calculate(visit, getDate(visit));
    }

}
