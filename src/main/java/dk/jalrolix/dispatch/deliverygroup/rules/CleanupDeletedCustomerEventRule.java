/*
 * Listens to customer update events and, when the updated customer's version is deleted, deletes
 * every delivery group sourced from that customer. The rule offers a single handler for Customer,
 * and the owning service attaches it to the customer stream. Each deletion goes through the
 * delivery-group service with a version modifier built from the customer's version and is logged.
 */
package dk.jalrolix.dispatch.deliverygroup.rules;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rule which simply deletes all delivery groups where the customer is marked as deleted
 */

public class CleanupDeletedCustomerEventRule extends AbstractResourceEventRule{

	private final Logger log = Logger.getLogger(getClass().getName());
	/**
	 * The lambda ignores the source argument and passes only the event to handle.
	 */
	private final ResourceEventHandler<Customer> customerHandler = (source, event) -> handle(event);
	private final DeliveryGroupService deliveryGroupService;
	
	public CleanupDeletedCustomerEventRule(DeliveryGroupService deliveryGroupService) {
		this.deliveryGroupService = deliveryGroupService;
	}
	
	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		// There is one handler, registered for Customer only, so events from other source types
		// produce no reaction.
		return List.of(new DefaultResourceEventRuleHandler<>(Customer.class, customerHandler));
	}
	
	
	//bit hacky way to clean up the delivery groups, when a customer is marked as deleted..
	private void handle(VersionUpdateEvent<Customer> event) {
		
		Customer c = event.getValue().getResource();
		
		// Events for customers that are not deleted fall through with no effect.
		if(c.getVersion().isDeleted()) {
			// Groups are looked up by their customer source column, and an empty list deletes
			// nothing.
			List<DeliveryGroup> list = deliveryGroupService.getResourcesBySource(Customer.class, c.getId());
			for(DeliveryGroup dg : list) {
				// The modifier is derived from the deleted customer's version rather than the
				// group's own, which ties each deletion to that customer change.
				VersionModifier forceVM = deliveryGroupService.getVersionModifierFactory().getVersionModifier(dg, c.getVersion());
				deliveryGroupService.deleteResource(dg.getId(), forceVM);
				log.log(Level.INFO, "Deletes delivery group id="+dg.getId()+", customer="+c.getId());
			}
		}
	}
	

}
