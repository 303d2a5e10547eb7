/*
 * Exposes the property id, display pattern and editability of an attribute tied to a property.
 */
package dk.jalrolix.dispatch.resource;

public interface PropertyAttributeInterface {

	String getPropertyId();

	String getPattern();

	boolean isEditable();

}
