package dk.jalrolix.dispatch.feature;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;

import java.awt.Color;

/**
 * Reads configuration parameters from the property service
 * 
 */
public class FeatureConfiguration
{
    /**
     * Feature ids for the featureId argument. For example, ROUTE_MAP_FEATURE gives the switch
     * property "routeMap.enabled".
     */
    public static final String DUTY_ROSTER_SYNCHRONIZATION = "dutyRosterSynchronization";
    public static final String REPLACEMENT_VISITS_FEATURE = "replacementVisits";
    public static final String DELIVERY_GROUP_FEATURE = "deliveryGroup";
    public static final String ROUTE_MAP_FEATURE = "routeMap";
    public static final String ROUTE_SKETCH_FEATURE = "routeMapSketch";

    /**
     * Each feature's on/off switch is the property "<featureId>.enabled" in the
     * "featureconfiguration" set.
     */
    private static final String ENABLED = "enabled";

    private final PropertyService propertyService;
    private final String featureId;

    /**
     * Instantiates a FeatureConfiguration instance using the specified property
     * service
     * 
     * @param propertyService
     *            the property service to use when reading the property
     * @param featureId
     *            the identifier for the feature we are configuring
     */
    public FeatureConfiguration(PropertyService propertyService, String featureId)
    {
        this.propertyService = propertyService;
        this.featureId = featureId;
    }

    /**
     * Gets whether the feature is enabled
     * 
     * @return whether the feature is enabled
     */
    public boolean isEnabled()
    {
        // A missing property counts as disabled.
        return getBooleanParameter(ENABLED, false);
    }

    /**
     * Gets whether the feature is disabled. The default is that the feature is enabled
     * 
     * @return whether the feature is disabled
     */
    public boolean isDisabled()
    {
        // This is not the negation of isEnabled. When the property is missing, isEnabled and
        // isDisabled both return false. Only an explicit value makes them disagree consistently.
        return ! getBooleanParameter(ENABLED, true);
    }

    private String getMyId(String parameterId)
    {
        // For example, featureId "routeMap" and parameter "color" give "routeMap.color".
        return this.featureId + "." + parameterId;
    }

    /**
     * Returns whether the configured feature is enabled
     * 
     * @param featureId
     *            not used; the feature of this configuration is checked
     * @return true if the property is enabled, false if the property doesn't exist.
     */
    public Boolean getFeatureEnabled(String featureId)
    {
        return getBooleanParameter(ENABLED, false);
    }

    /**
     * Returns a boolean parameter
     * 
     * @param parameterId
     *            the identifier of the parameter
     * @param defaultValue
     *            the default value for the parameter
     * @return the value of the property or the default value if the property doesn't exist.
     */
    public Boolean getBooleanParameter(String parameterId, Boolean defaultValue)
    {
        // Nothing is cached in this class, so every call goes through PropertySetValue again.
        return PropertySetValue.getBooleanValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue).getValue();
    }

    /**
     * Returns a integer parameter
     * 
     * @param parameterId
     *            the identifier of the parameter
     * @param defaultValue
     *            the default value for the parameter
     * @return the value of the property or the default value if the property doesn't exist.
     */
    public Integer getIntegerParameter(String parameterId, Integer defaultValue)
    {
        return PropertySetValue.getIntegerValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue).getValue();
    }

    /**
     * Returns a long parameter
     * 
     * @param parameterId
     *            the identifier of the parameter
     * @param defaultValue
     *            the default value for the parameter
     * @return the value of the property or the default value if the property doesn't exist.
     */
    public Long getIntegerParameter(String parameterId, Long defaultValue)
    {
        // This shares its name with the Integer overload. The type of defaultValue selects this
        // one, so a null default needs a cast to Long or the call is ambiguous.
        return PropertySetValue.getLongValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue).getValue();
    }

    /**
     * Returns a string parameter
     * 
     * @param parameterId
     *            the identifier of the parameter
     * @param defaultValue
     *            the default value for the parameter
     * @return the value of the property or the default value if the property doesn't exist.
     */
    public String getStringParameter(String parameterId, String defaultValue)
    {
        return PropertySetValue.getStringValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue).getValue();
    }

    /**
     * Returns a color parameter
     * 
     * @param parameterId
     *            the identifier of the parameter
     * @param defaultValue
     *            the default value for the parameter
     * @return the value of the property or the default value if the property doesn't exist.
     */
    public Color getColorParameter(String parameterId, Color defaultValue)
    {
        // Like every getter here, it reads from the "featureconfiguration" set under the prefixed
        // id.
        return PropertySetValue.getColorValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue).getValue();
    }

    /**
     * Returns an enum parameter
     * 
     * @param parameterId
     *            the identifier of the parameter
     * @param type
     *            the type of the enum
     * @param defaultValue
     *            the default value for the parameter
     * @return the value of the property or the default value if the property doesn't exist.
     */
    public <E extends Enum<E>> E getEnumParameter(String parameterId, Class<E> type, E defaultValue)
    {
        return PropertySetValue.getEnumValue(this.propertyService, "featureconfiguration", getMyId(parameterId), type, defaultValue).getValue();
    }
}
