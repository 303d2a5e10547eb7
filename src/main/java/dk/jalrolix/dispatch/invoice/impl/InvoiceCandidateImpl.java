/*
 * Holds one invoice candidate: its source id, debtor id, cost, product type, status and date.
 * These are set once in the constructor and read through getters, while the id, properties and
 * version are kept by the base resource class.
 */
package dk.jalrolix.dispatch.invoice.impl;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

public class InvoiceCandidateImpl extends AbstractAbstractResource implements InvoiceCandidate {

    private String sourceId;
	private String debtorId;
    private double cost;
    private ProductType productType;
    private InvoiceStatus status;
    private LocalDate date;

    /**
     * The parameter order differs from the field order: date comes before type, status before
     * cost, and debtorId after cost.
     */
    public InvoiceCandidateImpl(String id, String sourceId, LocalDate date, ProductType type, InvoiceStatus status, double cost,
    		String debtorId,
            Map<String, String> properties, Version version) {
        super(id, properties, version);
        this.sourceId = sourceId;
        this.date = date;
        this.productType = type;
        this.status = status;
        this.cost = cost;
        this.debtorId = debtorId;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public double getCost() {
        return cost;
    }

    @Override
    public String getDebtorId() {
        return debtorId;
    }

    public InvoiceStatus getStatus() {
        return status;
    }

	/**
	 * Returns the same sourceId whatever resource type is asked for.
	 */
	@Override
	public String getSourceId(Class<? extends AbstractResource> type) {
		return sourceId;
	}
}
