/*
 * Translates attribute names for reports from the attribute_language property set, the
 * ReportConstants bundle and a fallback Translator. Callers can also store overrides in that
 * property set. A cache-refresh handler reloads the set whenever that id is updated.
 * setTranslation compares against the bundle-only default, so only differing texts are written as
 * values.
 */
package dk.jalrolix.dispatch.language;

import dk.jalrolix.dispatch.property.DefaultPropertySet;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;

public class ReportTranslator implements AttributeNameTranslator
{
	public final static String propertySet = "attribute_language";
	
	private final ResourceBundle constants = ResourceBundle.getBundle(GuiTranslator.class.getPackageName() + ".ReportConstants", new UTF8Control());
	private final Translator translator;
	private final PropertyService propertyService;
	private PropertySet set;
	
	public ReportTranslator(Translator translator, PropertyService propertyService)
	{
		this.translator = translator;
		this.propertyService = propertyService;
		
		propertyService.resourceUpdated().addCacheRefreshHandler((source, event) ->
		{
			if (event.getUpdatedId().equals(propertySet))
				set = propertyService.getResource(propertySet);
		});
		
		set = propertyService.getResource(propertySet);
	}
	
	public void setTranslation(String attributeSetId, String attributeNameKey, String translation, Function<Version,VersionModifier> versionModifierProvider)
	{
		try
		{
			// Overrides are stored under set:name with a colon, while bundle keys use dots.
			String key = attributeSetId + ":" + attributeNameKey;
			
			// A text equal to the default is written as a null entry for the key instead of as a
			// value.
			if (!translateDefaultOnly(attributeSetId, attributeNameKey).equals(translation))
				propertyService.setResourceProperty(set.getId(), key, translation, versionModifierProvider.apply(set.getVersion()));
			else
			{
				Map<String, String> props = new HashMap<String, String>();
				props.put(key, null);
				DefaultPropertySet update = new DefaultPropertySet(set.getId(), set.getVersion(), props);
				propertyService.setResource(update, versionModifierProvider.apply(set.getVersion()));
			}
		}
		catch (Exception e)
		{
			// Any failure, including a null set, is printed and swallowed, so the caller gets no
			// signal.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Default text from the bundle, ignoring property-set entries: "set.attr" key, then bare key,
	 * then #key#.
	 */
	private String translateDefaultOnly(String attributeSetId, String attributeNameKey)
	{
		String key = attributeSetId + ":" + attributeNameKey;
		
		String s = getString(key.replace(":", "."));
		
		if (s == null)
			s = getString(attributeNameKey);
		
		// For p@ keys this falls back to the full translate, which never returns null, so the
		// #key# step below is then skipped.
		if (s == null && attributeNameKey.startsWith("p@"))
			s = translate(attributeSetId, attributeNameKey.substring(2));
		
		if (s == null)
			s = "#" + attributeNameKey + "#";
		
		return s;
	}
	
	@Override
	public String translate(String attributeSetId, String attributeNameKey)
	{
		// Example: order with p@weight tries order:p@weight, then p@weight, then recurses with
		// weight. The recursion always returns text, so a total miss gives #weight#, not
		// #p@weight#, and the day-name step is skipped.
		String key = attributeSetId + ":" + attributeNameKey;
		
		String s = translate(key);
		
		if (s == null)
			s = translate(attributeNameKey);
		
		if (s == null && attributeNameKey.startsWith("p@"))
			s = translate(attributeSetId, attributeNameKey.substring(2));
		
		if (s == null)
			try
			{
				// Keys that name a DayOfWeek constant get the localized day name. valueOf throws
				// for other keys, and that exception is ignored.
				s = LocaleTerms.getDayName(DayOfWeek.valueOf(attributeNameKey), false);
			}
			catch (Exception e)
			{
			}
		
		if (s == null)
			s = "#" + attributeNameKey + "#";
		
		return s;
	}
	
	private String translate(String key)
	{
		return translate(key, Set.of());
	}
	
	private String translate(String key, Set<String> subkeys)
	{
		if (key == null)
			return "null";
		
		String word = null;
		
		if (set != null)
			word = set.getProperty(key);
		
		// The property set is read with the colon form of the key, while the bundle and the
		// fallback translator get the dotted form.
		key = key.replace(":", ".");
		
		if (word == null)
			word = getString(key);
		
		if (word != null)
			word = Translator.fillSubkeys(word, this::translate, subkeys);
		
		// The fallback translator runs only when both the set and the bundle miss, and its result
		// is not expanded again here.
		if (word == null)
			word = translator.translate(key, subkeys);
		
		return word;
	}
	
	/**
	 * Looks the id up as given, then in upper case.
	 * 
	 * @param id
	 *            the id of the string to fetch
	 * @return the String, or null if the string is not found
	 */
	private String getString(String id)
	{
		if (constants.containsKey(id))
			return constants.getString(id);
		
		// Retrying upper-cased matches bundle entries stored in upper case.
		id = id.toUpperCase();
		
		if (constants.containsKey(id))
			return constants.getString(id);
		
		return null;
	}
	
}
