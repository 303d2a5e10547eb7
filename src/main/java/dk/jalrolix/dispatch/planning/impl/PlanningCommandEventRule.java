/*
 * Listens for command updates and runs requested planning commands on a background thread pool,
 * with one handler for each planning operation method. A requested planning command is marked
 * Pending, submitted to the pool and remembered under its editor's id, so that a later job or a
 * cancellation from that editor can interrupt it. The pool size comes from a feature parameter,
 * and a size of zero or less disables the rule.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.handlers.AbstractCommandHandler;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class PlanningCommandEventRule extends AbstractResourceEventRule {

	private final ResourceEventHandler<Command> customerHandler = (source, event) -> handle(event);

	/**
	 * Holds the latest submitted job for each editor id. Entries stay after a job finishes until
	 * they are replaced or removed by a cancellation.
	 */
	private final Map<String, Future<?>> jobs = new HashMap<>();
	private ExecutorService executorService;
	private final Map<PlanningOperationMethod, AbstractCommandHandler<?, ?>> handlers;
	private final FeatureConfigurationMonitor featureMonitor;
	private PropertySetValueMonitor<Integer> concurrentJobs;
	/**
	 * Counter appended to pool names so that each replacement pool gets a new name:
	 * planningJobPool1, then planningJobPool2.
	 */
	private int pool = 1;


	public PlanningCommandEventRule(CommandService commandService, PropertyService propertyService, Map<PlanningOperationMethod, AbstractCommandHandler<?, ?>> handlers, PlanningOperationService planningOperationService) {
		this.handlers = handlers;
		this.featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
		this.concurrentJobs = featureMonitor.getIntegerParameterMonitor("concurrentJobs", 1);
		// Shuts down the current pool first, interrupting running jobs, and then builds a new
		// fixed pool only for a positive thread count. Zero or less leaves no live pool, and
		// enabled() then reports false.
		this.concurrentJobs.setAndFireCallback(threads -> {
			if (executorService != null) {
				executorService.shutdownNow();
			}
			if (threads > 0) {
				executorService = TenantExecutors.newFixedThreadPool(commandService.getTenantId(), threads, "planningJobPool" + pool++);
			}
		});
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler<>(Command.class, customerHandler));
	}

	@Override
	public boolean enabled() {
		return concurrentJobs.get() > 0;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Stops every registered handler as well as the pool. The pool is null only if no positive
		// thread count was ever set.
		handlers.values().forEach(PlanningCommandHandler::shutdown);
		if (executorService != null) {
			executorService.shutdownNow();
		}
	}

	private void handle(VersionUpdateEvent<Command> e) {
		Command updated = e.getUpdated();
		String owner = e.getUpdated().getVersion().getEditorId();
		if ("planning".equals(updated.getType()) && updated.getState() == CommandState.Requested) {
			PlanningOperationMethod method = PlanningOperation.getOperationType(updated);
			if (method != null) {
				AbstractCommandHandler<?, ?> handler = handlers.get(method);
				if (handler != null) {
					// The Pending state is written into this same update event before the job is
					// submitted.
					e.addPropertyUpdate("state", CommandState.Pending.name());
					Future<?> future = executorService.submit(() -> {
						handler.handle(updated);
					});
					// a new job from the same editor cancels its previous, still running job
					Optional.ofNullable(jobs.put(owner, future)).filter(f -> !f.isDone()).ifPresent(f -> f.cancel(true));
				}
			}
		} else if (updated.getState() == CommandState.Cancelled && e.getPreviousVersion().getState() != CommandState.Cancelled) {
			// Only the transition into Cancelled cancels a job. The job is looked up by the editor
			// of the cancelling version, and its entry is removed whether or not it was still
			// running.
			Optional.ofNullable(jobs.remove(owner)).filter(f -> !f.isDone()).ifPresent(f -> f.cancel(true));
		}
	}

}
