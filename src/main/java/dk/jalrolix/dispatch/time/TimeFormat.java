/*
 * Formats a time value as text: it rounds the value, then uses the static formatter if one is set
 * and timeStr otherwise.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.util.function.Function;

public class TimeFormat {
  
  @MultiTenantSafe
  private static Function<Integer, String> formatter;
  
  private TimeFormat() {
  }
  
  public static void setFormatter(Function<Integer, String> formatter) {
    TimeFormat.formatter = formatter;
  }
  
  public static String print(Double time) {
    if (time == null) return "0";
    int t = (int)Math.round(time);
    return formatter != null ? formatter.apply(t) : timeStr(t);
  }
  
  public static String timeStr(int t) {
    // Splits the value on 60 and zero-pads the remainder, so 125 gives "2:05" and 89.6, rounded to
    // 90, gives "1:30".
    return String.format("%d:%02d", t/60, t%60);
  }
}
