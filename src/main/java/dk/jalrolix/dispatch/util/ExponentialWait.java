/*
 * Backoff strategy whose delay doubles per retry from a base multiplier, capped at a maximum.
 */
package dk.jalrolix.dispatch.util;

import com.google.common.base.Preconditions;

import java.util.logging.Logger;

public class ExponentialWait implements WaitStrategy {

	protected final Logger log = Logger.getLogger(getClass().getName());

	private final long multiplier;
	private final long maximumWait;

	public ExponentialWait() {
		this(1, Long.MAX_VALUE);
	}

	public ExponentialWait(long maximumWait) {
		this(1, maximumWait);
	}

	public ExponentialWait(long multiplier, long maximumWait) {
		Preconditions.checkArgument(multiplier > 0L, "multiplier must be > 0 but is " + multiplier);
		Preconditions.checkArgument(maximumWait >= 0L, "maximumWait must be >= 0 but is " + maximumWait);
		// Since multiplier is at least 1, maximumWait must be at least 2, so new
		// ExponentialWait(1) throws.
		Preconditions.checkArgument(multiplier < maximumWait, "multiplier must be < maximumWait but is " + multiplier);
		this.multiplier = multiplier;
		this.maximumWait = maximumWait;
		log.info("Initializing exponential backoff wait strategy with multiplier=" + multiplier + " and maximumWaitTime=" + maximumWait);
	}

	@Override public long getNextTime(int retry) {
		// multiplier * (1, 2, 4, 8, 16, 32, ...)
		double exp = Math.pow(2, retry);
		// E.g. multiplier 100 and retry 3 give 800; very large retries overflow to Infinity, which
		// Math.round turns into Long.MAX_VALUE before the cap applies.
		long result = Math.round(multiplier * exp);
		if (result > maximumWait) {
			result = maximumWait;
		}
		return result >= 0L ? result : 0L;
	}

}
