package dk.jalrolix.dispatch.gui.importing;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * Imports customers from a csv file with ';' as delimiter. The first row must
 * consist of header fields, one of which must be id@&lt;property&gt; naming the
 * property that uniquely identifies a customer. Used headers are: name - the
 * name of the customer, latlong - coordinates of the location of the customer
 * on the form decimallatitude,decimallongitude, address1, address2, zip, city,
 * country - the address of the customer, and p@&lt;property&gt; - a property
 * of the customer. The id property and 'name' must be set.
 *
 */
public class ImportCustomersFromCsvFile extends ImportPersonFromCsvFile<Customer> {

    /**
     * Customer import. Parsing, matching and counting are done by the parent classes.
     */
    public ImportCustomersFromCsvFile(
            ResourceGroupService resourceGroupService, 
            CustomerService customerService,
            GeoLocationService geoLocationService) {
        super(resourceGroupService, customerService, geoLocationService);
    }

    /**
     * Replaces the stored customer with a new one built under the same id, so the record keeps its
     * identity. Any exception is printed and turned into a false return, so the rest of the import
     * continues.
     */
    @Override
    protected boolean updateResourceAction(Customer resource, String name, GeoLocation geoLocation, Map<String, String> propertyUpdate) {
        boolean errorOccured = false;
        try {
            Customer c = CustomerFactory.createCustomer(resource.getId(), name, Arrays.asList(geoLocation), propertyUpdate);
            // The version modifier is derived from the stored customer, not the new object, under
            // the migration user.
            resourceService.setResource(c, resourceService.getVersionModifierFactory().getVersionModifier(resource, Version.Users.migration));
            // Registering keeps the overlap map current for later lines in the same file.
            registerResource(c);
        } catch (Exception e) {
            errorOccured = true;
            e.printStackTrace();
        }
        return !errorOccured;
    }

    @Override
    protected boolean createResourceAction(String name, GeoLocation geoLocation, Map<String, String> propertyUpdate) {
        boolean errorOccured = false;
        try {
            // A random UUID becomes the new customer's id. The file's unique id is kept only as a
            // property.
            String id = UUID.randomUUID().toString();
            Customer c = CustomerFactory.createCustomer(id, name, Arrays.asList(geoLocation), propertyUpdate);
            resourceService.setResource(c, resourceService.getVersionModifierFactory().getVersionModifier(c, Version.Users.migration));
            registerResource(c);
        } catch (Exception e) {
            errorOccured = true;
            e.printStackTrace();
        }
        return !errorOccured;
    }

}
