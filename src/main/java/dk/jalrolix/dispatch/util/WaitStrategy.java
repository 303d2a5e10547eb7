package dk.jalrolix.dispatch.util;

/**
 * Strategy for time to wait between attempts in an operation.
 */
public interface WaitStrategy {
	/**
	 *
	 * @param iteration the current number of iterations.
	 * @return number of milliseconds to wait for the next iteration (the
	 *         strategy decides how long to wait).
	 */
	long getNextTime(int iteration);
}
