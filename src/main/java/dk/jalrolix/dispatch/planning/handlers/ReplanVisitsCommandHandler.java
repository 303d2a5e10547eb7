/*
 * Handles a replan of visits on top of the shared OptaPlanner command handler, and supplies only
 * the construction of the solver problem. The planning job is turned into that problem by the
 * inherited builder, and everything else about handling the command comes from the superclass. The
 * job carries the operation and target filter that decide which visits the builder takes in.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.impl.PlanningJobCalendar;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesUtil;
import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.servicevisit.ServiceVisitValidator;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.util.Collection;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ReplanVisitsCommandHandler extends AbstractOptaPlannerCommandHandler
{
    /**
     * Forwards every collaborator to the superclass unchanged. The superclass takes the
     * service-agreement service before the rota, the reverse of this constructor's order, so a
     * changed parameter list has to match the super signature, not this one.
     */
    public ReplanVisitsCommandHandler(Rota rota, ServiceAgreementService serviceAgreementService,
            RouteCalendar routeCalendar, RouteService routeService,
            DayRouteService dayRouteService, CommandService commandService,
            PlanningProfileService planningProfileService, TransportDayRouteUtil transportUtil,
            ServiceVisitValidator serviceVisitValidator, GeoDistanceService geoDistanceService,
            PropertyService propertyService, VisitProfileEmployeesUtil visitProfileUtil,
            ValidationService validationService, PlanningOperationService planningOperationService,
            PlanningUtil planningUtil)
    {
        super(serviceAgreementService, rota, routeCalendar, routeService, dayRouteService,
                commandService,
                planningProfileService, transportUtil, serviceVisitValidator, geoDistanceService, propertyService,
                visitProfileUtil, validationService, planningOperationService, planningUtil);
    }

    /**
     * Returns the builder's problem as it is, with no replan-specific additions or filtering. Any
     * change to which visits end up in the problem therefore belongs in the job's planVisit rule,
     * not in this method.
     */
    @Override
    protected OptaSolution getProblem(PlanningJobCalendar planningJob)
    {
        // The job binds the base planVisit rule to its operation and target filter, so the builder
        // can ask it about each visit.
        OptaSolution problem = builder.setupProblem(planningJob);

        return problem;
    }
}
