/*
 * Shows, for a service agreement, the profession of the default employee on each route its live
 * rota visits use. Each visit is followed from route id to route, then to default employee,
 * employee record and the first profession-category qualification; the resulting names are joined
 * with commas. The rota is also handed to the parent class so the attribute refreshes on changes.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.attributes.ServiceAgreementRotaRefreshAttribute;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ServiceAgreementTripProfession extends ServiceAgreementRotaRefreshAttribute {

    private final EmployeeService employeeService;
    private final RouteService routeService;
    private final Rota rota;
    /**
     * Built once in the constructor, so format needs no direct reference to the qualification
     * service.
     */
    private final Function<Employee, Optional<Qualification>> professionMap;

    public ServiceAgreementTripProfession(Rota rota, EmployeeService employeeService, RouteService routeService, ServiceAgreementService serviceAgreementService, QualificationService qualificationService) {
        super("tripProfession", rota, serviceAgreementService);
        this.employeeService = employeeService;
        this.routeService = routeService;
        this.rota = rota;
        this.professionMap = (e) -> TripUtil.getTripProfession(e, qualificationService);
    }

    @Override
    public Object getAttribute(ServiceAgreement c) {
        return rota.getResourcesBySource(ServiceAgreement.class, c.getId())
                .stream()
                .filter(v -> !v.isDeleted())
                .map(this::format)
                .collect(Collectors.joining(", "));
    }

    /**
     * Any missing link in the chain (no route id, an unknown route, no default employee, an
     * unknown employee or no profession) ends in an empty string, because Optional.map turns a
     * null result into an empty Optional.
     */
    private String format(RotaVisit rv) {
        return Optional.ofNullable(rv.getRoute())
                .map(routeService::getResource)
                .map(Route::getDefaultEmployee)
                .map(employeeService::getResource)
                .map(professionMap)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(AbstractNamedResource::getName)
                .orElse("");
    }
}
