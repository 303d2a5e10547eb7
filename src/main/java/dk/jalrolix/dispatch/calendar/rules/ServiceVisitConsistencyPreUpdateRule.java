/*
 * Checks service visits before each save so that their customer and service agreement stay
 * consistent. A new visit must have a customer, and when it has an agreement the customer must
 * match the agreement's customer. An existing visit cannot change its customer id or agreement id.
 * Violations throw InvalidUpdateException; otherwise no properties are changed.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;

import java.util.Map;
import java.util.Objects;

public class ServiceVisitConsistencyPreUpdateRule implements PreResourceUpdateRule<ServiceVisit> {

    @Override
    public String getId() {
        return "visitConsistency";
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public Map<String, String> apply(ServiceVisit prev, ServiceVisit update, ResourceTransaction<ServiceVisit> transaction) {
        // A null previous version marks a creation.
        if (prev == null) {
            // only creation
            if (update.getCustomer() == null) {
                throw new InvalidUpdateException("Customer must be specified. visit=" + update.getId());
            }
            ServiceAgreement sa = update.getServiceAgreement();
            // A visit created without an agreement passes this check.
            if (sa != null && !sa.getCustomer().getId().equals(update.getCustomerId())) {
                throw new InvalidUpdateException("Customer id does not match service agreement. visit=" + update.getId());
            }
        } else {
            // Objects.equals treats null to null as unchanged, but null to any id is rejected.
            if (!Objects.equals(prev.getCustomerId(), update.getCustomerId())) {
                throw new InvalidUpdateException("Customer cannot be changed after creation. visit=" + update.getId());
            }
            if (!Objects.equals(prev.getServiceAgreementId(), update.getServiceAgreementId())) {
                throw new InvalidUpdateException("Service agreement cannot be changed after creation. visit=" + update.getId());
            }
        }
        // Returns an empty map, so passing visits get no extra property updates.
        return Map.of();
    }


}
