package dk.au.perpos.core.webservice;

/**
 * Running count, mean, minimum and maximum of a series of values, safe to add to from several
 * threads.
 */
public class SimpleStatistics {

    private long count;
    private long sum;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    public synchronized void addEvent(long value) {
        count++;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    public synchronized long getCount() {
        return count;
    }

    @Override
    public synchronized String toString() {
        if (count == 0) {
            return "count=0";
        }
        return String.format("count=%d mean=%d min=%d max=%d", count, sum / count, min, max);
    }
}
