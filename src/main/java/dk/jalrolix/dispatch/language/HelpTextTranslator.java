/*
 * Contract for fetching help text for an attribute within an attribute set.
 */
package dk.jalrolix.dispatch.language;

public interface HelpTextTranslator 
{
	public String getHelpText(String attributeSetId, String attributeNameKey);
}
