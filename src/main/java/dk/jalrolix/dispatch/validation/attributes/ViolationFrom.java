/*
 * Gives a violation a "from" attribute, or one under a caller-chosen id, holding its from date
 * formatted as a date-only string.
 */
package dk.jalrolix.dispatch.validation.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.validation.Violation;

/**
 * Generic violation attribute that contains the from date of the violation.
 *
 */
public class ViolationFrom extends AbstractResourceAttribute<Violation> {

	public static final String DEFAULT_ID = "from";

	public ViolationFrom() {
		super(DEFAULT_ID);
	}

	public ViolationFrom(String id) {
		super(id);
	}

	/**
	 * The attribute is declared as String because the value is already formatted text, not a date
	 * object.
	 */
	@Override
	public Class<?> getAttributeClass() {
		return String.class;
	}

	@Override
	public Object getAttribute(Violation v) {				
		return DateFormatter.formatDateOnly(v.getFrom(), "");
	}

}
