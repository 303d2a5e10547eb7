/*
 * Exposes a person's gender property as an attribute value, read under the same id as the property
 * it wraps.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.Person;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class PersonGender<P extends Person> extends AbstractPropertyAttribute<P> {
	public static final String DEFAULT_ID = Person.PROPERTY_GENDER;
	
	public PersonGender() {
		super(DEFAULT_ID, Person.PROPERTY_GENDER);
	}

	@Override
	public Object getAttribute(P r) {
		String value = r.getProperty(getPropertyId());
		// A missing property yields an empty string rather than null.
		return value != null ? translate(value) : "";
	}
}
