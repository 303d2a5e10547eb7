/*
 * Holds one shared attribute-name translator in a static field for GUI and report code. It can be
 * either a ReportTranslator built from a translator and property service, or a TranslatorProxy
 * that replaces it unconditionally. Set it through one of the initializers before calling
 * translate or setTranslation.
 */
package dk.jalrolix.dispatch.gui.language;

import dk.jalrolix.dispatch.language.AttributeNameTranslator;
import dk.jalrolix.dispatch.language.ReportTranslator;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.function.Function;

public class ReportConstants {
	public static final String propertySet = "attribute_language";
	static AttributeNameTranslator instance;

	/**
	 * Builds a ReportTranslator only when none is set. The cast on the return throws
	 * ClassCastException if a TranslatorProxy was installed first.
	 */
	public static synchronized ReportTranslator initializeInstance(Translator translator, PropertyService propertyService) {
		if (instance == null)
			instance = new ReportTranslator(translator, propertyService);
		return (ReportTranslator) instance;
	}
	
	/**
	 * Always overwrites the current instance, so it wins over an earlier ReportTranslator.
	 */
	public synchronized static AttributeNameTranslator initializeInstance(TranslatorProxy proxy) {
		instance = proxy;
		return instance;
	}
	
	/**
	 * Works only while the instance is a ReportTranslator; with a proxy installed the cast throws
	 * ClassCastException.
	 */
	public static void setTranslation(String attributeSetId, String attributeNameKey,
			String translation, Function<Version, VersionModifier> versionModifierProvider) {
		((ReportTranslator) instance).setTranslation(attributeSetId, attributeNameKey,translation,versionModifierProvider);
	}

	public static String translate(String attributeSetId, String attributeNameKey) {
		return instance.translate(attributeSetId, attributeNameKey);
	}
	
	//If useIdAsText, then doesn't translate, but instead just returns the id.
	public static String translate(String attributeSetId, String attributeNameKey, boolean useIdAsText) {
		if (useIdAsText) {
			return attributeNameKey;
		}
		return translate(attributeSetId, attributeNameKey);
	}
}
