package dk.jalrolix.dispatch.resource.attributes;

import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Resource attribute backed by a property value, and whose value is a boolean
 */
public class BooleanPropertyAttribute extends PropertyAttribute {

	/**
	 * Resource attribute backed by a boolean property value
	 * 
	 * @param propertyId Property id to be retrieved
	 */
	public BooleanPropertyAttribute(String propertyId) {
		super(propertyId, false);
	}
	
	protected Boolean getBoolean(AbstractResource r) {
		// parseBoolean gives true only for "true" in any case. A missing property (null) or any
		// other text reads as false.
		return Boolean.parseBoolean(r.getProperty(getPropertyId()));
	}
	
	@Override
	public Class<?> getAttributeClass() {
		return Boolean.class;
	}
	
	@Override
	public Boolean getAttribute(AbstractResource r) {
		return getBoolean(r);
	}

}
