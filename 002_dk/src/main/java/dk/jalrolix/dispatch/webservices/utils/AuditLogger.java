/*
 * Records audit entries when employees list resources, fetch them by source or look them up. Each
 * call finds the first of Customer, Employee or ServiceAgreement that the given class is
 * assignable to; if none matches, nothing is recorded. A match is reported to EmployeeService as
 * an AuditLog and also written to the java.util.logging logger. Only list accesses are throttled,
 * through the static previous map shared by all instances.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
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

	protected final static Logger log = Logger.getLogger("dk.jalrolix.curaplan.dispatch.auditlog");
	/**
	 * Maps a list-log message to the time in milliseconds when it was last reported; shared across
	 * instances and guarded by locking on AuditLogger.class.
	 */
	protected static Map<String, Long> previous = new HashMap<>();

	/**
	 * findFirst picks the earliest assignable entry, so this order decides the type recorded if
	 * the listed types ever overlap.
	 */
	private static List<Class<? extends AbstractResource> >auditResourceTypes = Arrays.asList(
			Customer.class,
			Employee.class,
			ServiceAgreement.class
	);


	private EmployeeService employeeService;

	public AuditLogger(EmployeeService employeeService) {
		this.employeeService = employeeService;
	}

	public void addListLog(Employee employee, Class<? extends AbstractResource> resourceType, Set<String> groupFilter) {
		auditResourceTypes.stream().filter(type -> type.isAssignableFrom(resourceType) ).findFirst().ifPresent(type -> {
			AuditLog al = new AuditLogList(employee, type, groupFilter);

			// To avoid flooding the log files and db with thousands of similar logs within a short timespan
			String s = String.format("auditlog, accesstype=%s, type=%s, user=%s, resourcegroups=[%s]", "list", type.getSimpleName(), employee.getId(), groupFilter);
		    // The lock makes the read, the compare and the put one step, so two concurrent
		    // identical list calls cannot both pass the check.
		    synchronized (AuditLogger.class) {
		    Long t = previous.get(s);
		    long now = System.currentTimeMillis();
		    // 1800000 ms is 30 minutes: listing the same type by the same user with the same group
		    // set at minute 0 and minute 10 is reported once, then again at minute 31. The
		    // AuditLogList built above is discarded when suppressed.
		    if(t == null || now - t > /*ms*/1800000) {
		    	this.employeeService.reportAuditLog(al);
		    	log.log(Level.INFO, s);
		    	previous.put(s, now);
		    }
		    }
		});
	}

	/**
	 * Not throttled: every call for an audited type is reported and logged.
	 */
	public void addBySourceLog(Employee employee, Class<? extends AbstractResource> resourceType, Class<? extends  AbstractResource> sourceType, String sourceId) {
		auditResourceTypes.stream().filter(type -> type.isAssignableFrom(resourceType) ).findFirst().ifPresent(type -> {
			AuditLog al = new AuditLogBySource(employee, type, sourceType, sourceId);
			this.employeeService.reportAuditLog(al);
			log.log(Level.INFO, String.format("auditlog, accesstype=%s, type=%s, user=%s, sourceType=%s sourceId=%s", "bySource", type.getSimpleName(), employee.getId(), sourceType.getSimpleName(), sourceId));
		});
	}

	/**
	 * Matches on the runtime class of r, so a subclass of an audited type is logged under that
	 * audited type.
	 */
	public void addLookupLog(Employee employee, AbstractResource r) {
		auditResourceTypes.stream().filter(type -> type.isAssignableFrom(r.getClass()) ).findFirst().ifPresent(type -> {
			AuditLog al = new AuditLogLookup(employee, type, r);
			this.employeeService.reportAuditLog(al);
			log.log(Level.INFO, String.format("auditlog, accesstype=%s, type=%s, user=%s, resource=%s", "lookup", type.getSimpleName(),  employee.getId(), r.getId())	);
		});
	}
}
