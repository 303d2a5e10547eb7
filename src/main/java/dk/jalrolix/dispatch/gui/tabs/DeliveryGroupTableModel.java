/*
 * Delivery group table model that relies entirely on ResourceTableModel and passes no report id.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class DeliveryGroupTableModel extends ResourceTableModel<DeliveryGroup> {

   public DeliveryGroupTableModel(ServiceManager serviceManager){
      super(serviceManager, DeliveryGroup.class, null);
   }
}
