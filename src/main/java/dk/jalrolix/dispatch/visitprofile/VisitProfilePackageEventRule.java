/*
 * Keeps package visit profiles in step with service-visit and rota-visit events. It reuses the
 * generic event rule, wired with the package util, encoder and command util. It adds two things: a
 * change in visit duration counts as a profile update, and every affected agreement is mapped to a
 * single profile id. A child agreement is replaced by its parent, and a package member is replaced
 * by its package owner.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Objects;
import java.util.function.Supplier;

public class VisitProfilePackageEventRule extends VisitProfileEventRule {

    /**
     * Kept so getProfileId can load the parent of a child agreement.
     */
    private final ServiceAgreementService serviceAgreementService;

    public VisitProfilePackageEventRule(PropertyService propertyService,
                                        RouteService routeService,
                                        CustomerService customerService,
                                        DayRouteService dayRouteService,
                                        ServiceVisitService routeCalendar,
                                        Rota rota,
                                        ServiceAgreementService serviceAgreementService,
                                        ActivityLogService activityLogService,
                                        Supplier<PersonalCalendar> personalCalendar) {
        super(propertyService,
            routeService,
            customerService,
            dayRouteService,
            routeCalendar,
            rota,
            serviceAgreementService,
            activityLogService,
            new VisitProfilePackageUtil(
                serviceAgreementService,
                routeCalendar,
                dayRouteService,
                rota,
                routeService,
                propertyService,
                personalCalendar
            ),
            new VisitProfilePackageEncoder(propertyService),
            new VisitProfilePackageCommandUtil()
        );
        this.serviceAgreementService = serviceAgreementService;
    }

    @Override
    protected boolean updateProfile(ServiceVisit prev, ServiceVisit v) {
        // Duration changes matter here, so a visit whose time is otherwise unchanged but whose
        // length changes still triggers an update; Objects.equals also treats two null durations
        // as equal.
        return super.updateProfile(prev, v) || !Objects.equals(prev.when().getDuration(), v.when().getDuration());
    }

    @Override
    protected boolean updateProfile(RotaVisit prev, RotaVisit rv) {
        return super.updateProfile(prev, rv) || !Objects.equals(prev.when().getDuration(), rv.when().getDuration());
    }

    /**
     * Maps visits, rota visits and agreements to one profile id; any other resource type yields
     * null, meaning no profile.
     */
    @Override
    protected String getProfileId(AbstractResource resource) {
        ServiceAgreement sa;
        if (resource instanceof ServiceVisit) {
            sa = ((ServiceVisit) resource).getServiceAgreement();
        } else if (resource instanceof RotaVisit) {
            sa = ((RotaVisit) resource).getServiceAgreement();
        } else if (resource instanceof ServiceAgreement) {
            sa = (ServiceAgreement) resource;
        } else {
            return null;
        }
        // A visit with no agreement has no profile.
        if (sa == null) return null;
        // Child agreements are resolved to their parent first, so package membership is judged on
        // the parent and not on the child itself.
        if (ServiceAgreementFamilyUtil.isChild(sa)) {
            sa = serviceAgreementService.getResource(ServiceAgreementFamilyUtil.getParentId(sa));
        }
        // Each member of a package maps to the owner's id, so all of a package's visits feed one
        // profile; an agreement outside any package keeps its own id.
        if (ServicePackageMemberUtil.isServicePackageMember(sa)) {
            return ServicePackageMemberUtil.getOwner(sa);
        } else {
            return sa.getId();
        }
    }

    @Override
    protected Class<? extends AbstractResource> getSourceType() {
        return ServiceAgreement.class;
    }

}
