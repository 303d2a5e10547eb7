package dk.jalrolix.dispatch.resource.rule;

import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Interface for defining resources that can be handled by the provided resource event handler
 *
 * @param <R> the type of resource that the handler applies to
 */
public interface ResourceEventRuleHandler<R extends AbstractResource> {

	/**
	 * Gets the type of the resource
	 * 
	 * @return the resource type
	 */
	public Class<R> getType();

	/**
	 * Gets the resource handler that can handle the resource
	 * 
	 * @return the resource handler
	 */
	public ResourceEventHandler<R> getResourceHandler();

}
