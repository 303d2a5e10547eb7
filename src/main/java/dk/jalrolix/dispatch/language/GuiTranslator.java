/*
 * Translates GUI keys for one locale, preferring the gui_language_<locale> property set and
 * falling back to the GuiConstants bundle. A cache-refresh handler swaps in the reloaded set
 * whenever that id is updated.
 */
package dk.jalrolix.dispatch.language;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AttributeTranslater;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class GuiTranslator implements Translator, AttributeTranslater
{
	private ResourceBundle constants = ResourceBundle.getBundle(GuiTranslator.class.getPackageName() + ".GuiConstants", new UTF8Control());
	private PropertySet set;
	
	private ResourceBundle constants()
	{
		return constants;
	}
	
	public GuiTranslator(String locale, PropertyService propertyService)
	{
		// The locale is lower-cased, so en and EN share the set gui_language_en.
		String setId = "gui_language_" + locale.toLowerCase();
		
		propertyService.resourceUpdated().addCacheRefreshHandler((source, event) ->
		{
			if (event.getUpdatedId().equals(setId))
				set = (propertyService.getResource(setId));
		});
		
		set = (propertyService.getResource(setId));
	}
	
	@Override
	public String translate(Object key)
	{
		return translate(key.toString());
	}
	
	@Override
	public String translate(String key)
	{
		String word = translate(key, Set.of());
		
		if (word == null)
			word = "#" + key + "#";
		
		return word;
	}
	
	@Override
	public String translate(String key, Set<String> subkeys)
	{
		if (key == null)
			return "null";
		
		// Lookup order is the property set, then the bundle with the exact key, then the bundle
		// with the upper-cased key. The first hit has its {subkey} placeholders expanded
		// recursively, with subkeys carried along to stop cycles. A miss returns null.
		String word = null;
		
		if (set != null)
			word = set.getProperty(key);
		
		if (word == null)
			word = getString(key);
		
		if (word == null)
			word = getString(key.toUpperCase());
		
		if (word != null)
			word = Translator.fillSubkeys(word, this::translate, subkeys);
		
		return word;
	}

	/**
	 * @param id
	 *            the id of the string to fetch
	 * @return the String, or null if the string is not found
	 */
	private String getString(String id)
	{
		try
		{
			if (!constants().containsKey(id))
				return null;
			
			return constants().getString(id);
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}
	
	public String capitalize(String s)
	{
		// Strings of length 0 or 1 are returned unchanged, so a single lower-case letter is not
		// capitalized.
		if (s.length() > 1)
			return s.substring(0, 1).toUpperCase() + s.substring(1);
		return s;
	}
	
}
