/*
 * Represents a delivery group as a versioned resource whose customer id, name key and time of day
 * are all kept as string properties. The time of day is stored encoded and decoded lazily into a
 * cached When on first read. getHours copies that one time onto each visit day of a service
 * agreement. Source lookups answer for ExternalResource and Customer types, and activity comes
 * from ActiveResourceUtil with dates and times of day ignored.
 */
package dk.jalrolix.dispatch.deliverygroup;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;

public class DeliveryGroup extends AbstractAbstractResource implements ResourceBySource, ActiveResource {

	public static final String CUSTOMER_PROPERTY_ID_DELIVERY_GROUPS = "deliveryGroups";
	public final static String PROPERTY_ID_CUSTOMER = "customerId";
	public final static String PROPERTY_ID_NAME_KEY = "nameKey";
	public final static String PROPERTY_ID_INSTRUCTIONS = "instructions";
	public final static String PROPERTY_ID_WHEN = "when";
	public final static String PROPERTY_ID_RETIREMENT_FAILED = "retirementFailed";

	/**
	 * Cache for the decoded PROPERTY_ID_WHEN value; stays null until getTimeOfDay finds that
	 * property.
	 */
	private When when = null;

	public DeliveryGroup(String id, Map<String, String> properties, Version version) {
		super(id, properties, version);
	}

	public DeliveryGroup(String id, String customerId, String nameKey, When timeOfDay, Map<String, String> properties,
			Version version) {
		this(id, properties, version);
		this.properties.put(PROPERTY_ID_CUSTOMER, customerId);
		this.properties.put(PROPERTY_ID_NAME_KEY, nameKey);
		// The When is encoded to a string so the property map holds only strings; getTimeOfDay
		// reverses this with the same encoder type.
		this.properties.put(PROPERTY_ID_WHEN, EncoderFactory.getEncoder(When.class).newEncoder().encode(timeOfDay));
	}

	public String getCustomerId() {
		return getProperty(PROPERTY_ID_CUSTOMER);
	}

	public String getNameKey() {
		return getProperty(PROPERTY_ID_NAME_KEY);

	}

	public When getTimeOfDay() {
		// Decodes at most once per instance once the property exists; if it is missing, null is
		// returned and the lookup is repeated on the next call.
		if (when == null) {
			String whenProperty = getProperty(PROPERTY_ID_WHEN);
			if (whenProperty != null) {
				when = EncoderFactory.getEncoder(When.class).newEncoder().decode(whenProperty);
			}
		}
		return when;
	}

	/**
	 * Get the hours of this delivery group arranged according to service agreement
	 * 
	 * @param sa Service Agreement
	 * @return Hours
	 */
	public Hours getHours(ServiceAgreement sa) {
		Hours hours = new Hours();
		// Only the days listed in the agreement's visit hours are set, and each gets this group's
		// single time of day, so a group at 660 minutes gives every visit day that same start.
		sa.getVisitHours().getDays().forEach(day -> hours.setHour(day, getTimeOfDay()));
		return hours;
	}

	@Override
	public String getSourceId(Class<? extends AbstractResource> type) {
		// An ExternalResource source id is read from the "curaId" property, a Customer source id
		// from the customer property, and any other type yields null.
		if (ExternalResource.class.equals(type)) {
			return getProperty("curaId");
		} else if (Customer.class.equals(type)) {
			return getCustomerId();
		}
		return null;
	}

	@Override
	public boolean isActive() {

		return ActiveResourceUtil.isActive(this);
	}

	@Override
	public boolean isActiveOn(LocalDate date) {
		// the date is not considered
		return isActive();
	}

	/**
	 * Always the negation of isActiveOn for the same group, so a group is either active on every
	 * date or suspended on every date.
	 */
	@Override
	public boolean isSuspendedOn(LocalDate date, int timeOfDay) {
		// date and time of day are not considered
		return !isActive();
	}

	@Override
	public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods() {
		// Empty because activity here is never tied to a period of dates.
		return Collections.emptySortedSet();
	}

	/**
	 * Check if the retirement failed property is set.
	 * 
	 * @return true or false
	 */
	public boolean retirementFailed() {
		// parseBoolean gives false when the property is absent or holds anything other than "true"
		// in any letter case.
		return Boolean.parseBoolean(getProperty(PROPERTY_ID_RETIREMENT_FAILED));
	}

}
