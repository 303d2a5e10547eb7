/*
 * Loads a table of holiday dates and names from the property set named by HOLIDAY_PROPERTY_SET,
 * and answers holiday and weekend questions. The constructor fills a date-sorted map once, and
 * every instance lookup reads only that map. isViolation combines the holiday and weekend checks
 * to decide whether a date breaks a DeliveryDays rule.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holiday lookups based on the holiday property set, plus weekend helpers.
 */
public class HolidayUtil {

    public static final String HOLIDAY_PROPERTY_SET = "invoice_holidaysDK";

    protected final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Sorted by date, so fetchHolidays(from, to) can return a date range through submap views.
     */
    private TreeMap<LocalDate, String> holidaySet = new TreeMap<>();


    public HolidayUtil(PropertyService propertyService) {
        
        // Each property key is expected as year-month-day; the property value is kept as the
        // holiday's text.
        SimpleDateFormat holidayDate = new SimpleDateFormat("yyyy-MM-dd");

        PropertySet set = propertyService.getResource(HOLIDAY_PROPERTY_SET);
        
        for (Map.Entry<String, String> e : set.getProperties().entrySet()) {
            try {
                LocalDate d = TimeUtility.asLocalDate(holidayDate.parse(e.getKey()));
                
                holidaySet.put(d, e.getValue());
                
            } catch (ParseException ex) {
                log.log(Level.WARNING, "Could not parse holiday date=" + e.getKey() + ", value=" + e.getValue());
                ex.printStackTrace();
            }
        }
    }

    public Map<LocalDate,String> fetchHolidays() {
        // Returns the internal map itself, not a copy.
        return holidaySet;
    }
    
    public Map<LocalDate,String> fetchHolidays(LocalDate from, LocalDate to) {
        // tailMap(from) includes from, and headMap(to + 1 day) excludes only the day after to, so
        // both ends are included. For example, from and to on the same day return at most that one
        // holiday. The result is a view backed by holidaySet.
        return holidaySet.tailMap(from).headMap(to.plusDays(1));
    }
    
    public boolean isHoliday(LocalDate calendar) {
        // A null date counts as no holiday instead of reaching the map lookup.
        return calendar != null && holidaySet.containsKey(calendar);
    }
    
    public boolean isHoliday(Date date) {
        return isHoliday(TimeUtility.asLocalDate(date));
    }

    /**
     * Uses the project's own DayOfWeek enum, while the LocalDate overload below compares against
     * java.time.DayOfWeek.
     */
    public static boolean isWeekend(DayOfWeek day) {
        return day == DayOfWeek.Saturday || day == DayOfWeek.Sunday;
    }
    
    public static boolean isWeekend(LocalDate calendar) {
        return calendar.getDayOfWeek() == java.time.DayOfWeek.SATURDAY || 
               calendar.getDayOfWeek()==java.time.DayOfWeek.SUNDAY;
    }
    
    
    public static boolean isSunday(Date date) {
        // The calendar uses the JVM's default time zone, so the weekday is taken as seen in that
        // zone.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }
    
    public boolean isViolation(LocalDate date, DeliveryDays deliveryDays) {
        
        // Starts as false, so a DeliveryDays value with no matching case is never a violation.
        boolean isViolation = false;
        
        switch (deliveryDays) {
        case Weekdays:
            // regular weekdays except holidays accepted
            isViolation = isHoliday(date) || isWeekend(date);
            
            break;
        case Weekend:
            // holidays and the weekend are the only days accepted 
            isViolation = !isHoliday(date) && !isWeekend(date);
            
            break;
        case AllWeek:
            // all days accepted
            isViolation = false;
            
            break;
        default:
            break;
        }
        
        return isViolation;
    }
    
    
}
