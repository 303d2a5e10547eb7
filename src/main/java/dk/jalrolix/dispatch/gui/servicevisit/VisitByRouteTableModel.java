/*
 * Table model of service visits by route. It names Route as the source type and includes tentative
 * resources, unlike the customer view; everything else comes from VisitBySourceTableModel.
 */
package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.TentativeFilter;

public class VisitByRouteTableModel extends VisitBySourceTableModel<Route> {
    public VisitByRouteTableModel(ServiceManager serviceManager) {
        this(serviceManager, null);
    }

    public VisitByRouteTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, reportId);
    }

    @Override
    protected Class<Route> getSourceType() {
        return Route.class;
    }

    @Override
    protected ResourceBranchFilter getResourceBranchFilter() {
        return TentativeFilter.include;
    }
}
