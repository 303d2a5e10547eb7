/*
 * Collects durations from several threads into count, sum, minimum and maximum under one lock, and
 * formats them in milliseconds when asked.
 */
package dk.au.perpos.core.webservice;

import java.util.concurrent.TimeUnit;

/**
 * Running count, mean, minimum and maximum of event durations given in nanoseconds.
 */
public class SimpleStatistics {
    private long count = 0;
    private long total = 0;
    /**
     * Start at the opposite extremes so the first event sets both the minimum and the maximum.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    public synchronized void addEvent(long duration) {
        count++;
        total += duration;
        min = Math.min(min, duration);
        max = Math.max(max, duration);
    }

    public synchronized long getCount() {
        return count;
    }

    @Override
    public synchronized String toString() {
        if (count == 0) {
            return "count=0";
        }
        // The mean is truncated in nanoseconds before conversion: a total of 3,500,000 over 2
        // events gives 1,750,000 ns, shown as 1ms.
        return String.format("count=%d, mean=%dms, min=%dms, max=%dms", count,
                TimeUnit.NANOSECONDS.toMillis(total / count), TimeUnit.NANOSECONDS.toMillis(min),
                TimeUnit.NANOSECONDS.toMillis(max));
    }
}
