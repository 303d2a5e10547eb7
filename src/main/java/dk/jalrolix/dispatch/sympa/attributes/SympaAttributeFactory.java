/*
 * Registers the Sympa-specific default attributes with the service agreement, employee and
 * customer attribute factories, all inside the constructor. Agreements get acknowledge state,
 * days, trip id, description, customer name, route assignment and profession. Employees get an
 * Email property column, and customers get their first rota date. Only the two agreement
 * attributes built on the rota refresh base go through started, which starts their refresh
 * monitors before they are handed over.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.attributes.ServiceAgreementRotaRefreshAttribute;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.sympa.Sympa;

/**
 * Connect attribute factories with Sympa attributes
 */
public class SympaAttributeFactory {

    /**
     * The class keeps no fields; its whole effect lies in the factories obtained from the
     * controller, and each construction calls addDefaultAttribute on them again.
     */
    public SympaAttributeFactory(ResourceAttributeFactoryController controller, CustomerService customerService, EmployeeService employeeService, ActivityTypeService activityTypeService,
                                 PropertyService propertyService, Rota rota, RouteService routeService, ServiceAgreementService serviceAgreementService, QualificationService qualificationService) {
        ResourceAttributeFactory<ServiceAgreement> serviceAgreementFactory = controller.getFactory(ServiceAgreement.class);
        serviceAgreementFactory.addDefaultAttribute(new ServiceAgreementAcknowledged());
        serviceAgreementFactory.addDefaultAttribute(new ServiceAgreementDays());
        serviceAgreementFactory.addDefaultAttribute(new SympaTripID());
        serviceAgreementFactory.addDefaultAttribute(new SympaTripDescription(activityTypeService));
        serviceAgreementFactory.addDefaultAttribute(new SympaTripKundenavn());
        serviceAgreementFactory.addDefaultAttribute(started(new ServiceAgreementTripAssignment(rota, routeService, serviceAgreementService)));
        serviceAgreementFactory.addDefaultAttribute(started(new ServiceAgreementTripProfession(rota, employeeService, routeService, serviceAgreementService, qualificationService)));
        ResourceAttributeFactory<Employee> employeeFactory = controller.getFactory(Employee.class);
        employeeFactory.addDefaultAttribute(new PropertyAttribute(Sympa.EMAIL_PROPERTY_ID, false));

        ResourceAttributeFactory<Customer> customerFactory = controller.getFactory(Customer.class);
        // Not passed through started: its refresh handlers are registered in the
        // CustomerRotaRefreshAttribute constructor instead.
        customerFactory.addDefaultAttribute(new SympaCustomerFirstDate(rota, customerService));
    }

    /**
     * The client starts the refresh monitors of the attributes registered before its frame is
     * built; these come later, so each starts its own, or its cells would keep the first value.
     */
    private static <A extends ServiceAgreementRotaRefreshAttribute> A started(A attribute) {
        // Returns the same instance so the call can sit inline in addDefaultAttribute, with the
        // monitor already running before the factory receives the attribute.
        attribute.startRefreshMonitor();
        return attribute;
    }
}
