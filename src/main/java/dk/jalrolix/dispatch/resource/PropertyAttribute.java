/*
 * A property-backed attribute whose editability is fixed at construction. The shorter constructors
 * derive the attribute id as "p@" plus the property id, e.g. "weight" becomes "p@weight". One of
 * them also stores a display pattern under the "pattern" key.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public class PropertyAttribute extends AbstractPropertyAttribute<AbstractResource> implements PropertyAttributeInterface {
	
	private boolean editable;

	public PropertyAttribute(String propertyId, boolean editable) {
		this("p@" + propertyId, propertyId, editable);
	}

	public PropertyAttribute(String id, String propertyId, boolean editable) {
		super(id, propertyId);
		this.editable = editable;
	}

	public PropertyAttribute(String propertyId, boolean editable, String pattern) {
		this("p@" + propertyId, propertyId, editable);
		// The pattern is stored as an attribute property under the "pattern" key.
		setProperty("pattern", pattern);
	}

	@Override
	public boolean isEditable() {
		return editable;
	}
	
}
