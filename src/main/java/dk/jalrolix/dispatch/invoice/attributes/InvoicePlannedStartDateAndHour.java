/*
 * Formats the visit's planned start as a date-and-hour string by combining the candidate's date
 * with the planned time window from InvoiceUtil.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;

/**
 * Planned start date and hour of the visit
 */
public class InvoicePlannedStartDateAndHour extends AbstractResourceAttribute<InvoiceCandidate> {
    public InvoicePlannedStartDateAndHour() {
        super("whendate");
    }
    
    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        
        When when = InvoiceUtil.getVisitWhenPlanned(ic);

        if (when != null) {
            // The window is paired with the candidate's date so WhenDate can yield a dated start
            // time for DateFormatter.formatDateHour.
            WhenDate wd = new WhenDate(ic.getDate(), when);
            return DateFormatter.formatDateHour(wd.getStartTime());
        }
        // No planned window gives an empty string, not null.
        return "";
    }
}
