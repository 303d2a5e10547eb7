/*
 * Builds RotaVisit instances and converts the anchor-date property to and from day offsets counted
 * from a fixed Monday. Each create or copy method builds a RotaVisitImpl from the fields of an
 * existing visit, or from explicit arguments, replacing only the values passed in. The anchor date
 * is stored either as a plain day offset or as a formatted date, and offset arithmetic moves a
 * visit's anchor by the days between two dates. Anchor and moved-on dates are written with the
 * date-only formatter; reading them logs and returns null when the formatter throws
 * DateTimeParseException.
 */
package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.rota.impl.RotaVisitImpl;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RotaVisitFactory {

	private static final Logger log = Logger.getLogger(RotaVisitFactory.class.getName());
	/**
	 * Day zero for every anchor offset, so an offset that is a multiple of 7 always lands on a
	 * Monday; for example, getAnchorDate(3) gives 1970-01-08, a Thursday.
	 */
	private static final LocalDate dateOfDayOne = LocalDate.of(1970, 1, 5); // a monday
	
	public static final LocalDate getDateOfDayOne() {
		return dateOfDayOne;
	}

	public static LocalDate getAnchorDate(int day) {
		return dateOfDayOne.plusDays(day);
	}
	
	/**
	 * Dates before the base date give negative offsets, and the day count is narrowed to int.
	 */
	public static int getAnchorDateOffset(LocalDate date) {
		return (int) ChronoUnit.DAYS.between(dateOfDayOne, date);
	}
	
	/**
	 * A missing or empty property gives offset 0, which is the base date itself. An all-digit
	 * value is taken as the offset directly; anything else is parsed as a date with "-" separators
	 * and converted. A ParseException from that parse reaches the caller.
	 */
	private static int getAnchorDateOffset(AbstractResource visit) throws ParseException {
		String encoded = visit.getProperty(RotaVisit.ANCHOR_DATE_PROPERTY_ID);
		int n = 0;
		if (encoded!=null&&!encoded.isEmpty()) {
			if (!encoded.matches("\\d+")) {
				LocalDate date = DateFormatter.parseDateOnly(encoded,null,"-");
				n = getAnchorDateOffset(date);
			}
			else n = Integer.parseInt(encoded);
		}
		return n;
	}
	
	public static RotaVisit createRotaVisit(String id, ServiceAgreement serviceAgreement, LocalDate anchorDate, String route, When when, Map<String, String> properties) {
		return createRotaVisit(id, serviceAgreement.getCustomer(), serviceAgreement, anchorDate, route, when, properties);
	}
	
	public static RotaVisit createRotaVisit (String id, Customer customer, ServiceAgreement serviceAgreement, LocalDate anchorDate, String route, When when, Map<String, String> properties) {
		return createRotaVisit(id, customer, serviceAgreement, anchorDate, route, when, properties, Version.getNullVersion());
	}
	
	/**
	 * The id, version, anchor date and properties are kept from the source visit; only the route,
	 * and in the overloads below also the when and properties, are replaced.
	 */
	public static RotaVisit createRotaVisit(RotaVisit rv, String route) {
		return new RotaVisitImpl(rv.getId(), rv.getCustomer(), rv.getServiceAgreement(), rv.getAnchorDate() , route, rv.when(), rv.getProperties(), rv.getVersion());
	}
	
	public static RotaVisit createRotaVisit(RotaVisit rv, String route, When when) {
		return new RotaVisitImpl(rv.getId(), rv.getCustomer(), rv.getServiceAgreement(), rv.getAnchorDate(), route, when, rv.getProperties(), rv.getVersion());
	}
	
	public static RotaVisit createRotaVisit(RotaVisit rv, String route, When when, Map<String, String> properties) {
		return new RotaVisitImpl(rv.getId(), rv.getCustomer(), rv.getServiceAgreement(), rv.getAnchorDate(), route, when, properties, rv.getVersion());
	}
	
	/**
	 * A new id starts from the null version, not from the source visit's version.
	 */
	public static RotaVisit createRotaVisit(String newId, RotaVisit rv, String route, When when, Map<String, String> properties) {
		return new RotaVisitImpl(newId, rv.getCustomer(), rv.getServiceAgreement(), rv.getAnchorDate(), route, when, properties, Version.getNullVersion());
	}
	
	/**
	 * Clones a Rota Visit together with a new date, route and when.
	 * @param rv
	 * @param localDate
	 * @param route
	 * @param newWhen
	 * @param prop
	 * @return
	 */
	public static RotaVisit createRotaVisit(RotaVisit rv, LocalDate localDate, String route, When newWhen, Map<String,String> prop) {
		// The given date replaces the source visit's anchor date; the id and version are kept.
		return new RotaVisitImpl(rv.getId(), rv.getCustomer(), rv.getServiceAgreement(), localDate , route, newWhen, prop, rv.getVersion());
	}
	
	public static RotaVisit createRotaVisit(String id, Customer customer, ServiceAgreement serviceAgreement, LocalDate anchorDate, String route, When when, Map<String, String> properties, Version version) {
		return new RotaVisitImpl(id, customer, serviceAgreement, anchorDate, route, when, properties, version);		
	}
	
	/**
	 * Creates a new Rota visit where properties are updated
	 * @param rv
	 * @param props
	 * @return
	 */
	public static RotaVisit createRotaVisit(RotaVisit rv, Map<String,String> props) {
		return new RotaVisitImpl(rv.getId(), rv.getCustomer(), rv.getServiceAgreement(), rv.getAnchorDate() , rv.getRoute(), rv.when(), props, rv.getVersion());
	}
	
	/**
	 * Copies a Rota Visit using a new service agreement
	 * @param rv
	 * @param serviceAgreement replacement service agreement
	 * @param prop name-value properties of the new Rota Visit
	 * @return
	 */
	public static RotaVisit copyRotaVisit(RotaVisit rv, ServiceAgreement serviceAgreement, Map<String,String> prop) {
		// A random id and the null version are used, so the copy does not share identity or
		// version with the source.
		String id = UUID.randomUUID().toString();
		Map<String, String> properties = new HashMap<>(prop);
		// These four scheduling properties always come from the source visit and override any
		// values in prop. HashMap accepts null, so a property the source lacks becomes a
		// null-valued entry.
		properties.put(RotaUtil.PROPERTY_FREQUENCY, rv.getProperties().get(RotaUtil.PROPERTY_FREQUENCY));
		properties.put(RotaUtil.PROPERTY_WHEN_DEVIATIONS, rv.getProperties().get(RotaUtil.PROPERTY_WHEN_DEVIATIONS));
		properties.put(RotaUtil.PROPERTY_WHEN_DEVIATION_DATES, rv.getProperties().get(RotaUtil.PROPERTY_WHEN_DEVIATION_DATES));
		properties.put(RotaVisit.PROPERTY_ADHOC_DESCRIPTION, rv.getProperties().get(RotaVisit.PROPERTY_ADHOC_DESCRIPTION));
		return new RotaVisitImpl(id, rv.getCustomer(), serviceAgreement, rv.getAnchorDate(), rv.getRoute(), rv.when(), properties, Version.getNullVersion());				
	}

	public static LocalDate getNewAnchorDate(AbstractResource visit, LocalDate newDate, LocalDate oldDate) {
		// The difference is positive when newDate is later; for example, Monday to Wednesday gives
		// 2.
		long diff =  ChronoUnit.DAYS.between(oldDate, newDate);
		return getNewAnchorDate(visit, oldDate, diff);
	}
	
	public static LocalDate getNewAnchorDate(AbstractResource visit, LocalDate oldDate, long diff) {
		long oldOffset;
		try {
			oldOffset = getAnchorDateOffset(visit);
		} catch (ParseException e) {
			// If the stored anchor cannot be parsed, the offset of oldDate is used as the starting
			// point instead.
			oldOffset = getAnchorDateOffset(oldDate);
			log.log(Level.SEVERE, "Could not parse rota visit anchor offest, encoding="+visit.getProperty(RotaVisit.ANCHOR_DATE_PROPERTY_ID), e);
		}
		// For example, a stored offset of 7 plus a diff of 2 gives 9, which getAnchorDate turns
		// into 1970-01-14.
		long newOffset = oldOffset + diff;
		return getAnchorDate((int) newOffset);
	}

	/**
	 * Gets the date from which the visit must henceforth be scheduled
	 * @param movedOnDate
	 * @return
	 */
	public static LocalDate getMovedByDate(String movedOnDate) {
		try {
			return DateFormatter.parseDateOnly(movedOnDate, null);
		} catch (DateTimeParseException e) {
			log.log(Level.WARNING, "Could not parse rota visot moved On date property, encoding="+movedOnDate, e);
			return null;
		}
	}
	
	/**
	 * Updates the property value for "schedule from date"
	 * @param properties
	 * @param date
	 */
	public static void setMovedByDate(Map<String, String> properties, LocalDate date) {
		properties.put(RotaVisit.MOVED_ON_DATE_PROPERTY_ID, DateFormatter.formatDateOnly(date, null));
	}
	
	/**
	 * Updates the property value for rota anchor date
	 * @param properties
	 * @param date
	 */
	public static void setAnchorDate(Map<String, String> properties, LocalDate date) {
		properties.put(RotaVisit.ANCHOR_DATE_PROPERTY_ID, DateFormatter.formatDateOnly(date, null));
	}
	
	public static LocalDate getAnchorDate(Map<String, String> properties) {
		String d = properties.get(RotaVisit.ANCHOR_DATE_PROPERTY_ID);
		try {
			// An all-digit value is a day offset from the base date; any other value is read as a
			// formatted date.
			if (d!=null&&d.matches("\\d+")) return getAnchorDate(Integer.parseInt(d));
			return DateFormatter.parseDateOnly(d, null);
		} catch (DateTimeParseException e) {
			log.log(Level.SEVERE, "Could not parse anchor date", e);
			return null;
		}		
	}	
	
}
