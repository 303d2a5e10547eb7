/*
 * Attribute that shows a delivery group's name key run through the inherited translate method.
 */
package dk.jalrolix.dispatch.deliverygroup.attributes;

import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class DeliveryGroupName extends AbstractResourceAttribute<DeliveryGroup> {

	public static final String DEFAULT_ID = "name";

	public DeliveryGroupName() {
		this(DEFAULT_ID);
	}

	public DeliveryGroupName(String id) {
		super(id);
	}

	@Override
	public String getAttribute(DeliveryGroup dg) {
		return translate(dg.getNameKey());
	}

}
