/*
 * Gives a note the resource group of its customer. It looks the customer up by the note's resource
 * id and delegates to a ResourceGroupAttribute for customers. The raw and display forms each do
 * their own lookup, and they differ only in the value used when no customer is found.
 */
package dk.jalrolix.dispatch.notes.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resourcegroup.attributes.ResourceGroupAttribute;

import java.util.Optional;

public class NoteResourceGroup extends ResourceGroupAttribute<Note> {

    private ResourceProvider<Customer> customerService;
    private ResourceGroupAttribute<Customer> customerResourceGroupAttribute;


    public NoteResourceGroup(ResourceProvider<Customer> customerService, ResourceProvider<ResourceGroup> resourceGroupService) {
        super(resourceGroupService);
        this.customerService = customerService;
        this.customerResourceGroupAttribute = new ResourceGroupAttribute<>(resourceGroupService);
    }

    @Override
    public Object getAttributeRaw(Note n) {
        // When no customer matches, this returns null, while getAttribute returns an empty string.
        return Optional.ofNullable(customerService.getResource(n.getResourceId()))
                .map(customerResourceGroupAttribute::getAttributeRaw)
                .orElse(null);
    }

    @Override
    public Object getAttribute(Note n) {
        return Optional.ofNullable(customerService.getResource(n.getResourceId()))
                .map(customerResourceGroupAttribute::getAttribute)
                .orElse("");
    }
}
