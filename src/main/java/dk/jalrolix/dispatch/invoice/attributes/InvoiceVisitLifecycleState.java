/*
 * Reduces visit lifecycle states to the five states used on invoices, deriving them either from a
 * live ServiceVisit or from the "visitstatus" string stored on an invoice candidate.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;

public enum InvoiceVisitLifecycleState {
    
    Accepted, // New and Accepted are the same
    Rejected,
    Completed,
    Cancelled,
    Tentative;
    
    public static final String PROPERTY_ID = "visitstatus";
    
    public static InvoiceVisitLifecycleState getState(ServiceVisit v) {
        // Tentative takes precedence over any lifecycle state; every state other than Cancelled,
        // Completed or Rejected, including New, counts as Accepted.
        if (v.isTentative()) return Tentative;
        VisitLifeCycleState r = VisitLifeCycleState.getState(v);
        switch (r) {
            case Cancelled: return Cancelled;
            case Completed: return Completed;
            case Rejected: return Rejected;
            default: return Accepted;
        }
    }
    
    public static InvoiceVisitLifecycleState getState(InvoiceCandidate ic) {               
        String s = ic.getProperty(PROPERTY_ID);
        // A candidate without the property is treated as Accepted.
        if (s == null) return Accepted;
        VisitLifeCycleState r = VisitLifeCycleState.getState(s);
        switch (r) {
            case Cancelled: return Cancelled;
            case Completed: return Completed;
            case Rejected: return Rejected;
            case New: 
            case Accepted: 
                return Accepted;
            // Unlike the visit overload, unlisted states map to Cancelled rather than Accepted,
            // and this path never yields Tentative.
            default: return Cancelled;
        }
    }
}
