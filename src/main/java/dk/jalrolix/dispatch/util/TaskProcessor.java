/*
 * Runs retryable tasks built with a TaskBuilder: each task checks a precondition, runs its primary
 * action and then its success action. A task that fails, or that has an initial delay, is wrapped
 * in a DelayedCallback and put on a DelayQueue. One worker loop on a tenant-registered
 * single-thread executor takes each task when its delay expires and runs it again. The wait before
 * each retry comes from the WaitStrategy and the task's attempt count, and shutting down the
 * executor stops the loop and drops queued tasks.
 */
package dk.jalrolix.dispatch.util;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskProcessor {

    @FunctionalInterface
    public interface Callback {
        void call();
    }

    protected final Logger log = Logger.getLogger(this.getClass().getName());

    private final WaitStrategy waitStrategy;

    private final ExecutorService executor;

    private final DelayQueue<DelayedCallback<TaskBuilder>> reprocessingQueue = new DelayQueue<>();

    private final String threadName;

    /**
     * Queue element holding an absolute expiry time fixed at construction, so its remaining delay
     * shrinks as the clock advances.
     */
    public class DelayedCallback <T> implements Delayed {
        private final Long expireTimeMillis;
        private final T payload;

        public DelayedCallback(T resource, long delayMillis) {
            this.payload = resource;
            this.expireTimeMillis = System.currentTimeMillis() + delayMillis;
            log.info("Rescheduling failed task for execution in delay=" + delayMillis + " milliseconds");
        }

        public T getAction() {
            return payload;
        }

        @Override
        public int compareTo(Delayed o) {
            long diffMillis = getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS);
            // The difference is clamped to -1, 0 or 1 before the cast, so a gap larger than an int
            // cannot wrap to the wrong sign; remaining delays of 3000 and 1000 ms give 2000, which
            // becomes 1.
            diffMillis = Math.min(diffMillis, 1); // at most +1
            diffMillis = Math.max(diffMillis, -1); // at least -1
            return (int) diffMillis;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            long delayMillis = expireTimeMillis - System.currentTimeMillis();
            return unit.convert(delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Mutable description of one task; the same instance is re-queued on every retry, so its
     * attempt count and callbacks carry over between runs.
     */
    public class TaskBuilder {
        private Callback action;
        private Callback success;
        private Callback finallyAction;
        private int attempt = 0;
        private final TaskProcessor eventReprocessor;
        private String warning = "";
        private final WaitStrategy waitStrategy;
        private long initialDelay;
        private BooleanSupplier precondition;
        private String preconditionReason;
        private boolean runSuccessWhenPreconditionNoLongerSatisfied = false;

        public TaskBuilder(TaskProcessor eventReprocessor, WaitStrategy waitStrategy) {
            this.eventReprocessor = eventReprocessor;
            this.waitStrategy = waitStrategy;
        }

        public TaskBuilder withPrecondition(BooleanSupplier precondition) {
            this.precondition = precondition;
            return this;
        }

        public TaskBuilder withPrimaryAction(Callback action) {
            this.action = action;
            return this;
        }

        public TaskBuilder withSucessAction(Callback success) {
            this.success = success;
            return this;
        }

        public TaskBuilder withFinallyAction(Callback finallyAction) {
            this.finallyAction = finallyAction;
            return this;
        }

        public TaskBuilder runSuccessActionWhenPreconditionNoLongerSatisfied() {
            this.runSuccessWhenPreconditionNoLongerSatisfied = true;
            return this;
        }

        public TaskBuilder withWarningMessage(String warning) {
            this.warning = warning;
            return this;
        }

        public TaskBuilder withPreconditionReason(String reason) {
            this.preconditionReason = reason;
            return this;
        }

        /**
         * Runs on the caller's thread for the first try and on the worker thread for retries. A
         * positive initial delay queues the task without running it; getDelay then zeroes that
         * delay, so the next run goes straight to the precondition check.
         */
        public void execute() {
            if (eventReprocessor.isShutdown()) {
                log.log(Level.WARNING,"Task not processed, task processor shutdown");
            } else if (initialDelay > 0) {
                log.info("Scheduling delayed task in delay=" + initialDelay + " milliseconds");
                eventReprocessor.reschedule(this);
            } else {
                // Counted before the precondition check, so the first failure's retry wait uses
                // attempt 1.
                attempt++;
                try {
                    // The action runs only when a precondition is set and returns true; with no
                    // precondition the else branch is taken.
                    if (precondition != null && precondition.getAsBoolean()) {
                        try {
                            action.call();
                            success.call();
                            return;
                        } catch (Exception e) {
                            log.log(Level.WARNING, warning + " Task failed with error=" + e.getMessage(), e);
                            eventReprocessor.reschedule(this);
                        } finally {
                            finallyAction.call();
                        }
                    } else {
                        log.warning("Precondition for task not satisfied " + preconditionReason);
                        // With this flag an unmet precondition counts as done and only the success
                        // action runs; without it the task is dropped, not retried.
                        if (runSuccessWhenPreconditionNoLongerSatisfied) {
                            success.call();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from the precondition, the finally action or the else-branch
                    // success call end here and are not retried.
                    log.log(Level.WARNING, warning + " Task failed in precondition check with error=" + e.getMessage(), e);
                }
            }
        }

        public long getDelay() {
            // On the initial-delay path the attempt is still 0, so a 500 ms initial delay gives
            // getNextTime(0) plus 500 ms; later retries add nothing.
            long delay = waitStrategy.getNextTime(attempt) + initialDelay;
            // reset
            initialDelay = 0;
            return delay;
        }

        public TaskBuilder withInitialDelay(long initialDelay) {
            this.initialDelay = initialDelay;
            return this;
        }
    }

    public TaskProcessor(WaitStrategy waitStrategy, String tenantId, String threadName) {
        this.waitStrategy = waitStrategy;
        this.threadName = threadName;
        // Construction fails with a RuntimeException if the tenant is not approved in
        // TenantExecutors.
        executor = TenantExecutors.newSingleThreadExecutor(tenantId, threadName);
        startReprocessingWorker();
    }

    public void reschedule(TaskBuilder task) {
        reprocessingQueue.put(new DelayedCallback<>(task, task.getDelay()));
    }

    private void startReprocessingWorker() {
        // The loop occupies the executor's only thread; shutdownNow interrupts the blocking
        // take(), and the loop exits at its next isShutdown check.
        executor.execute(() -> {
            while(!executor.isShutdown()) {
                DelayedCallback<TaskBuilder> next;
                try {
                    next = reprocessingQueue.take();
                    log.warning("Reprocessing task from source=" + threadName+ " remaining task queue size=" + reprocessingQueue.size());

                    TaskBuilder task = next.getAction();
                    task.execute();
                } catch (InterruptedException e) {
                    if (!executor.isShutdown())
                        log.log(Level.WARNING, "Resource processor thread unexpectedly aborted error=" + e.getMessage(), e);
                }
            }
        });
    }

    public TaskBuilder buildTask() {
        return new TaskBuilder(this, waitStrategy);
    }

    public boolean isShutdown() {
        return this.executor.isShutdown();
    }

    public void shutdown() {
        // Tasks still waiting in the queue are discarded, not run.
        executor.shutdownNow();
        if (!reprocessingQueue.isEmpty()) {
            log.log(Level.WARNING, "Resource processor thread from source=" + threadName + " aborted with unprocessed tasks=" + reprocessingQueue.size());
            reprocessingQueue.clear();
        }
        try {
            if (executor.awaitTermination(10, TimeUnit.SECONDS)) {
                log.info("All executor jobs stopped");
            } else {
                log.warning("Timeout waiting for executor jobs to stop");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
