package dk.jalrolix.dispatch.language;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.property.PropertyService;

import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Translate to short help text of attributes.
 */
public class HelpTranslator implements HelpTextTranslator
{
    private static final String EXPECTED_WHEN_SOURCE = "EXPECTEDWHENSOURCE";

    private ResourceBundle constants;
    private final Translator translator;
    private final FeatureConfigurationMonitor decisionSupport;


    /**
     * Constructor.
     * @param translator will be used to translate additional keywords
     */
    public HelpTranslator(Translator translator)
    {
        this(translator, null);
    }

    /**
     * Constructor.
     * @param translator will be used to translate additional keywords
     * @param propertyService get features from
     */
    public HelpTranslator(Translator translator, PropertyService propertyService)
    {
    	// The bundle is loaded once per instance through UTF8Control. Its base name comes from
    	// GuiTranslator's package, not from this class.
    	this.constants = ResourceBundle.getBundle(GuiTranslator.class.getPackageName() + ".HelpConstants", new UTF8Control());
        this.translator = translator;
        // Without a property service there is no feature monitor, so the EXPECTEDWHENSOURCE subkey
        // always resolves to CALENDAR.
        this.decisionSupport = propertyService != null ? 
        		DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService) : null;
    }


    /**
     * Get help text of first defined, with names in following order:
     * {@code attributeSetId:attributeNameKey}
     * {@code attributeNameKey}
     * {@code attributeNameKey} with incoming p@ removed.
     * Subkeys of the result are filled in by translation.
     *
     * @param attributeSetId attributeSetId to get
     * @param attributeNameKey attributeNameKey to get if attributeSetId is undefined
     * @return help text
     */
    @Override
    public String getHelpText(String attributeSetId, String attributeNameKey)
    {
        String key = attributeSetId + ":" + attributeNameKey;
        String s = myGetHelpText(key);
        if (s == null)
        {
            s = myGetHelpText(attributeNameKey);
        }
        if (s == null && attributeNameKey.startsWith("p@"))
        {
            // The recursion strips one "p@" at a time and retries the whole lookup order,
            // including the set-qualified key. For example, "p@p@x" can end up looking up "x".
            s = getHelpText(attributeSetId, attributeNameKey.substring(2));
        }
        return s;
    }


    private String myGetHelpText(String key)
    {
    	final var empty = Set.<String>of();
        // A set-qualified key "set:name" is looked up as "SET.NAME", because getString upper-cases
        // it. Subkey filling starts from an empty set.
        return getString(key.replace(":", "."))
        		.map(k -> Translator.fillSubkeys(k, this::translateSubkey, empty))
        		.orElse(null);
    }
    
    
    private String translateSubkey(String subkey, Set<String> subkeys)
    {
    	String dynamic = translateDynamicSubkey(subkey, subkeys);
    	// Dynamic subkeys take precedence. Only subkeys they do not handle go to the general
    	// translator.
    	return dynamic != null ? dynamic : translator.translate(subkey, subkeys);
    }
    
    
    private String translateDynamicSubkey(String subkey, Set<String> subkeys)
    {
    	// The match ignores case, so "expectedWhenSource" in a help text is also replaced.
    	if (EXPECTED_WHEN_SOURCE.equalsIgnoreCase(subkey))
    	{
    		final boolean useRota = decisionSupport != null 
    				&& decisionSupport.getBoolean("useRotaForExpectedWhen", false);
    		return translator.translate(useRota ? "ROTA" : "CALENDAR", subkeys);
    	}
    	else
    	{
    		return null;
    	}
    }

    private Optional<String> getString(String id)
    {
        // Keys are upper-cased, so the bundle must hold upper-case keys. The containsKey check
        // turns a missing key into an empty Optional instead of an exception.
        id = id.toUpperCase();
        return Optional.ofNullable(constants.containsKey(id) ? constants.getString(id) : null);
    }
}
