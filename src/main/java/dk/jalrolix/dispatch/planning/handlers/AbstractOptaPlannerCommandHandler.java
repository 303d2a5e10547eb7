/*
 * Plans service visits for a planning command by running a constraint solver and turning each
 * solution it reports into a planning suggestion. planVisits either runs one solver over every
 * route or one solver per day route. In both cases the solver manager calls back with each
 * solution, the builder converts it into planned visits, and the inherited getPlanningSuggestion
 * and addProperties wrap those for the consumer. In per-route mode, shared maps merge the latest
 * result of every route into one suggestion. A timer stops each route's solver after the
 * operation's duration, and a combined future tracks all routes.
 */
package dk.jalrolix.dispatch.planning.handlers;

import ai.timefold.solver.core.api.score.HardSoftScore;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitTimeRelationUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.impl.PlanningJobCalendar;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolverCalendar;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolverManager;
import dk.jalrolix.dispatch.planning.optaplanner.ScoreExplanation;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.servicevisit.ServiceVisitValidator;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesUtil;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Every planning job this handler runs uses the same solver manager, which keys running solvers by
 * id, and the same problem builder.
 */
public class AbstractOptaPlannerCommandHandler extends CalendarPlanningCommandHandler {

    private final OptaSolverManager manager;
    protected final OptaSolverCalendar builder;



    /**
     * Most services go straight to the base handler; the rest build the solver manager and problem
     * builder, and the time-relation util is created here solely for the builder.
     */
    public AbstractOptaPlannerCommandHandler(
            ServiceAgreementService serviceAgreementService,
            Rota rota,
            RouteCalendar routeCalendar,
            RouteService routeService,
            DayRouteService dayRouteService,
            CommandService commandService,
            PlanningProfileService planningProfileService,
            TransportDayRouteUtil transportUtil,
            ServiceVisitValidator serviceVisitValidator,
            GeoDistanceService geoDistanceService,
            PropertyService propertyService,
            VisitProfileEmployeesUtil visitProfileUtil,
            ValidationService validationService,
            PlanningOperationService planningOperationService,
            PlanningUtil planningUtil
    ) {
        super(rota, routeCalendar, routeService, dayRouteService, serviceVisitValidator, planningProfileService,
                planningOperationService, commandService, transportUtil, propertyService, planningUtil,
                validationService);

        var timeRelationUtil = new ServiceVisitTimeRelationUtil(rota, serviceAgreementService);
        this.manager = new OptaSolverManager(propertyService);
        this.builder = new OptaSolverCalendar(propertyService, transportUtil,routeCalendar,
                routeService, visitProfileUtil, timeRelationUtil,validationService, planningUtil);
    }

    @Override
    public void shutdown() {
        // Stops every solver the manager still runs, including per-route solvers whose timers have
        // not fired yet.
        manager.terminateAll();
    }

    protected OptaSolution getProblem(PlanningJobCalendar planningJob) {
        return builder.setupProblem(planningJob);
    }

    protected PlanningSuggestion getPlanningSuggestion(
            PlanningJobCalendar planningJob,
            OptaSolution solution,
            Instant start,
            CommandState state) {

        // The explanation is taken from the same solution whose score is formatted below, so the
        // planned visits and the score label describe one result.
        var explainer = manager.getScoreExplaination(solution);
        var score = solution.getScore();
        var plannedVisits = builder.getSolution(planningJob, solution, explainer);
        // Scores are negative penalties scaled by 1000, so they are negated and integer-divided.
        // For example, hard -3000 and soft -125500 give "3 / 125".
        var s = String.format("%d / %d", -score.hardScore() / 1000L, -score.softScore() / 1000L);
        return addProperties(
                getPlanningSuggestion(planningJob, plannedVisits, start, s),
                planningJob.getCommand(),
                state
        );
    }

    @Override
    protected Future<Void> planVisits(Command command, PlanningProfile profile, Consumer<PlanningSuggestion> consumer) {
        var planningJob = getPlanningJob(command, profile);

        // A single-route command gets one independent solver per day route; any other command gets
        // one solver over the whole calendar.
        if (PlanningDayRouteCommand.isSingleRoute(command)) {
            return planSingleRoutes(planningJob, consumer);
        } else {
            return planAllRoutes(planningJob, consumer);
        }
    }

    private Future<Void> planAllRoutes(PlanningJobCalendar planningJob, Consumer<PlanningSuggestion> consumer) {
        var started = Instant.now();
        var problem = getProblem(planningJob);

        // The problem is initialised with the job's profile before it is handed to the solver, as
        // in the per-route path.
        builder.initProblem(problem, planningJob.getProfile());
        return manager.planVisits(
                planningJob.getId(),
                problem,
                (solution, commandState) -> consumer.accept(
                        getPlanningSuggestion(planningJob, solution, started, commandState)));
    }

