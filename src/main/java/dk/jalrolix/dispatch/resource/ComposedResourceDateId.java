/*
 * Builds and parses composed ids of the form "resourceId@dd-MM-yy", joining a resource id and a
 * two-digit-year date. Static helpers format a LocalDate into the date part and use a regex to
 * split a composed id back into the resource id and a Date. An instance holds just that resource
 * id and Date pair.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposedResourceDateId {

    /**
     * Per-thread formatter, since SimpleDateFormat keeps mutable state.
     */
    private final static ThreadLocalSimpleDateFormat formatDate = new ThreadLocalSimpleDateFormat("dd-MM-yy");
    /**
     * Matches the whole string: one or more non-'@' characters, '@', then two digits, a dash, two
     * digits, a dash and two digits.
     */
    private final static Pattern composedIdPattern = Pattern.compile("([^@]+)@(\\d\\d-\\d\\d-\\d\\d)");

    /**
     * Plain concatenation with no checks, so a resource id containing '@' makes a composed id that
     * the parsing methods reject with null.
     */
    public static final String getComposedId(String resourceId, String dateString) {
        return resourceId + "@" + dateString;
    }

    public static String getComposedIdDateString(LocalDate date) {
    	return formatDate.format(date);
    }
    
    public static final String getComposedId(String resourceId, LocalDate date) {
        return getComposedId(resourceId, getComposedIdDateString(date));
    }
    
    /**
     * Returns null when the id does not match or its date part fails to parse; the stack trace is
     * printed in the parse case.
     */
    public static final Date getComposedIdDate(String composedId) {
        String dateStr = ComposedResourceDateId.getComposedIdDateString(composedId);
        if (dateStr != null) {
            try {
                return formatDate.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Null is returned for the same two cases as getComposedIdDate; otherwise the result pairs
     * group 1 with the parsed Date.
     */
    public static final ComposedResourceDateId getComposedResourceDateId(String composedId) {
        Matcher m = composedIdPattern.matcher(composedId);
        if (m.matches()) {
            try {
                Date date = formatDate.parse(m.group(2));
                return new ComposedResourceDateId(m.group(1), date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static final String getComposedIdResourceId(String composedId) {
        Matcher m = composedIdPattern.matcher(composedId);
        if (m.matches()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    public static String getComposedIdDateString(String composedId) {
        Matcher m = composedIdPattern.matcher(composedId);
        if (m.matches()) {
            return m.group(2);
        } else {
            return null;
        }
    }


    private final String resourceId;
    private final Date date;

    public ComposedResourceDateId(String resourceId, Date date) {
        this.resourceId = resourceId;
        this.date = date;
    }

    public String getResourceId() {
        return resourceId;
    }

    public Date getDate() {
        return date;
    }
}
