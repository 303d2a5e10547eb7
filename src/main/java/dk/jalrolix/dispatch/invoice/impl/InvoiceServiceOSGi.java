/*
 * Adapts the invoice service to a module lifecycle: dependencies arrive through the bind methods,
 * and activate then opens the invoice SQL storage, activates the database service on it, starts
 * the base service with every bound dependency and subscribes each event rule to the customer,
 * service visit and command update streams. Binding the property service also derives the
 * cancellation service, so that binding must happen before activate. getHelp supplies the console
 * help text.
 */
package dk.jalrolix.dispatch.invoice.impl;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.impl.storage.InvoiceDatabase;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.au.perpos.core.database.DatabaseService;

import java.util.Map;

public class InvoiceServiceOSGi extends InvoiceServiceImpl implements CommandProvider, ServerModule {

    private DatabaseService databaseService;
    private ServiceVisitService calendarService;
    private PropertyService propertyService;
    private DebtorService debtorService;
    private CancellationService cancellationService;
    private CustomerService customerService;
    private CommandService commandService;
    private DayRouteService dayRouteService;

    public InvoiceServiceOSGi() {
        super();
    }

    @Override
    public void activate() {
        // The connection is obtained for the InvoiceCandidate class using property settings, so
        // propertyService must already be bound.
        SQLDatabase invoiceConn = SQLDatabaseFactory.getConnection(InvoiceCandidate.class, propertyService);
        InvoiceDatabase storage = new InvoiceDatabase(invoiceConn);
        this.databaseService.activate(storage, invoiceConn);
        // Event rules are wired only after the base service has been activated with the storage
        // and services.
        super.activate(calendarService, dayRouteService, debtorService, cancellationService, customerService, storage, propertyService, commandService);
        // Map.of rejects null values, so the customer, calendar and command services must all be
        // bound and must return update streams.
        Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map.of(Customer.class, customerService.resourceUpdated(),
                ServiceVisit.class, calendarService.resourceUpdated(), Command.class, commandService.resourceUpdated());
        this.getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
    }

    protected void bindCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    protected void bindServiceVisitService(ServiceVisitService routeCalendar) {
        this.calendarService = routeCalendar;
    }

    protected void bindDayRouteService(DayRouteService dayRouteService) {
        this.dayRouteService = dayRouteService;
    }

    protected void bindDebtorService(DebtorService debtorService) {
        this.debtorService = debtorService;
    }

    protected void bindCommandService(CommandService commandService) {
        this.commandService = commandService;
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
        // The cancellation service is derived here instead of being bound separately, so rebinding
        // the property service replaces it as well.
        this.cancellationService = CancellationUtil.getCancellationService(propertyService);
    }

    protected void bindDatabaseConnection(DatabaseService conn) {
        this.databaseService = conn;
    }

    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n---Invoice Service --\n");
        sb.append("\taddInvoices yyyy-MM-dd yyyy-MM-dd - add invoices for vists in the date period\n");
        return sb.toString();
    }
}
