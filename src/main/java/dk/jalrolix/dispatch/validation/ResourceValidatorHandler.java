package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;

/**
 * ResourceValidatorHandler is responsible for handling changes to the resources
 * that needs calculation of violations.
 * @param <R> - type of resource, e.g. RotaVisit, ServiceVisit etc.
 */
public interface ResourceValidatorHandler<R extends AbstractResource> {
	/**
	 * 
	 * @param resource - resource that was changed
	 * @return violations of the resource
	 */
	List<Violation> calculateStatusOfResource(R resource);
	
	/**
	 * The provider is typed to R, so it supplies only resources of the kind this handler
	 * validates.
	 */
	void setAdditionalResourceProvider(ResourceProviderGetResource<R> resourceProvider);


}
