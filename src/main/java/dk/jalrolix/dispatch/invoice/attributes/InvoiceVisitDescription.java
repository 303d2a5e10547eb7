/*
 * Looks up the service visit behind an invoice candidate by its source id and renders it with the
 * VisitServiceDescription attribute, under the id "visitDescription".
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.attributes.VisitServiceDescription;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Optional;

public class InvoiceVisitDescription extends AbstractResourceAttribute<InvoiceCandidate> {

    private ResourceProvider<ServiceVisit> routeCalendar;
    private VisitServiceDescription attribute;

    public InvoiceVisitDescription(ResourceByDateProvider<ServiceVisit> routeCalendar) {
        super("visitDescription");
        this.routeCalendar = routeCalendar;
        // The same provider instance serves both the lookup in getAttribute and the wrapped
        // attribute.
        this.attribute = new VisitServiceDescription(50, routeCalendar);
    }

    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        // A null source id, an unknown visit or a null description each yield an empty string.
        return Optional.ofNullable(ic.getSourceId())
                .map(routeCalendar::getResource)
                .map(attribute::getAttribute)
                .orElse("");
    }
}
