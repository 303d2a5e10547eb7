/*
 * Registers the display attributes for notes under the "Note" label: customer, creation and expiry
 * times, creator, message text, viewers and resource group. The customer and employee providers
 * are handed to the attributes that turn stored ids into names.
 */
package dk.jalrolix.dispatch.notes.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class NoteAttributeFactory extends ResourceAttributeFactory<Note> {
    public NoteAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<Customer> customerService,
            ResourceProvider<Employee> employeeService, ResourceProvider<ResourceGroup> groupService,
            PropertyService propertyService, AttributeTranslater translater) {
        super(controller, groupService, propertyService, "Note", translater);
        addDefaultAttribute(new NoteCustomer(customerService));
        addDefaultAttribute(new NoteCreated());
        addDefaultAttribute(new NoteExpire());
        addDefaultAttribute(new NoteCreatedBy(employeeService));
        addDefaultAttribute(new NoteMessage());
        addDefaultAttribute(new NoteSeenBy(employeeService));
        // Only the resource group attribute is registered with a theme, using genericTheme
        // inherited from the base factory.
        addDefaultAttribute(new NoteResourceGroup(customerService, groupService), genericTheme);
    }
}
