/*
 * Looks up help text for an attribute in the HelpConstants bundle. It tries the set-qualified key,
 * then the bare key, then the key without its p@ prefix, and expands {subkey} placeholders through
 * the injected Translator.
 */
package dk.jalrolix.dispatch.language;

import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

public class HelpTranslator implements HelpTextTranslator
{
	private ResourceBundle constants = ResourceBundle.getBundle(GuiTranslator.class.getPackageName() + ".HelpConstants",new UTF8Control());
	private final Translator translator;
	
	public HelpTranslator(Translator translator)
	{
		this.translator = translator;
	}
	
	@Override
	public String getHelpText(String attributeSetId, String attributeNameKey)
	{
		// Example: set order with key p@weight tries ORDER.P@WEIGHT, then P@WEIGHT, then recurses
		// to try ORDER.WEIGHT and WEIGHT, and returns null if none exist.
		String key = attributeSetId + ":" + attributeNameKey;
		
		String s = myGetHelpText(key);
		
		if (s == null)
			s = myGetHelpText(attributeNameKey);
		
		if (s == null && attributeNameKey.startsWith("p@"))
			s = getHelpText(attributeSetId, attributeNameKey.substring(2));
		
		return s;
	}
	
	private String myGetHelpText(String key)
	{
		return Optional.ofNullable(getString(key.replace(":", "."))).map(k -> Translator.fillSubkeys(k, (s,subkeys) -> translator.translate(s,subkeys), Set.of())).orElse(null);
	}
	
	private String getString(String id)
	{
		// Because the id is upper-cased, only upper-case bundle entries can ever match.
		id = id.toUpperCase();
		
		return constants.containsKey(id) ? constants.getString(id) : null;
	}

}
