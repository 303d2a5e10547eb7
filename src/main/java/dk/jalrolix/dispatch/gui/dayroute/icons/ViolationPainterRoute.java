/*
 * Collects violations whose source is a DayRouteHeader with the route's id, with no date range,
 * after ResourceUtil.pruneDeleted.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ViolationPainterRoute extends ViolationPainterAbstract<Route>
{
    public ViolationPainterRoute(ServiceManager sm)
    {
        super(sm);
    }

    @Override
    public Map<String, List<Violation>> getViolations(Route r)
    {
        List<Violation> violations = ResourceUtil.pruneDeleted(serviceManager.getValidationService().getResourcesBySource(DayRouteHeader.class, r.getId()));

        // The single empty key means the tooltip and popup show no title.
        Map<String, List<Violation>> map = new TreeMap<>();
        map.put("", violations);
        return map;
    }

}
