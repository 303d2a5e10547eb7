/*
 * Gives a task's allotted time: the allottedTime property when it holds non-blank text, otherwise
 * the agreement's duration. The raw value and the property id refer to that same property, and the
 * attribute reports itself as not editable.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;

/**
 * Allotted time of an task. Taking the interval duration, if not set in properties
 * 
 *
 */
public class ServiceAgreementAllottedTime extends AbstractResourceAttribute<ServiceAgreement> implements PropertyAttributeInterface {

	/**
	 * Matches empty text, or a number with an optional decimal part after a dot or comma, for
	 * example "30" or "1,5".
	 */
	public final static String DEFAULT_PATTERN = "|\\d+([\\.,]\\d+)?";
	public final static String DEFAULT_ID = "allottedTime";
	public final static String PROPERTY_ALLOTTED_TIME = "allottedTime";

	
	public ServiceAgreementAllottedTime() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		String s = sa.getProperty(PROPERTY_ALLOTTED_TIME);
		return s != null && s.trim().length() != 0 ? s : sa.getDuration();
	}

	@Override
	public Object getAttributeRaw(ServiceAgreement sa) {
		return sa.getProperty(PROPERTY_ALLOTTED_TIME);
	}

	@Override
	public String getPropertyId() {
		return PROPERTY_ALLOTTED_TIME;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

}
