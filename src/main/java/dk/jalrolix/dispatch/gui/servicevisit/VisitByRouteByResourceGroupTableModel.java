/*
 * A table model that selects service visits by resource group: the group ids are turned into route
 * ids, and a visit is accepted when its route is among them. setSourceIds asks the route service
 * for every route whose filter accepts the given groups and passes those route ids to the
 * superclass. As a result, the sourceIds that acceptResourceBySource checks hold route ids, not
 * group ids.
 */
package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class VisitByRouteByResourceGroupTableModel extends VisitBySourceTableModel<ResourceGroup> {
    private PropertySetValue<Integer> maxDayPeriod;

    public VisitByRouteByResourceGroupTableModel(ServiceManager serviceManager) {
        super(serviceManager, null);
        // Read from the gui_config property set, with 0 as the default.
        this.maxDayPeriod = PropertySetValueMonitor.getIntegerValueMonitor(serviceManager.getPropertyService(),
                "gui_config", "visitByResourceGroupMaxDayPeriod", 0);
    }
    
    @Override
    protected boolean acceptResourceBySource(ServiceVisit r) {
        // This compares route ids, because setSourceIds replaced the group ids before storing
        // them.
        return sourceIds.contains(r.getRouteId());
    }
    
    @Override
    protected Class<ResourceGroup> getSourceType() {
        return ResourceGroup.class;
    }
    
    @Override
    protected ResourceBranchFilter getResourceBranchFilter() {
        return TentativeFilter.include;
    }
    
    @Override
    public int getMaxDayPeriod() {
        // The value is read from the monitored property on each call rather than cached here.
        return maxDayPeriod.get();
    }
    
    /**
     * Turns resource group ids into the ids of the routes those groups accept, and passes the
     * route ids on as source ids.
     */
    @Override
    public void setSourceIds(Set<String> sourceIds, LocalDate from, LocalDate to) {
        // For example, groups {g1} with routes r1 and r2, where only r1's filter accepts g1,
        // passes {r1} to the superclass.
        Set<String> routes = serviceManager.getRouteService().getResources().stream()
                .filter(r -> ResourceGroupUtil.filterAcceptsResources(r, new HashSet<>(sourceIds)))
                .map(AbstractResource::getId)
                .collect(Collectors.toSet());
        super.setSourceIds(routes, from, to);
    }
    
}
