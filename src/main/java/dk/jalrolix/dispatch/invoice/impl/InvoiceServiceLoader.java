/*
 * Builds an InvoiceServiceOSGi outside a container by passing each dependency through its bind
 * methods and returning the service. load does not call activate, so the caller must call it once
 * every binding is in place, because activation uses the database, property, customer, calendar,
 * command and other bound services.
 */
package dk.jalrolix.dispatch.invoice.impl;

import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class InvoiceServiceLoader {

    public static InvoiceService load(DatabaseService databaseService, ServiceVisitService calendarService, CustomerService customerService, CommandService commandService, PropertyService propertyService, DayRouteService dayRouteService, DebtorService debtorService) {
        InvoiceServiceOSGi service = new InvoiceServiceOSGi();
        service.bindDatabaseConnection(databaseService);
        service.bindDayRouteService(dayRouteService);
        service.bindServiceVisitService(calendarService);
        service.bindCustomerService(customerService);
        service.bindCommandService(commandService);
        service.bindPropertyService(propertyService);
        service.bindDebtorService(debtorService);

        return service;
    }

}
