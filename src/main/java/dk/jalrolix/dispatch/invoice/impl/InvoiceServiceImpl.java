/*
 * Serves invoice candidates from a storage backend and rebuilds them from ServiceVisits. activate
 * wires the storage, the route calendar and two event rules. refreshInvoiceCandidateBySourceId
 * looks up a visit in the calendar and passes it to the update rule. getInvoiceCandidates queries
 * storage by date range and status, then narrows the result by product type in memory.
 * getResourceUpdateInstance builds the new candidate whenever the base service applies property
 * changes.
 */
package dk.jalrolix.dispatch.invoice.impl;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceFactory;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.invoice.impl.storage.InvoiceStorageInterface;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Invoice candidate service whose candidates are derived from ServiceVisits. It owns one rule that
 * updates candidates and one rule that exports them.
 */
public class InvoiceServiceImpl extends AbstractResourceService<InvoiceCandidate> implements InvoiceService {

    @SuppressWarnings("unused")
	protected final Logger log = Logger.getLogger(this.getClass().getName());

    public static final String HOLIDAY_PROPERTY_SET = "invoice_holidaysDK";
	

    private ResourceByDateProvider<ServiceVisit> routeCalendar;

    /**
     * The same storage is also handed to super.activate. This field keeps it as
     * InvoiceStorageInterface so the date-range query in getInvoiceCandidates can be called on it.
     */
    private InvoiceStorageInterface myStorage;


    /**
     * Both rules are created in activate, so they stay null until it runs.
     */
    private UpdateInvoiceEventRule invoiceEventRule;
    private ExportInvoiceEventRule exportEventRule;

    public InvoiceServiceImpl() {
    	super();
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        return List.of(ServiceVisit.class);
    }

    /**
     * Must run before refreshInvoiceCandidateBySourceId is called, because routeCalendar and
     * invoiceEventRule stay null until then. The rules are registered with the update rule first
     * and the export rule second.
     */
    public void activate(ResourceByDateProvider<ServiceVisit> calendarService,
            DayRouteService dayRouteService, DebtorService debtorService,
            CancellationService cancellationService,
            CustomerService customerService, InvoiceStorageInterface storage,
            PropertyService propertyService, CommandService commandService) {
        super.activate(storage, propertyService);
        this.myStorage = storage;
        this.propertyService = propertyService;
        // Both rules receive this service, so their candidate reads and writes go through this
        // instance.
        invoiceEventRule = new UpdateInvoiceEventRule(this, propertyService, dayRouteService, debtorService,
                cancellationService, calendarService);
        exportEventRule = new ExportInvoiceEventRule(this, debtorService, propertyService, customerService, commandService);
        // Registration order matters only if the base service runs rules in the order they were
        // added.
        this.addResourceEventRule(invoiceEventRule);
        this.addResourceEventRule(exportEventRule);
        this.routeCalendar = calendarService;
    }

    @Override
    public void refreshInvoiceCandidateBySourceId(String sourceId) {
        // Tentative visits are excluded. An unknown source id does nothing.
        ServiceVisit v = routeCalendar.getResource(sourceId, TentativeFilter.exclude);
        if (v != null) {
            invoiceEventRule.updateInvoiceCandidateFromServiceVisit(v, true);
        }
    }

    @Override
    public List<InvoiceCandidate> getInvoiceCandidates(InvoiceCandidate.ProductType type, LocalDate from, LocalDate to,
            InvoiceCandidate.InvoiceStatus filter) {
        // Status filtering is left to storage. The filter argument is passed through unchanged.
        List<InvoiceCandidate> list = myStorage.getInvoices(from, to, filter);
        // A null type keeps every product type. For example, type=null with three stored
        // candidates returns all three, and a non-null type keeps only the matching ones.
        return list.stream()
                .filter(c -> type == null || c.getProductType() == type)
                .collect(Collectors.toList());
    }


    @Override
    public InvoiceCandidate getResourceUpdateInstance(InvoiceCandidate model, Map<String, String> properties, Version v) {
    	// Only the properties and the version come from the update. Id, source, date, product
    	// type, status, cost and debtor id are copied from the model, so a property update alone
    	// never changes a candidate's status.
    	return InvoiceFactory.createInvoiceCandidate(model.getId(), model.getSourceId(), model.getDate(), model.getProductType(),
                model.getStatus(), model.getCost(), model.getDebtorId(), properties, v);
    }
}
