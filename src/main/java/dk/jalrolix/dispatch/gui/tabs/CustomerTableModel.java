/*
 * Keeps the customer table limited to external customers and redraws rows when a geo location
 * changes. The constructor subscribes a handler with the geo location service. Each refresh event
 * is matched by location id against the loaded customers, and every customer holding that location
 * is refreshed.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

public class CustomerTableModel extends ResourceTableModel<Customer>
{
   // Handles refresh events
   private EventHandler<VersionRefreshResourceEvent<GeoLocation>> geoLocationHandler = (s, e) -> {
      GeoLocation al = e.getValue().getResource();
      getResources().stream()
            .filter(c -> c.getGeoLocations().stream().anyMatch(gl -> gl.getId().equals(al.getId())))
            .forEach(c -> refreshRow(c.getId()));
   };

   public CustomerTableModel(ServiceManager serviceManager)
   {
      super(serviceManager, Customer.class, null);

      // Subscribe for refresh events
      serviceManager.getGeoLocationService().resourceUpdated().addRefreshHandler(geoLocationHandler);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean acceptResource(Customer c)
   {
      // Customers of any other type are rejected before the inherited checks run.
      return c.getType() == Customer.Type.External && super.acceptResource(c);
   }

}
