/*
 * Shows the earliest anchor date among a customer's live rota visits, or an empty string when
 * there are none.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.util.List;

/**
 * Show first date from calendar assignment
 * Read from rota, but trigger update from customer
 */
public class SympaCustomerFirstDate extends CustomerRotaRefreshAttribute {
    private Rota rota;

    public SympaCustomerFirstDate(Rota rota, CustomerService customerService) {
        super("rotaFirstDate", rota, customerService);
        this.rota = rota;
    }

    @Override
    public Object getAttribute(Customer c) {
        // Sorting in natural order and taking the first picks the earliest date: anchors on the
        // 3rd and the 1st show the 1st. The inherited handlers refresh this attribute on customer
        // edits and on edits to visits that carry this customer's id.
        List<RotaVisit> visits = rota.getResourcesBySource(Customer.class, c.getId());
        return visits.stream()
                .filter(v -> !v.isDeleted())
                .map(v -> v.getAnchorDate())
                .sorted()
                .findFirst()
                .map(DateFormatter::formatDateOnly)
                .orElse("");
    }
}
