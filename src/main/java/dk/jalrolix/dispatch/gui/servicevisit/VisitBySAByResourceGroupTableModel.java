/*
 * Lists service visits for the service agreements that belong to the selected resource groups.
 * setSourceIds turns the chosen group ids into the ids of matching agreements before handing them
 * to the base class. acceptResourceBySource then keeps only visits whose agreement id is among
 * them.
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

public class VisitBySAByResourceGroupTableModel extends VisitBySourceTableModel<ResourceGroup> {
    /**
     * Monitored integer from property set gui_config, key visitByResourceGroupMaxDayPeriod,
     * returned by getMaxDayPeriod.
     */
    private PropertySetValue<Integer> maxDayPeriod;

    public VisitBySAByResourceGroupTableModel(ServiceManager serviceManager) {
        super(serviceManager, null);
        this.maxDayPeriod = PropertySetValueMonitor.getIntegerValueMonitor(serviceManager.getPropertyService(),
                "gui_config", "visitByResourceGroupMaxDayPeriod", 0);
    }

    @Override
    protected boolean acceptResourceBySource(ServiceVisit r) {
        // sourceIds here hold agreement ids, not group ids, because setSourceIds replaced them.
        return sourceIds.contains(r.getServiceAgreementId());
    }
    
    @Override
    protected Class<ResourceGroup> getSourceType() {
        return ResourceGroup.class;
    }

    @Override
    protected ResourceBranchFilter getResourceBranchFilter() {
        // Tentative resources are excluded, but deleted ones are kept.
        return TentativeFilter.exclude.includeDeleted();
    }

    @Override
    public int getMaxDayPeriod() {
        return this.maxDayPeriod.get();
    }

    @Override
    public void setSourceIds(Set<String> sourceIds, LocalDate from, LocalDate to) {
        // Each agreement is tested against a fresh copy of the group ids; e.g. choosing one group
        // yields the ids of all agreements that group accepts.
        Set<String> serviceAgreements = serviceManager.getServiceAgreementService().getResources().stream()
            .filter(r -> ResourceGroupUtil.filterAcceptsResources(r, new HashSet<>(sourceIds)))
            .map(AbstractResource::getId)
            .collect(Collectors.toSet());
        super.setSourceIds(serviceAgreements, from, to);
    }
}
