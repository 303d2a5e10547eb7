package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class VisitByEmployeeTableModel extends VisitBySourceTableModel<Employee> {
    /**
     * Maps each date to the routes of all selected employees. It is rebuilt on every fetch.
     */
    private Map<LocalDate, Set<String>> currentEmployeeRoutes;

    public VisitByEmployeeTableModel(ServiceManager serviceManager) {
        this(serviceManager, null);
    }

    public VisitByEmployeeTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, reportId);
    }

    @Override
    protected Class<Employee> getSourceType() {
        return Employee.class;
    }

    @Override
    protected ResourceBranchFilter getResourceBranchFilter() {
        return TentativeFilter.include;
    }

    @Override
    protected boolean acceptResourceBySource(ServiceVisit r) {
        // Accepts only visits on a selected employee's route for that date. With no route that day, only
        // visits whose route id is null match.
        Set<String> routes = currentEmployeeRoutes.get(r.getDate());
        return routes == null ? r.getRouteId() == null : routes.contains(r.getRouteId());
    }

    @Override
    protected List<ServiceVisit> fetchResources() {
        // Must be filled before super.fetchResources, because acceptResourceBySource reads it.
        currentEmployeeRoutes = sourceIds.stream()
                .map(sourceId -> serviceManager.getDayRouteService()
                    .getResourcesBySource(Employee.class, sourceId, fromDate, toDate))
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ResourceByDate::getDate,
                    Collectors.mapping(DayRouteHeader::getRouteId, Collectors.toSet())));
        return super.fetchResources();
    }
}
