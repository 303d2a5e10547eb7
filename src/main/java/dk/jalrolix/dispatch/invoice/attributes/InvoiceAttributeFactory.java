/*
 * Registers the attributes that the invoice module contributes: columns for invoice candidates,
 * plus extra columns on the service-agreement, customer, service-visit and cancellation factories,
 * which it fetches from the shared controller. All of the work happens in the constructor. It
 * first reads the costLocale property from the inherited property set and then registers each
 * attribute in turn. Attributes that must resolve referenced resources get the matching injected
 * provider. The single-argument addDefaultAttribute override fills in the InvoiceModule group for
 * this factory's own attributes.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import static dk.jalrolix.dispatch.resource.ResourceAttributeType.BOTH;
import static dk.jalrolix.dispatch.resource.ResourceAttributeType.VIEW_ONLY;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementCustomerAttribute;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.attributes.CustomerStandardDebtor;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

import java.util.logging.Level;

public class InvoiceAttributeFactory extends ResourceAttributeFactory<InvoiceCandidate>
{
  /**
   * Group that tags every attribute contributed by this module; its name is the invoice package.
   */
  public static final ResourceAttributeGroup InvoiceModule
      = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.invoice");
  
  public InvoiceAttributeFactory(
      ResourceAttributeFactoryController controller, 
      ResourceProvider<Customer> customerService,
      ResourceProvider<Employee> employeeService, 
      ResourceProvider<Debtor> debtorService,
      ResourceByDateProvider<ServiceVisit> routeCalendar,
      ResourceProvider<Route> routeService,
      ResourceProvider<ResourceGroup> groupService,
      ResourceProvider<Cancellation> cancellationService,
      PropertyService propertyService,
      AttributeTranslater translater)
  {
    // The propertySetId and log used below are not declared in this class, so they come from the
    // superclass set up here.
    super(controller, groupService, propertyService, "Invoice",translater);

    // This stays null if the lookup below fails, in which case InvoiceCost keeps its US default.
    String costLocale = null;

    // Any failure while reading the property set is logged and swallowed, so registration still
    // goes ahead. A null property set also lands in the catch, because calling getProperty on it
    // throws.
    try
    {
      PropertySet ps = propertyService.getResource(propertySetId);
      costLocale = ps.getProperty("costLocale");
    }
    catch(Exception e)
    {
      log.log(Level.SEVERE, "Failed to get local cost", e);
      e.printStackTrace();
    }

    // Invoice attributes
    addDefaultAttribute(new InvoiceCost(costLocale), VIEW_ONLY);
    // The customer, employee, debtor, route and cancellation attributes each take the provider
    // passed to this constructor, which they use to resolve ids held on the candidate.
    addDefaultAttribute(new InvoiceCustomer(customerService), VIEW_ONLY);
    addDefaultAttribute(new InvoiceCustomerPhone(customerService), VIEW_ONLY);
    addDefaultAttribute(new InvoiceDebtor(debtorService), VIEW_ONLY);
    addDefaultAttribute(new InvoiceDebtorID(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceEmployee(employeeService), VIEW_ONLY);
    addDefaultAttribute(new InvoiceRouteName(routeService), VIEW_ONLY);
    addDefaultAttribute(new InvoiceProductType(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceStatusAttribute(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceVisitCancelledReason(cancellationService), VIEW_ONLY);
    addDefaultAttribute(new InvoiceVisitStatus(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceDescription("50"), VIEW_ONLY);
    addDefaultAttribute(new InvoiceWhen(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceDate(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceAllottedTime(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceEmployeeNumber(employeeService), VIEW_ONLY);
    addDefaultAttribute(new InvoiceCustomerNumber(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceVisitMoved(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceActualDuration(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceActualStartTime(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceActualEndTime(), VIEW_ONLY);
    addDefaultAttribute(new InvoicePlannedStartTime(), VIEW_ONLY);
    addDefaultAttribute(new InvoicePlannedEndTime(), VIEW_ONLY);
    addDefaultAttribute(new InvoicePlannedDuration(), VIEW_ONLY);
    addDefaultAttribute(new InvoicePlannedStartDateAndHour(), VIEW_ONLY);
    addDefaultAttribute(new InvoiceVisitDescription(routeCalendar), VIEW_ONLY);
    addDefaultAttribute(new InvoiceDebitTime(), VIEW_ONLY);
    // These three columns are registered by property key through the generic PropertyAttribute
    // rather than through a dedicated class.
    addDefaultAttribute(new PropertyAttribute("visitationcode", false), VIEW_ONLY);
    addDefaultAttribute(new PropertyAttribute("debtorCode", false), VIEW_ONLY);
    addDefaultAttribute(new PropertyAttribute("invoice.customercost", false), VIEW_ONLY);
    // This is the only candidate attribute here that takes the property service.
    addDefaultAttribute(new InvoiceVisitHolidayStatus(propertyService), VIEW_ONLY);

    // ServiceAgreement attributes from the invoice module
    ResourceAttributeFactory<ServiceAgreement> saf = controller.getFactory(ServiceAgreement.class);
    // Attributes on other factories pass InvoiceModule explicitly, because the override below
    // applies only to this factory.
    saf.addDefaultAttribute(new ServiceAgreementPayer(), InvoiceModule, VIEW_ONLY);
    // Unlike the payer attribute above, this one is registered without an access type.
    saf.addDefaultAttribute(new PropertyAttribute("invoiceDescription", false), InvoiceModule);
    // Show the kundenr as a service-agreement attribute
    saf.addDefaultAttribute(new ServiceAgreementCustomerAttribute(new AbstractPropertyAttribute("kundenr", "kundenr")), InvoiceModule, VIEW_ONLY);
    
    // Customer attributes from the invoice module
    ResourceAttributeFactory<Customer> cf = controller.getFactory(Customer.class);
    // The standard-debtor column resolves debtors through the same debtor provider given to this
    // constructor.
    cf.addDefaultAttribute(new CustomerStandardDebtor(debtorService), InvoiceModule, VIEW_ONLY);
    cf.addDefaultAttribute(new PropertyAttribute("invoice.debitorId", false), InvoiceModule);
    cf.addDefaultAttribute(new PropertyAttribute("invoice.minCost", false), InvoiceModule);
    // The kundenr key appears on customers here and, wrapped, on service agreements above;
    // InvoiceCustomerNumber reads the same key from the candidate.
    cf.addDefaultAttribute(new PropertyAttribute("kundenr", false), InvoiceModule);
    
    // ServiceVisit attributes from invoice module
    ResourceAttributeFactory<ServiceVisit> svf = controller.getFactory(ServiceVisit.class);
    // The payer is the only attribute in this constructor registered as BOTH rather than
    // VIEW_ONLY.
    svf.addDefaultAttribute(new ServiceVisitPayer(), InvoiceModule, BOTH);
    svf.addDefaultAttribute(new ServiceVisitState(), InvoiceModule, VIEW_ONLY);
    // The invoice.debitorId key is registered on customers as well.
    svf.addDefaultAttribute(new PropertyAttribute("invoice.debitorId", false), InvoiceModule);
    
    // Cancellation attributes from invoice module
    ResourceAttributeFactory<Cancellation> caf = controller.getFactory(Cancellation.class);
    caf.addDefaultAttribute(new CancellationIsCustomerPaid(), InvoiceModule, VIEW_ONLY);
  }
  
  /**
   * Registers one of this factory's own attributes under InvoiceModule when the caller passes only
   * the attribute.
   */
  public void addDefaultAttribute(AbstractResourceAttribute<InvoiceCandidate> attribute)
  {
    // Delegates with the group added.
    super.addDefaultAttribute(attribute, InvoiceModule);
  }
}
