/*
 * Runs Timefold local-search solves for visit-routing problems keyed by a problem id, and rebuilds
 * the solver whenever the duration, thread-count or reproducible parameter changes. The
 * constructor reads feature parameters and registers callbacks that call setupSolverManager, which
 * stops every tracked job before replacing the SolverManager. solve records the id in runningJobs
 * and wraps the consumers so they run for the caller's tenant. The id is dropped again when the
 * final best solution arrives or when terminate is called. planVisits adapts solve to a
 * CompletableFuture whose cancel stops the solve and which completes after the final solution is
 * handled.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.score.HardSoftScore;
import ai.timefold.solver.core.api.solver.SolutionManager;
import ai.timefold.solver.core.api.solver.SolverManager;
import ai.timefold.solver.core.config.heuristic.selector.move.composite.UnionMoveSelectorConfig;
import ai.timefold.solver.core.config.heuristic.selector.move.generic.list.ListChangeMoveSelectorConfig;
import ai.timefold.solver.core.config.heuristic.selector.move.generic.list.ListSwapMoveSelectorConfig;
import ai.timefold.solver.core.config.heuristic.selector.move.generic.list.kopt.KOptListMoveSelectorConfig;
import ai.timefold.solver.core.config.localsearch.LocalSearchPhaseConfig;
import ai.timefold.solver.core.config.localsearch.LocalSearchType;
import ai.timefold.solver.core.config.solver.EnvironmentMode;
import ai.timefold.solver.core.config.solver.SolverConfig;
import ai.timefold.solver.core.config.solver.SolverManagerConfig;

import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.planning.optaplanner.filters.ListChangeMoveFilter;
import dk.jalrolix.dispatch.planning.optaplanner.filters.ListSwapMoveFilter;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.VersionException;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OptaSolverManager {
    protected final Logger log = Logger.getLogger (getClass().getName());
    private final PropertyService propertyService;
    /**
     * Ids of solves started and not yet finished or terminated; a concurrent set because solve
     * callbacks and terminate may touch it from different threads.
     */
    private final Set<String> runningJobs = ConcurrentHashMap.newKeySet();
    private final PropertySetValueMonitor<Integer> durationMonitor;
    private final PropertySetValueMonitor<Integer> durationMaxMonitor;
    private final PropertySetValueMonitor<Integer> threadsMonitor;
    private final PropertySetValueMonitor<Boolean> reproducibleMonitor;
    private final PropertySetValueMonitor<Boolean> explainCost;
    private final FeatureConfigurationMonitor featureMonitor;
    /**
     * Replaced on every setup, so each call works with whichever instance is current at that
     * moment.
     */
    private SolverManager<OptaSolution> solverManager;
    /**
     * Created only when explainCost is true at setup time; otherwise it stays null, or keeps the
     * instance from an earlier setup.
     */
    private SolutionManager<OptaSolution, HardSoftScore> scoreManager;


    public OptaSolverManager(PropertyService propertyService) {
        this.propertyService = propertyService;
        featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
        // Both durations are later read as seconds, so the defaults are 120 and 240 seconds.
        durationMonitor = featureMonitor.getIntegerParameterMonitor("planningDuration",120);
        durationMaxMonitor = featureMonitor.getIntegerParameterMonitor("planningDurationMax",240);
        threadsMonitor = featureMonitor.getIntegerParameterMonitor("moveThreadCount",1);
        reproducibleMonitor = featureMonitor.getBooleanParameterMonitor("reproducible",false);
        explainCost = featureMonitor.getBooleanParameterMonitor("explainCost",true);
        // Each change rebuilds the whole solver, which stops any running jobs through
        // terminateAll.
        durationMonitor.setCallback((x) -> setupSolverManager());
        threadsMonitor.setCallback((x) -> setupSolverManager());
        reproducibleMonitor.setCallback((x) -> setupSolverManager());
        setupSolverManager();
    }

    private void setupSolverManager() {
        ListChangeMoveSelectorConfig listChangeMoveSelectorConfig = new ListChangeMoveSelectorConfig();
        listChangeMoveSelectorConfig.setFilterClass(ListChangeMoveFilter.class);
        ListSwapMoveSelectorConfig listSwapMoveSelectorConfig = new ListSwapMoveSelectorConfig();
        listSwapMoveSelectorConfig.setFilterClass(ListSwapMoveFilter.class);
        KOptListMoveSelectorConfig kOptListMoveSelectorConfig = new KOptListMoveSelectorConfig();
        UnionMoveSelectorConfig moveSelectorConfig = new UnionMoveSelectorConfig();
        // Moves are drawn from list change, list swap and k-opt selectors; only the first two are
        // restricted by filter classes.
        moveSelectorConfig.setMoveSelectorList(Arrays.asList(listChangeMoveSelectorConfig,  listSwapMoveSelectorConfig, kOptListMoveSelectorConfig));

        LocalSearchPhaseConfig localSearchConfig = new LocalSearchPhaseConfig()
                .withLocalSearchType(LocalSearchType.TABU_SEARCH)
                .withMoveSelectorConfig(moveSelectorConfig);

        SolverConfig solverConfig =  new SolverConfig()
                .withSolutionClass(OptaSolution.class)
                .withEntityClasses(OptaVisit.class, OptaRoute.class)
                .withConstraintProviderClass(OptaConstraintProvider.class)
                .withEnvironmentMode(reproducibleMonitor.get() ? EnvironmentMode.PHASE_ASSERT : EnvironmentMode.NON_REPRODUCIBLE )
                .withPhases(localSearchConfig)
                .withTerminationSpentLimit(Duration.ofSeconds(getPlanningDuration()));

        // Running jobs belong to the old SolverManager, so they are stopped before it is replaced;
        // on the first call solverManager is still null and nothing happens.
        terminateAll();
        SolverManagerConfig solverConfigManager = new SolverManagerConfig();
        final int parallelSolvers = propertyService.getEnvironmentPropertyUtils().getInt("dk.jalrolix.dispatch.planning.parallelsolvers",0);
        // A value of 0 or below leaves Timefold's default solver count in place; for example, 3 is
        // passed as the string "3".
        if (parallelSolvers>0) {
            solverConfigManager.setParallelSolverCount(Integer.toString(parallelSolvers));
        }
        solverManager = SolverManager.create(solverConfig,solverConfigManager);
        if (explainCost.get()) {
            scoreManager = SolutionManager.create(solverManager);
        }
    }

    public ScoreExplanation<OptaSolution, HardSoftScore> getScoreExplaination(OptaSolution solution) {
        // Returns a new, empty explanation when a score manager exists, and null when cost
        // explanation was never enabled.
        return scoreManager!=null ? new ScoreExplanation<>() : null;
    }

    public void terminateAll() {
        if (solverManager != null) {
            // The set is copied first because terminate removes ids from runningJobs during the
            // loop.
            new LinkedList<>(runningJobs)
            .forEach(this::terminate);
        }
    }

    public void terminate(String problemId) {
        // Timefold is asked to stop the job, and the id is removed at once instead of waiting for
        // the final-solution callback; the log line lists the jobs still running.
        solverManager.terminateEarly(problemId);
        runningJobs.remove(problemId);
        log.log(Level.INFO, "OPTA Terminate: " + String.join(", ", runningJobs));
    }


    public int getPlanningDuration() {
        // The configured duration is capped by the maximum; for example, planningDuration 300 and
        // planningDurationMax 240 give 240 seconds.
        return Math.min(durationMonitor.get(),durationMaxMonitor.get());
    }

    public void solve(final String problemId, final OptaSolution problem, final Consumer<OptaSolution> solutionConsumer,
                      final Consumer<OptaSolution> terminationConsumer,
                      final BiConsumer<? super Object, ? super Throwable> exceptionHandler) {
        // Store the current tenant so the consumers run for the right tenant
        final String tenant = propertyService.getTenantId();
        // The id is added before the run starts, so terminate or terminateAll issued during the
        // solve can find it.
        runningJobs.add(problemId);
        log.log(Level.INFO, "OPTA Solve: " + String.join(", ", runningJobs));
        // The tenant-bound consumer is built once and reused for both the first-initialized and
        // the best-solution events.
        final Consumer<OptaSolution> consumer = TenantExecutors.consumeTenantSpecific(tenant, solutionConsumer);
        solverManager.solveBuilder()
                .withProblemId(problemId)
                .withProblem(problem)
                .withFirstInitializedSolutionEventConsumer(solution -> consumer.accept(solution.solution()))
                .withBestSolutionEventConsumer(soultion -> consumer.accept(soultion.solution()))
                .withFinalBestSolutionEventConsumer(TenantExecutors.consumeTenantSpecific(tenant, solution -> {
                    runningJobs.remove(problemId);
                    log.log(Level.INFO, "OPTA Done: " + String.join(", ", runningJobs));
                    terminationConsumer.accept(solution.solution());
                }))
                .withExceptionHandler(TenantExecutors.consumeTenantSpecific(tenant, exceptionHandler))
                .run();
    }

    public CompletableFuture<Void> planVisits(final String id, final OptaSolution problem,
                                              final BiConsumer<OptaSolution,CommandState> consumer
    ) {
        // cancel is overridden so that cancelling the future also stops the solver job with the
        // same id.
        CompletableFuture<Void> future = new CompletableFuture<>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                terminate(id);
                return super.cancel(mayInterruptIfRunning);
            }
        };
        log.log(Level.INFO, "Problem initialised. id= " + id);
        // Intermediate solutions are reported as Initiated and the final solution as Completed.
        solve(id, problem,
                (solution) ->
                        consumer.accept(solution, CommandState.Initiated),
                (finalSolution) -> {
                    // Retry once if the first call fails with a version conflict
                    try {
                        // A VersionException from this first attempt leads to exactly one more
                        // call; if that call throws again, the exception escapes and the future is
                        // not completed here.
                        consumer.accept(finalSolution, CommandState.Completed);
                    } catch (VersionException ex) {
                        consumer.accept(finalSolution, CommandState.Completed);
                    }
                    future.complete(null);
                },
                (id_, e) -> {
                    // The id passed to the handler is ignored; any solver failure completes the
                    // returned future exceptionally.
                    future.completeExceptionally(e);
                });
        return future;
    }
}
