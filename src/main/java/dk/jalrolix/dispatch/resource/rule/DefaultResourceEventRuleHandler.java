package dk.jalrolix.dispatch.resource.rule;

import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Default implementation of a resource event rule handler
 *
 * @param <R> the type of resource that the handler applies to
 */
public class DefaultResourceEventRuleHandler<R extends AbstractResource> implements ResourceEventRuleHandler<R> {

	/**
	 * Used as the exact key for the stream lookup in ResourceEventRule.setupHandler. A type with
	 * no stream registered under that class makes setup throw.
	 */
	private final Class<R> type;
	private final ResourceEventHandler<R> resourceHandler;
	
	/**
	 * Instantiates a resource event handler for the specified type of resource
	 * 
	 * @param type the type of resource to handle
	 * @param resourceHandler the resource handler that handles the resource
	 */
	public DefaultResourceEventRuleHandler(Class<R> type, ResourceEventHandler<R> resourceHandler) {
		this.type = type;
		this.resourceHandler = resourceHandler;
	}
	
	@Override
	public Class<R> getType() {
		return type;
	}

	@Override
	public ResourceEventHandler<R> getResourceHandler() {
		return resourceHandler;
	}

}
