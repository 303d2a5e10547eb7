/*
 * Holds one shared help-text translator in a static field so that GUI code can fetch help texts
 * without passing it around. One of the initializeInstance methods must run before getHelpText is
 * used.
 */
package dk.jalrolix.dispatch.gui.language;

import dk.jalrolix.dispatch.language.HelpTextTranslator;
import dk.jalrolix.dispatch.language.HelpTranslator;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.property.PropertyService;

/**
 * The main purpose of this class is to hold the initialized instance
 * in a easy accessible static variable.
 *
 */
public class HelpConstants {
	private static HelpTextTranslator instance;

	/**
	 * Creates the default translator only on the first call; later calls return the existing
	 * instance unchanged.
	 */
	public static synchronized HelpTextTranslator initializeInstance(Translator translator, PropertyService propertyService) {
		if (instance == null) 
			instance = new HelpTranslator(translator);
		
		return instance;
	}

	/**
	 * Replaces any instance already set, including one made by the other initializer.
	 */
	public static synchronized HelpTextTranslator initializeInstance(HelpTextTranslator translator) {
		instance = translator;
		return instance;
	}

	public static String getHelpText(String attributeSetId, String attributeNameKey) {
		String h = instance.getHelpText(attributeSetId, attributeNameKey);
		// A blank or missing help text is returned as null, so callers only need a null check.
		return h != null && !h.isBlank() ? h : null;
	}
}
