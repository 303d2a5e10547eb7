/*
 * Shows the invoice lifecycle state stored in a candidate's "visitstatus" property:
 * getAttributeRaw derives the enum via InvoiceVisitLifecycleState.getState, getAttribute
 * translates it, and getForegroundColor colours it.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.awt.Color;

public class InvoiceVisitStatus extends AbstractResourceAttribute<InvoiceCandidate> {
    
    /**
     * The id equals InvoiceVisitLifecycleState.PROPERTY_ID, the property the state is read from.
     */
    private static final String ID = "visitstatus";

    public InvoiceVisitStatus() {
        super(ID);
    }
    
    @Override
    public Class<?> getAttributeClass() {
        return InvoiceVisitLifecycleState.class;    
    }

    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        InvoiceVisitLifecycleState r = getAttributeRaw(ic);
        return translate(r);
    }
    
    @Override
    public InvoiceVisitLifecycleState getAttributeRaw(InvoiceCandidate ic) {               
        return InvoiceVisitLifecycleState.getState(ic);
    }
    
    @Override
    public Color getForegroundColor(InvoiceCandidate ic) {
        InvoiceVisitLifecycleState state = getAttributeRaw(ic);
        // Accepted is cyan, Rejected red, Cancelled white and Completed green; Tentative, which
        // getState never returns for a candidate, would fall to red.
        switch (state) {
            case Accepted :
                return Color.CYAN;
            case Rejected :
                return Color.RED;
            case Cancelled : 
                return Color.WHITE;
            case Completed :
                return Color.GREEN;
            default : return Color.RED;
        }
    }
    
}
