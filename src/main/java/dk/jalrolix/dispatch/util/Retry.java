package dk.jalrolix.dispatch.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute a method with the ability to retry. An exception causes a wait followed by a retry;
 * null is returned when the attempt limit is reached.
 */
public final class Retry <T> {

	private final static Logger log = LoggerFactory.getLogger(Retry.class);

	/**
	 * A new Retry is created per call, so this flag never carries over between executions.
	 */
	private boolean success = false;

	private Retry() {
	}

	public interface VoidRetryOperation {
		void execute();
	}

	public interface RetryOperation <T> {
		T execute();
	}

	private boolean success() {
		return success;
	}

	/**
	 * success is set only on a normal return; a throwing operation leaves it false.
	 */
	private T execute(RetryOperation<T> operation) {
		T result = operation.execute();
		// exception above will prevent execution reaching here
		success = true;
		return result;
	}

	/**
	 * Execute with attempt limit
	 *
	 * @param operation operation to execute
	 * @param waitStrategy wait between attempts
	 * @param maxAttempts maximum number of attempts, -1 for no limit
	 */
	public static <T> T executeWithLimit(VoidRetryOperation operation, WaitStrategy waitStrategy, int maxAttempts) {
		// The void form always returns null.
		return executeWithLimit(() -> {
			operation.execute();
			return null;
		}, waitStrategy, maxAttempts);
	}

	/**
	 * Execute with attempt limit
	 *
	 * @param operation operation to execute
	 * @param waitStrategy wait between attempts
	 * @param maxAttempts maximum number of attempts, -1 for no limit
	 */
	public static <T> T executeWithLimit(RetryOperation<T> operation, WaitStrategy waitStrategy, int maxAttempts) {
		return executeWithLimit(operation, waitStrategy, maxAttempts, operation);
	}

	/**
	 * Execute with attempt limit
	 *
	 * @param operation operation for the first attempt
	 * @param waitStrategy wait between attempts
	 * @param maxAttempts maximum number of attempts, -1 for no limit
	 * @param retryOperation operation for subsequent attempts
	 */
	public static <T> T executeWithLimit(RetryOperation<T> operation, WaitStrategy waitStrategy, int maxAttempts,
									 RetryOperation <T> retryOperation) {

		Retry<T> r = new Retry<>();

		int attempts = 0;
		// -1 means unlimited. 0 or any other negative value makes no attempt and returns null. A
		// null result cannot be told apart from running out of attempts.
		while (!r.success() && (maxAttempts == -1 || attempts < maxAttempts)) {
			try {
				// The first attempt runs operation; every later attempt runs retryOperation.
				if (attempts == 0) {
					return r.execute(operation);
				} else {
					return r.execute(retryOperation);
				}
			} catch (Exception e) {
				attempts = sleep(waitStrategy, attempts);
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
			}
		}
		return null;
	}

	public static <T> T executeForever(VoidRetryOperation operation, WaitStrategy waitStrategy) {
		return executeForever(() -> {
			operation.execute();
			return null;
		}, waitStrategy);
	}

	/**
	 * Execute forever, limit is set to -1 (infinite number of retries)
	 *
	 * @param operation operation to execute
	 * @param waitStrategy wait between attempts
	 */
	public static <T> T executeForever(RetryOperation<T> operation, WaitStrategy waitStrategy) {
		return executeWithLimit(operation, waitStrategy, -1);
	}

	/**
	 * @param wait wait strategy
	 * @param retry number of retries so far
	 * @return number of retries
	 */
	private static int sleep(WaitStrategy wait, int retry) {
		try {
			// The pre-increment count is passed, so the first wait uses index 0. An interrupt
			// restores the flag, so the caller stops retrying.
			Thread.sleep(wait.getNextTime(retry++));
		} catch (InterruptedException ie) {
			log.warn("Sleep interrupted", ie);
			Thread.currentThread().interrupt();
		}

		return retry;
	}

	public final static WaitStrategy DEFAULT_WAIT = new ExponentialWait(TimeUnit.SECONDS.toMillis(1));

}
