package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.tabs.ResourceAcceptFilter;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resourcegroup.attributes.ResourceGroupName;

/**
 * A combo box for selecting one resource group from the existing ones. Also has
 * an option for null value via {@link #allowNullSelection()}
 *
 */
public class ResourceGroupComboBox extends ResourceComboBox<ResourceGroup> {

    /**
     * Passes the service manager's resource group service, so the list holds every existing
     * resource group.
     */
    public ResourceGroupComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, new ResourceGroupName(), sm.getResourceGroupService(),
                addHandler);
        // Adds an empty choice, so a null resource group can be selected.
        allowNullSelection();
    }

    private ResourceAcceptFilter<ResourceGroup> filter;

    /**
     * Replaces the filter and reloads the list with the groups it accepts.
     */
    public void addFilter(ResourceAcceptFilter<ResourceGroup> filter) {
        this.filter = filter;
        reload();
    }

    @Override
    protected boolean acceptResource(ResourceGroup r) {
        return (filter == null || filter.accept(r)) && super.acceptResource(r);
    }

}
