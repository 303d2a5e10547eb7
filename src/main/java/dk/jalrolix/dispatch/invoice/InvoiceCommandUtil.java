package dk.jalrolix.dispatch.invoice;

import dk.jalrolix.dispatch.resource.ResourceCommandUtil;

/**
 * Utility class for getting commands related to invoice candidates from resources.
 */
public class InvoiceCommandUtil extends ResourceCommandUtil<InvoiceCandidate> {
    
    /**
     * Same string as InvoiceUtil.EXPORT_FEATURE_ID, so this and CommandUtil look up the same
     * feature.
     */
    public static final String INFORM_SYNC = "invoiceExport";

    public InvoiceCommandUtil() {
        super(INFORM_SYNC);
    }

    @Override
    protected int getDefaultCommandDelay() {
        // Same delay value as CommandUtil.
        return 1000;
    }


}
