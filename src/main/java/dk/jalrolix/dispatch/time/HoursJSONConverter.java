/*
 * Converts weekly Hours and multi-week HoursSchedule objects to and from JSON. Each day with hours
 * becomes a key holding its When intervals, each encoded by WhenEncoder and joined with ";". A
 * schedule is wrapped as an object with a "weeks" array of these day objects plus a date-only
 * "anchorDate". The decoding methods reverse this, rebuilding Hours day by day and then the
 * schedule.
 */
package dk.jalrolix.dispatch.time;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoursJSONConverter {
    
    public static JSONObject toJSONObject(Hours hours) {
        JSONObject result = new JSONObject();

        try {

            // Only days that have a key in the Hours map are written, including days whose
            // interval list is empty.
            DayOfWeek[] dayKeys = hours.getDays().toArray(new DayOfWeek[] {});
            
            for (DayOfWeek day : dayKeys) {
                result.put(day.toString(), timeEncoding(hours.getHours(day)));
            }
        } catch (JSONException ex) {
            // ignored
        }

        return result;
    }

    public static JSONObject weekHoursToJSON(HoursSchedule schedule) {
        try  {
            List<Hours> weeks = schedule.getWeeks();
            
            JSONArray array = new JSONArray();
            
            for (Hours hours : weeks) {
                JSONObject result = new JSONObject();

                DayOfWeek[] dayKeys = hours.getDays().toArray(new DayOfWeek[] {});

                for (DayOfWeek day : dayKeys) {
                    result.put(day.toString(), timeEncoding(hours.getHours(day)));
                }
                array.put(result);
            }
            
            JSONObject o = new JSONObject();
            o.put("weeks", array);
            o.put("anchorDate", DateFormatter.formatDateOnly(schedule.getAnchorDate()));
            return o;
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Reached only after a JSONException, so callers get null instead of a partial object.
        return null;
    }
    
    public static String timeEncoding(List<When> hours) {
        // The method reference evaluates new WhenEncoder().newEncoder() once, so a single encoder
        // handles every interval in the list.
        return hours.stream()
                .map(new WhenEncoder().newEncoder()::encode)
                .collect(Collectors.joining(";"));
    }
    
    public static List<When> timeDecoding(String encoding) {
        // Parts that decode to null are dropped, so the result may hold fewer intervals than the
        // number of ";"-separated parts.
        return Arrays.stream(encoding.split(";"))
                .map(new WhenEncoder().newEncoder()::decode)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
    
    public static Hours hoursFromJSONObject(JSONObject json) throws JSONException {
        Hours hours = new Hours();
        Iterator<String> it = json.keys();

        while (it.hasNext()) {
            String key = it.next();

            // DayOfWeek.valueOf needs each key to be an exact enum constant name and throws
            // IllegalArgumentException otherwise. setHours sorts the intervals, so their order in
            // the string is not kept.
            hours.setHours(DayOfWeek.valueOf(key), timeDecoding(json.getString(key)));
        }

        return hours;
    }
    
    public static HoursSchedule weekHoursFromJSONObject(String json) throws JSONException, ParseException {
        
        List<Hours> list = new LinkedList<>();
        
        JSONObject s = new JSONObject(json);
        
        JSONArray weeks = s.getJSONArray("weeks");
        
        LocalDate date = DateFormatter.parseDateOnly(s.getString("anchorDate"), HoursSchedule.getDateOfDayOne());
        
        // The order of the weeks array is kept, because a schedule picks a week by its position in
        // the list.
        for (int i = 0; i < weeks.length(); i++) {
            list.add(hoursFromJSONObject(weeks.getJSONObject(i)));
        }
        
        return new HoursSchedule(date, list);
    }
    
}
