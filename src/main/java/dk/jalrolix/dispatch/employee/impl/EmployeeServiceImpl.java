/*
 * Employee service that takes its storage and properties through AbstractResourceService, adds a
 * rule tied to user authentication state, and treats ExternalResource as its only source type.
 * Updated employees are rebuilt as DefaultEmployee copies. Audit log entries are pushed to whoever
 * subscribes through auditLogs.
 */
package dk.jalrolix.dispatch.employee.impl;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.employee.AuditLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employee.rules.UserAuthenticationStateEventRule;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.Version;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EmployeeServiceImpl extends AbstractResourceService<Employee> implements EmployeeService {
	
	/**
	 * reportAuditLog raises on this collection and auditLogs returns the same object, so each
	 * reported entry reaches the handlers registered there.
	 */
	private EventHandlerCollection<ValueEventArgs<AuditLog>> auditLogStream = new EventHandlerCollection<>();

	public void activate(ResourcesStorageInterface<Employee> storage, PropertyService propertyService, UserAuthenticationService userAuthenticationService) {
		super.activate(storage, propertyService);
		// Added after the base activation has received the storage and the property service.
		addResourceEventRule(new UserAuthenticationStateEventRule(userAuthenticationService));
	}
	
	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		return Arrays.asList(ExternalResource.class);
	}

	@Override
	public Employee getResourceUpdateInstance(Employee model, Map<String, String> properties, Version v) {
		// Keeps the model's id, name and locations but takes the new properties and version.
		return new DefaultEmployee(model, properties, v);
	}

	@Override
	public void reportAuditLog(AuditLog m) {
		auditLogStream.raise(this, new ValueEventArgs<>(m));
	}

	@Override
	public Event<EventHandler<ValueEventArgs<AuditLog>>> auditLogs() {
		return auditLogStream;
	}

}
