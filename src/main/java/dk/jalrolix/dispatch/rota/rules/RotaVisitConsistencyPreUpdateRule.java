/*
 * Checks rota visit writes. A new visit must name a customer, and any service agreement it carries
 * must belong to that same customer. An existing visit may not change its customer id or its
 * service agreement id. Violations throw InvalidUpdateException, and a passing update yields an
 * empty map.
 */
package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.util.Map;
import java.util.Objects;

public class RotaVisitConsistencyPreUpdateRule implements PreResourceUpdateRule<RotaVisit> {

    @Override
    public String getId() {
        return "visitConsistency";
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public Map<String, String> apply(RotaVisit prev, RotaVisit update, ResourceTransaction<RotaVisit> transaction) {

        // A null prev marks creation, so only the new visit's own fields can be checked.
        if (prev == null) {

            //This is new
            if (update.getCustomer() == null) {
                throw new InvalidUpdateException("Customer must be specified. visit=" + update.getId());
            }


            ServiceAgreement sa = update.getServiceAgreement();

            // The customer null check above runs first, so a visit with no customer is reported
            // before this comparison is reached.
            if (sa != null && !sa.getCustomer().getId().equals(update.getCustomerId())) {
                throw new InvalidUpdateException("Customer id does not match service agreement. rotaVisit="+update.getId());
            }

        } else {
            //Check for updated customer
            if (!Objects.equals(prev.getCustomerId(), update.getCustomerId())) {
                throw new InvalidUpdateException("Customer cannot be changed after creation. rotaVisit="+update.getId());
            }

            // Objects.equals lets a visit stay without an agreement (null to null), while any
            // change, including adding or removing one, is rejected.
            if (!Objects.equals(prev.getServiceAgreementId(), update.getServiceAgreementId())) {
                throw new InvalidUpdateException("Service agreement cannot be changed after creation. rotaVisit="+update.getId());
            }

        }

        return Map.of();
    }
}
