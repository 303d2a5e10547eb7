/*
 * Declares a DeliveryDays enum attribute on service agreements, with id "visitDeliveryDays" and
 * "deliveryDays" as its second base constructor argument.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;
import dk.jalrolix.dispatch.time.DeliveryDays;

public class VisitDeliveryDays extends ResourceEnumAttribute<ServiceAgreement, DeliveryDays> {
	
	public final static String DEFAULT_ID="visitDeliveryDays";

	public VisitDeliveryDays() {
		super(DEFAULT_ID, "deliveryDays", DeliveryDays.class);
	}
	
}
