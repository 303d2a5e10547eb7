/*
 * Reads and writes an inclusive integer range as text of the form "from-to" and tests whether a
 * count lies within it.
 */
package dk.jalrolix.dispatch.time;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents an inclusive interval of durations [from ; to],
 * encoded as "from-to".
 */
public record DurationInterval(int from, int to) {
    protected final static Logger log = Logger.getLogger(DurationInterval.class.getName());

    public static DurationInterval decode(String s) {
        try {
            String[] parts = s.split("-");
            int from = Integer.parseInt(parts[0]);
            int to = Integer.parseInt(parts[1]);

            return new DurationInterval(from, to);
        } catch (Exception e) {
            log.log(Level.WARNING, "Failed to decode DurationInterval from string: " + s + ", message=" + e.getMessage());
            return null;
        }
    }

    public String encode() {
        return from + "-" + to;
    }

    /**
     * Both ends count, so (2,5) contains 2 and 5; when from exceeds to, no value matches.
     */
    public boolean contains(int count) {
        return from <= count && count <= to;
    }
    
}
