package dk.jalrolix.dispatch.employee;

import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

/**
 * Employee dispatch service
 */
public interface EmployeeService extends ResourceBySourceService<Employee> {

  /**
   * Report audit log.
   * @param auditLog The audit log.
   */
  void reportAuditLog(AuditLog auditLog);
  
  /**
   * Return the event for audit logging.
   * @return event for audit logging. 
   */
  Event<EventHandler<ValueEventArgs<AuditLog>>> auditLogs();
}
