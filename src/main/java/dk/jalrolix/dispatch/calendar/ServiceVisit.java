/*
 * Describes a visit at a customer by a route on a date, and holds the helpers for composed
 * occurrence ids. A composed id is a rota id, an "@", and a date written as dd-MM-yy.
 * getComposedId builds such an id, while getRotaId, getRotaDateString and getRotaDate split it
 * with rotaIdPattern and return null for ids not in that form.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.location.GeoLocated;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;
import dk.jalrolix.dispatch.version.TimedResource;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A service visit that should be done at a specific customer, during
 * a specific time, by a particular route.
 */
public interface ServiceVisit extends ResourceByDate, GeoLocated, TimedResource {

    public static final String PROPERTY_WHEN_EXPECTED = "expectedWhen";
    public static final String PROPERTY_WHEN_ACTUAL = "actualWhen";
    public static final String PROPERTY_WHEN_CALCULATED = "calculatedWhen";
    public static final String PROPERTY_ADHOC_DESCRIPTION = "adhocDesc";
    public static final String PROPERTY_VISIT_CANT_BE_MOVED = "visitCantBeMoved";
    public static final String PROPERTY_ORIGIN_ROUTE = "originRoute";
    public static final String PROPERTY_ASSIGNED_EMPLOYEED = "assignedEmployee";
    public static final String TOOLTIP_PROPERTY_ID = "tooltip";
    public static final String TOOLTIP_WHEN_PROPERTY_ID = "tooltipWhen";

    /**
     * Format shared by getComposedId and getRotaDate; its two-digit fields match the digit groups
     * in rotaIdPattern.
     */
    ThreadLocalSimpleDateFormat formatDate = new ThreadLocalSimpleDateFormat("dd-MM-yy");
    /**
     * The whole id must match: the rota part may not contain "@", and the date part must be
     * exactly three two-digit groups. A plain id, or one with a second "@", is therefore not a
     * composed id.
     */
    @MultiTenantSafe
    Pattern rotaIdPattern = Pattern.compile("([^@]+)@(\\d\\d-\\d\\d-\\d\\d)");

    enum Type {
        Planned, AdHoc, Repeated
    }

    Type getType();

    /**
     * Indicates which part of the solution has had a deciding
     * role in the creation of this service visit.
     */
    enum Origin {
        Calendar, Rota, External
    }

    Origin getOrigin();

    String getOriginId();

    /**
     * Indicates the currently responsible service.
     */
    Origin getCurrentOwner();

    @Override
    WhenDate when();

    boolean isTentative();

    boolean isWhenFixed();

    Customer getCustomer();

    String getGeoLocationId();

    String getCustomerId();

    public String getRouteId();

    /**
     * Pairs the route with the date from getDate to name the day route this visit belongs to.
     */
    public default DayRouteHeaderId getDayRouteHeaderId() {
        return new DayRouteHeaderId(getRouteId(), getDate());
    }


    public String getServiceAgreementId();

    public ServiceAgreement getServiceAgreement();

    public boolean isAdHoc();


    public boolean isDeleted();
	public boolean isResetToOrigin();

    public String getDescription();


    public VisitFrequency getVisitFrequency();

    public boolean isHidden();

    public static String getComposedId(String rotaId, LocalDate date) {
        return rotaId + "@" + formatDate.format(date);
    }

    /**
     * Takes the date already formatted and does no check, so a string not in dd-MM-yy form gives
     * an id that the parsing helpers reject.
     */
    public static String getComposedId(String rotaId, String dateString) {
        return rotaId + "@" + dateString;
    }

    /**
     * Returns null both when the id is not composed and when its date text fails to parse.
     */
    public static LocalDate getRotaDate(String id) {
        String dateStr = getRotaDateString(id);
        if (dateStr != null) {
            try {
                return formatDate.parseLocal(dateStr);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    public static String getRotaDateString(String composedId) {
        Matcher m = rotaIdPattern.matcher(composedId);
        if (m.matches()) {
            return m.group(2);
        }
        return null;
    }

    public static String getRotaId(String composedId) {
        Matcher m = rotaIdPattern.matcher(composedId);
        if (m.matches()) {
            return m.group(1);
        }
        return null;
    }
}
