/*
 * Lists, for a service agreement, the names of the routes its live rota visits are placed on,
 * joined with commas. Refreshing on agreement or rota changes comes from the parent class, which
 * receives the same rota.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.attributes.ServiceAgreementRotaRefreshAttribute;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;

import java.util.stream.Collectors;

public class ServiceAgreementTripAssignment extends ServiceAgreementRotaRefreshAttribute {
    private RouteService routeService;
    private Rota rota;

    public ServiceAgreementTripAssignment(Rota rota, RouteService routeService, ServiceAgreementService serviceAgreementService) {
        super("tripAssignment", rota, serviceAgreementService);
        this.routeService = routeService;
        this.rota = rota;
    }

    @Override
    public Object getAttribute(ServiceAgreement c) {
        // Two visits on routes A and B give "A, B"; an agreement with no live visits gives an
        // empty string.
        return rota.getResourcesBySource(ServiceAgreement.class, c.getId())
                .stream()
                .filter(v -> !v.isDeleted())
            .map(this::format)
            .collect(Collectors.joining(", "));
    }

    /**
     * A visit whose route id does not resolve yields an empty entry, so the joined text can
     * contain gaps such as "A, ".
     */
    private String format(RotaVisit rv) {
        Route route = routeService.getResource(rv.getRoute());
        if (route != null) return route.getName();
        return "";
    }
}
