/*
 * Records audit events when an employee lists, looks up or reaches by source a resource whose type
 * is one of the audited classes. Each event sends an audit record to the employee service and
 * writes a line to a dedicated logger. Each add method picks the first audited class assignable
 * from the given type, so subclasses are filed under that class, and does nothing for any other
 * type. List events are throttled through a static map shared by every instance. Out-of-selection
 * events only go to the logger.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.AuditLog;
import dk.jalrolix.dispatch.employee.AuditLogBySource;
import dk.jalrolix.dispatch.employee.AuditLogList;
import dk.jalrolix.dispatch.employee.AuditLogLookup;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditLogger {

   // Log target for audit logging
   protected static final Logger log = Logger.getLogger("dk.jalrolix.curaplan.dispatch.auditlog");

   /**
    * Store previous list log statements with the time they were issued, to
    * prevent re-issuing identical lists within half an hour.
    */
   protected static Map<String,Long> previous = new HashMap<>();

   /**
    * Order matters: the add methods take the first matching entry, so a type assignable to more
    * than one entry is filed under the earliest.
    */
   private static List<Class<? extends AbstractResource>> auditResourceTypes = 
           Arrays.asList(new Class[] {Customer.class, Employee.class, ServiceAgreement.class, DayRouteHeader.class});
   private EmployeeService employeeService;
   
   public AuditLogger(EmployeeService employeeService) {
       this.employeeService = employeeService;
   }
   
   public boolean isAuditResourceType(Class<? extends AbstractResource> resourceType) {
       // True when the type is one of the audited classes or extends one of them; for example, a
       // subclass of Customer counts as audited.
       return auditResourceTypes.stream().anyMatch(type -> type.isAssignableFrom(resourceType));
   }
       
   public void addListLog(Employee employee,
           Class<? extends AbstractResource> resourceType, Set<String> groupFilter) {
       auditResourceTypes.stream()
               .filter(type -> type.isAssignableFrom(resourceType))
               .findFirst()
               .ifPresent(type -> {
                   AuditLog al = new AuditLogList(employee, type, groupFilter);
                   String s = String.format("auditlog, accesstype=%s, type=%s, user=%s, resourcegroups=[%s]",
                           "list", type.getSimpleName(), employee.getId(), groupFilter);
                   // Locking the shared static map keeps the check and the put atomic across
                   // threads and across every AuditLogger instance, so two identical concurrent
                   // list events cannot both be reported.
                   synchronized (previous) {
                   Long t = previous.get(s);
                   long now = System.currentTimeMillis();
                   // The key is the whole formatted message, so the type, the user and the filter
                   // must all match before a repeat is throttled. A first report at 0 ms makes a
                   // repeat at 1,000,000 ms be dropped, since 1,800,000 is not exceeded. A repeat
                   // at 1,800,001 ms is reported and restarts the window.
                   if(t == null || now - t > 3600000/2) {
                       employeeService.reportAuditLog(al);
                       log.log(Level.INFO, s);  
                       previous.put(s, now);
                   }
                   }
               });
   }
   
   public void addBySourceLog(Employee employee, 
           Class<? extends AbstractResource> resourceType,
           Class<? extends AbstractResource> sourceType,  String sourceId) {
       auditResourceTypes.stream()
            .filter(type -> type.isAssignableFrom(resourceType))
            .findFirst()
            .ifPresent(type -> {
                // Unlike list events, by-source events are reported every time, with no
                // throttling.
                AuditLog al = new AuditLogBySource(employee, type, sourceType, sourceId);
                employeeService.reportAuditLog(al);
                log.log(Level.INFO, String.format("auditlog, accesstype=%s, type=%s, user=%s, sourceType=%s sourceId=%s",
                        "bySource", type.getSimpleName(), employee.getId(), sourceType.getSimpleName(), sourceId));  
            });
   }
   
   public void addLookupLog(Employee employee, AbstractResource r) {
       auditResourceTypes.stream()
           .filter(type -> type.isAssignableFrom(r.getClass()))
           .findFirst()
           .ifPresent(type -> {
               AuditLog al = new AuditLogLookup(employee, type, r);
               employeeService.reportAuditLog(al);
               log.log(Level.INFO, String.format("auditlog, accesstype=%s, type=%s, user=%s, resource=%s",
                       "lookup", type.getSimpleName(), employee.getId(), r.getId()));
           });
   }

   /**
    * Log an out-of-selection access event: the caller requested a filter
    * that includes resource groups outside their JWT-encoded selection.
    */
   public void logOutOfSelectionAccess(Employee employee, Set<String> outOfSelection,
           Set<String> selection) {
       // Nothing is logged without an employee or with an empty difference. Unlike the other
       // methods, no audit record goes to the employee service.
       if(employee == null || outOfSelection == null || outOfSelection.isEmpty()) {
           return;
       }

       log.log(Level.INFO, String.format(
               "auditlog, accesstype=%s, user=%s, outOfSelection=%s, selection=%s",
               "outOfSelection", employee.getId(),
               outOfSelection, selection));
   }
   
}
