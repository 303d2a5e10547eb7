package dk.jalrolix.dispatch.resource;

/**
 * 
 * Attributes can be translated to text. Translation is used if a
 * value of an id/key type value is better presented as a string in the
 * user interface. Translaters can be set on resource attributes.
 *
 */
public interface AttributeTranslater {

	/**
	 * 
	 * @param input the attribute value to translate
	 * @return the translated text, or null if translation should not take place
	 */
	public String translate(Object input);
	
}
