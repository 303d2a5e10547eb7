/*
 * Wraps rota visits as repeated visits and, for one date, collects the concrete child visits of a
 * given parent from a list of repeated children.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.RouteService;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

public class RepeatedVisitUtil {
    public RepeatedServiceVisit getRepeatedServiceVisit(RotaVisit rv) {
        return RepeatedServiceVisit.createRepeatedVisit(rv);
    }

    /**
     * Generates each child's visit for the date and drops deleted ones. When a service is given,
     * it swaps in whatever serviceVisitService returns for the same id and drops deleted ones
     * again, because that result can differ from the generated visit. Only visits whose parent is
     * parentId composed with the date are kept, so children of other occurrences are excluded.
     */
    public static List<ServiceVisit> getServiceVisits(String parentId, List<RepeatedServiceVisit> repeatedChildren, LocalDate date, ResourceProviderGetResource<ServiceAgreement> sas, ResourceProviderGetResource<ServiceVisit> serviceVisitService, RouteService routeService, RotaVisitFamilyUtil rotaFamilyUtil) {
        return repeatedChildren.stream().filter(ResourceFamilyUtil::isChild)
                .map(child -> child.getServiceVisit(date, sas, routeService, serviceVisitService, rotaFamilyUtil))
                .filter(v -> !v.isDeleted())
                .map(v -> serviceVisitService != null ? serviceVisitService.getResource(v.getId()): v)
                .filter(v -> !v.isDeleted())
                .filter(v -> ServiceVisitFamilyUtil.isChildOf(v, ServiceVisit.getComposedId(parentId, date)))
                .collect(Collectors.toList());
    }

    public static List<RepeatedServiceVisit> getRepeatedVisits(List<RotaVisit> rotaChildren) {
        return rotaChildren.stream().map(RepeatedServiceVisit::createRepeatedVisit)
                .collect(Collectors.toList());
    }
}
