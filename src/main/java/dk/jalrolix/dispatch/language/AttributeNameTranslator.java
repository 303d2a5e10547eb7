/*
 * Contract for turning an attribute set id and an attribute key into display text.
 */
package dk.jalrolix.dispatch.language;

public interface AttributeNameTranslator
{
	public String translate(String attributeSetId, String attributeNameKey);
}
