/*
 * Presents an invoice candidate's status as Danish display text and colours rows whose onward
 * processing is unfinished. Both the text and the background colour use the same
 * InvoiceCommandUtil checks (hasState, isDone, isError), so they stay in step: an
 * ApprovedAndReported row reading "Fejl i videreførsel" is red, and one reading "Videreføres" is
 * yellow.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceCommandUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.awt.Color;

public class InvoiceStatusAttribute extends AbstractResourceAttribute<InvoiceCandidate> {
    
    private static final String ID = "status";

    InvoiceCommandUtil util = new InvoiceCommandUtil();
    
    public InvoiceStatusAttribute() {
        super(ID);
    }
    
    @Override
    public Color getBackgroundColor(InvoiceCandidate ic) {
        // Only candidates that have a state which is not done get a colour: red for an error,
        // yellow otherwise; done or stateless candidates return null.
        if (util.hasState(ic)) {
            if (!util.isDone(ic)) {
                if (util.isError(ic)) return new Color(255, 100, 100);
                else return new Color(255, 255, 100);
            }
        }
        return null;
    }
    
    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        InvoiceCandidate.InvoiceStatus state = ic.getStatus();
        String value;
        switch(state) {
            case Pending:
                value = "Uafklaret";
                break;
            case ReadyForApproval:
                value = "Klar";
                break;
            case Approved:
                // Approved rows add the error suffix whenever isError holds, without consulting
                // hasState or isDone.
                value = "Godkendt" + (util.isError(ic) ? " (fejl i videreførsel)" : "");
                break;
            case ApprovedAndReported:
                if (util.hasState(ic)) {
                    if (!util.isDone(ic)) {
                        if(util.isError(ic)) {
                            value = "Fejl i videreførsel";
                        } else {
                            value = "Videreføres";
                        }
                    } else {
                        value = "Videreført";
                    }
                } else {
                    // A candidate without state counts as already passed on.
                    value = "Videreført";
                }
                break;
            case Deleted:
                value = state.name();
                break;
            default:
                value = "Ukendt";
        }
        return value;
    }

    @Override
    public Object getAttributeRaw(InvoiceCandidate ic) {
        return ic.getStatus();
    }
}