    private Future<Void> planSingleRoutes(PlanningJobCalendar planningJob, Consumer<PlanningSuggestion> consumer) {
        var started = Instant.now();
        // These maps are shared by all per-route callbacks and hold only the latest result for
        // each day route. Every callback rebuilds the combined suggestion from them, so routes
        // that have not reported yet are simply absent.
        var plannedVisits = new ConcurrentHashMap<DayRouteHeaderId, List<ServiceVisit>>();
        var scores = new ConcurrentHashMap<DayRouteHeaderId, HardSoftScore>();
        var futures = new ConcurrentHashMap<DayRouteHeaderId, CompletableFuture<Void>>();
        var states = new ConcurrentHashMap<DayRouteHeaderId, CommandState>();

        // A single timer serves every route's stop task; it is cancelled when all routes finish or
        // when the combined future is cancelled.
        var timer = new Timer();

        // Only routes the job may plan on get a solver. Collectors.toMap throws
        // IllegalStateException if two headers share a DayRouteHeaderId. With no eligible routes
        // the map stays empty, allOf completes at once and the consumer is never called.
        futures.putAll(planningJob.getVisitsByRoute().entrySet().stream()
                .filter(e -> planningJob.planOnRoute(e.getKey().getDayRouteHeaderId()))
                .collect(Collectors.toMap(
                        e -> e.getKey().getDayRouteHeaderId(),
                        e -> {
                            var header = e.getKey();
                            var visits = e.getValue();
                            // The sub-job has the same command, operation and profile but only
                            // this route's visits. planVisit and the route-when provider are still
                            // delegated to the parent job.
                            var job = new PlanningJobCalendar(
                                    planningJob.getCommand(),
                                    planningJob.getOperation(),
                                    planningJob.getProfile(),
                                    Map.of(header, visits),
                                    planningJob::planVisit,
                                    planningJob.getRouteWhenProvider());

                            var problem = getProblem(job);

                            builder.initProblem(problem, job.getProfile());
                            // The id gives each route's solver its own key, of the form
                            // jobId.routeId.date, which manager.terminate uses to stop just that
                            // solver.
                            var id = job.getId() + "." + header.getRouteId() + "." + header.getDate();
                            return manager.planVisits(id, problem, (solution, commandState) -> {
                                var explainer = manager.getScoreExplaination(solution);
                                scores.put(header.getDayRouteHeaderId(), solution.getScore());
                                states.put(header.getDayRouteHeaderId(), commandState);
                                plannedVisits.put(
                                        header.getDayRouteHeaderId(),
                                        builder.getSolution(job, solution, explainer));

                                // The total adds the latest score of each reported route, starting
                                // from zero. For example, -2000/-50000 plus 0/-30000 gives
                                // -2000/-80000, shown as "2 / 80".
                                var score = scores.values().stream().reduce(HardSoftScore.of(0L, 0L),
                                        HardSoftScore::add);
                                var allPlannedVisits = plannedVisits.values().stream().flatMap(Collection::stream)
                                        .toList();
                                // The Failed fallback applies only to an empty map, which cannot
                                // happen here because this route's state was stored just above.
                                var totalCommandState = states.values().stream().reduce(CommandState::merge)
                                        .orElse(CommandState.Failed);

                                var s = String.format("%d / %d", -score.hardScore() / 1000L, -score.softScore() / 1000L);
                                var ps = addProperties(
                                        getPlanningSuggestion(planningJob, allPlannedVisits, started, s),
                                        planningJob.getCommand(),
                                        totalCommandState);
                                consumer.accept(ps);

                                // stop this route's solver once the operation's duration has elapsed;
                                // its final best solution then completes the route's future
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        manager.terminate(id);
                                    }
                                }, PlanningOperation.getDuration(job.getOperation()) * 1000L);
                            });
                        })
                )
        );

        // This future is the one handed back to the caller; cancelling it also stops the timer and
        // cancels every route's future. It reports true only if no route future returned false
        // from cancel.
        CompletableFuture<Void> future = new CompletableFuture<>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                timer.cancel();
                return !futures.values().stream()
                        .map(f -> f.cancel(mayInterruptIfRunning))
                        .toList().contains(false);
            }
        };

        // The combined future completes once every route's solver future is done. If any route
        // fails, it completes exceptionally with that error.
        CompletableFuture.allOf(futures.values().toArray(new CompletableFuture[0]))
                .whenComplete((v, e) -> {
                    timer.cancel();
                    if (e != null) {
                        future.completeExceptionally(e);
                    } else {
                        future.complete(v);
                    }
                });

        return future;
    }

}
