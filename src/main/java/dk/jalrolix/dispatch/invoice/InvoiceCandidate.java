/*
 * Describes a dated invoice candidate with its product type, source id, cost, debtor id and
 * invoice status, plus the property keys under which the planned and actual visit times are
 * stored.
 */
package dk.jalrolix.dispatch.invoice;

import dk.jalrolix.dispatch.resource.ResourceByDate;

/**
 * Interface definition for invoice candidates.
 */
public interface InvoiceCandidate extends ResourceByDate {
	
	/**
	 * Property key holding the encoded planned time of the visit; the key below holds the actual
	 * time.
	 */
	public static final String WHEN_PLANNED_PROPERTY_ID = "plannedWhen";
	
	public static final String WHEN_ACTUAL_PROPERTY_ID = "actualWhen";
    
    public static enum ProductType {
        Unknown,
        Transport,
        Other,
        ServiceVisit
    };
    
    public static enum InvoiceStatus {
        Deleted,
        Pending,
        ReadyForApproval,
        Approved,
        ApprovedAndReported
    }

    public ProductType getProductType();

    public String getSourceId();

    public double getCost();

    public String getDebtorId();
    
    public InvoiceCandidate.InvoiceStatus getStatus();

    
}
