/*
 * Holds an integer pair written as the text "from-to". The decode method turns that text back into
 * a pair and yields null instead of throwing on bad input.
 */
package dk.jalrolix.dispatch.time;

import java.util.logging.Level;
import java.util.logging.Logger;

public record DurationInterval(int from, int to) {
	protected final static Logger log = Logger.getLogger(DurationInterval.class.getName());
	public static DurationInterval decode(String s) {
		try {
			// For example, "15-30" gives from=15 and to=30, and "1-2-3" gives (1,2). Text with no
			// "-" or a null string fails, logs a warning and returns null.
			String[] parts = s.split("-");
			int from = Integer.parseInt(parts[0]);
			int to = Integer.parseInt(parts[1]);
			return new DurationInterval(from, to);
		} catch (Exception e) {
			log.log(Level.WARNING, "Failed to decode DurationInterval from string: "+s+", message="+e.getMessage());
			return null;
		}
	}
	public String encode() {
		return from+"-"+to;
	}
}
