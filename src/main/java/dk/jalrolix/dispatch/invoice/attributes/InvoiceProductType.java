/*
 * Shows an invoice candidate's product type as translated display text under the id "producttype",
 * while getAttributeRaw returns the enum constant itself.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class InvoiceProductType extends AbstractResourceAttribute<InvoiceCandidate>{
    private static final String ID = "producttype";
    
    public InvoiceProductType() {
        super(ID);
    }
    
    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        InvoiceCandidate.ProductType productType = ic.getProductType();
        String value;
        // Each known type maps to a translation key; a null product type would throw a
        // NullPointerException here before any case is reached.
        switch (productType) {
            case ServiceVisit:
                value = translate("SERVICEVISIT");
                break;
            case Transport:
                value = translate("DRIVING");
                break;
            case Other:
                value = translate("EXTRASALE");
                break;
            // Any other constant falls back to the fixed untranslated text "ukendt".
            default:
                value = "ukendt";
        }
        return value;
    }
    
    @Override
    public Object getAttributeRaw(InvoiceCandidate ic) {
        return ic.getProductType();
    }

}
