package dk.jalrolix.dispatch.feature;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Monitors the "featureconfiguration" properties of a single feature
 */
public class FeatureConfigurationMonitor
{
    /**
     * This is the same feature id as FeatureConfiguration.DUTY_ROSTER_SYNCHRONIZATION.
     */
    public static final String DUTY_ROSTER_SYNCHRONIZATION = "dutyRosterSynchronization";
    private static final String ENABLED = "enabled";

    /**
     * Created on the first call to isEnabled or enableByDefault and never replaced afterwards.
     */
    private PropertySetValue<Boolean> monitor;
    /**
     * Cache for the synchronized getters, keyed first by value type and then by parameter id.
     * Reading "x" as a String and as an Integer therefore yields two separate monitors. Only
     * String, Integer, Double and Boolean go through this cache. The map is created lazily.
     */
    private Map<Class<?>, Map<String, PropertySetValueMonitor<?>>> parameterMonitors;
    private final PropertyService propertyService;
    /**
     * Prefix of every property name this monitor reads. All of them live in the
     * "featureconfiguration" set.
     */
    protected final String featureId;

    /**
     * Instantiates a monitor for a specific feature
     * 
     * @param propertyService
     *            the propertyservice from which to monitor
     * @param featureId
     *            the id of the feature
     */
    public FeatureConfigurationMonitor(PropertyService propertyService, String featureId)
    {
        this.propertyService = propertyService;
        this.featureId = featureId;
    }

    /**
     * Returns the feature identifier. This is used as the first part of a property name.
     * 
     * @return the feature identifier
     */
    public String getFeatureId()
    {
        return this.featureId;
    }

    /**
     * Returns whether the feature is enabled
     * 
     * @return whether the feature is enabled
     */
    public boolean isEnabled()
    {
        // The first call creates the monitor with default false, unless enableByDefault has
        // already created it with another default.
        if (monitor == null)
            monitor = getFeatureEnabledMonitor();
        return monitor.getValue();
    }

    /**
     * Set the default value for the "enabled" parameter if no value is already set.
     * 
     * @param enabled
     *            the default value of the "enabled" parameter
     */
    public void enableByDefault(boolean enabled)
    {
        // The default only takes effect if this runs before the first isEnabled call. Once the
        // monitor exists, this method does nothing, even when enabled differs.
        if (monitor == null)
        {
            monitor = getFeatureEnabledMonitor();
            monitor.setDefaultValue(enabled);
        }
    }

    /**
     * Returns the name of the boolean feature configuration parameter used to determine if a specific feature is enabled.
     * 
     * @return the name of the "enabled" parameter for a feature prefixing the feature id.<br/>
     *         Example: "routeMap.enabled"
     */
    public String getMyEnabled()
    {
        // Gives the same string as getMyId("enabled").
        return this.featureId + ".enabled";
    }

    /**
     * Returns the parameter id, prefixed with the feature id.
     * 
     * @param parameterId
     *            the parameter identifier
     * @return the prefixed parameter id
     */
    public String getMyId(String parameterId)
    {
        return this.featureId + "." + parameterId;
    }

    /**
     * Returns the cached monitor for (type, parameterId), creating it through supplier only on
     * first use. The default value is therefore fixed by the first caller; a later call with
     * another default still receives the first monitor. Inner maps start with capacity 3.
     */
    private static <T> PropertySetValueMonitor<T> getMonitor(Map<Class<?>, Map<String, PropertySetValueMonitor<?>>> monitors, String parameterId, Class<T> type, Supplier<PropertySetValueMonitor<T>> supplier)
    {
        return (PropertySetValueMonitor<T>) monitors.computeIfAbsent(type, x -> new HashMap<>(3)).computeIfAbsent(parameterId, x -> supplier.get());
    }

    /**
     * Called only from the synchronized getters, so creation and use happen under this object's
     * lock.
     */
    private Map<Class<?>, Map<String, PropertySetValueMonitor<?>>> getMonitors()
    {
        if (this.parameterMonitors == null)
        {
            this.parameterMonitors = new HashMap<>(3);
        }
        return this.parameterMonitors;
    }

    /**
     * Convenience method for getting an string parameter prefixed with the featureid
     * 
     * @param parameterId
     *            the parameterId
     * @param defaultValue
     *            the default value
     * @return The parameter value or the default value.<br/>
     *         Example "routeMap.parameter" for a featureId "routeMap" and a parameter "parameter"
     */
    public synchronized String getString(String parameterId, String defaultValue)
    {
        // The monitor is cached, so defaultValue only matters on the first call for this
        // parameterId. After that it is ignored.
        return getMonitor(getMonitors(), parameterId, String.class, () -> getStringParameterMonitor(parameterId, defaultValue)).get();
    }

    /**
     * Convenience method for getting an integer parameter prefixed with the featureid
     * 
     * @param parameterId
     *            the parameterId
     * @param defaultValue
     *            the default value
     * @return The parameter value or the default value.<br/>
     *         Example "routeMap.parameter" for a featureId "routeMap" and a parameter "parameter"
     */
    public synchronized Integer getInteger(String parameterId, Integer defaultValue)
    {
        // Shares the cache slot rules of getString, keyed under Integer.class.
        return getMonitor(getMonitors(), parameterId, Integer.class, () -> getIntegerParameterMonitor(parameterId, defaultValue)).get();
    }

    /**
     * Convenience method for getting a double parameter prefixed with the featureid
     * 
     * @param parameterId
     *            the parameterId
     * @param defaultValue
     *            the default value
     * @return The parameter value or the default value.<br/>
     *         Example "routeMap.parameter" for a featureId "routeMap" and a parameter "parameter"
     */
    public synchronized Double getDouble(String parameterId, Double defaultValue)
    {
        return getMonitor(getMonitors(), parameterId, Double.class, () -> getDoubleParameterMonitor(parameterId, defaultValue)).get();
    }

    /**
     * Convenience method for getting a boolean parameter prefixed with the featureid
     * 
     * @param parameterId
     *            the parameterId
     * @param defaultValue
     *            the default value
     * @return The parameter value or the default value.<br/>
     *         Example "routeMap.parameter" for a featureId "routeMap" and a parameter "parameter"
     */
    public synchronized Boolean getBoolean(String parameterId, Boolean defaultValue)
    {
        return getMonitor(getMonitors(), parameterId, Boolean.class, () -> getBooleanParameterMonitor(parameterId, defaultValue)).get();
    }

    // ------- Raw access to the configuarations

    /**
     * Returns the property set value monitor for the "enabled" parameter of this feature
     * 
     * @return the property set value monitor
     */
    public PropertySetValueMonitor<Boolean> getFeatureEnabledMonitor()
    {
        // The default is false, matching FeatureConfiguration.isEnabled. This method and the raw
        // accessors below never touch the parameterMonitors cache, and each call asks
        // PropertySetValueMonitor again.
        return PropertySetValueMonitor.getBooleanValueMonitor(this.propertyService, "featureconfiguration", getMyId(ENABLED), false);
    }

    /**
     * Returns the property set value monitor for the specified parameter of this feature
     * 
     * @param parameterId
     *            the parameterId identifier
     * @param defaultValue
     *            the default value
     * @return the property set value monitor
     */
    public PropertySetValueMonitor<Boolean> getBooleanParameterMonitor(String parameterId, Boolean defaultValue)
    {
        return PropertySetValueMonitor.getBooleanValueMonitor(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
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
    public PropertySetValue<Boolean> getBooleanParameter(String parameterId, Boolean defaultValue)
    {
        return PropertySetValue.getBooleanValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
    }

    /**
     * Returns the property set value monitor for the specified parameter of this feature
     * 
     * @param parameterId
     *            the parameterId identifier
     * @param defaultValue
     *            the default value
     * @return the property set value monitor
     */
    public PropertySetValueMonitor<Integer> getIntegerParameterMonitor(String parameterId, Integer defaultValue)
    {
        return PropertySetValueMonitor.getIntegerValueMonitor(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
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
    public PropertySetValue<Integer> getIntegerParameter(String parameterId, Integer defaultValue)
    {
        // Returns a PropertySetValue rather than a monitor, and does not use the cache.
        return PropertySetValue.getIntegerValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
    }

    /**
     * Returns the property set value monitor for the specified parameter of this feature
     * 
     * @param parameterId
     *            the parameterId identifier
     * @param defaultValue
     *            the default value
     * @return the property set value monitor
     */
    public PropertySetValueMonitor<Long> getLongParameterMonitor(String parameterId, Long defaultValue)
    {
        return PropertySetValueMonitor.getLongValueMonitor(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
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
    public PropertySetValue<Long> getLongParameter(String parameterId, Long defaultValue)
    {
        return PropertySetValue.getLongValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
    }

    /**
     * Returns the property set value monitor for the specified parameter of this feature
     * 
     * @param parameterId
     *            the parameterId identifier
     * @param defaultValue
     *            the default value
     * @return the property set value monitor
     */
    public PropertySetValueMonitor<Double> getDoubleParameterMonitor(String parameterId, Double defaultValue)
    {
        return PropertySetValueMonitor.getDoubleValueMonitor(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
    }

    /**
     * Returns a double parameter
     * 
     * @param parameterId
     *            the identifier of the parameter
     * @param defaultValue
     *            the default value for the parameter
     * @return the value of the property or the default value if the property doesn't exist.
     */
    public PropertySetValue<Double> getDoubleParameter(String parameterId, Double defaultValue)
    {
        return PropertySetValue.getDoubleValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
    }

    /**
     * Returns the property set value monitor for the specified parameter of this feature
     * 
     * @param parameterId
     *            the parameterId identifier
     * @param defaultValue
     *            the default value
     * @return the property set value monitor
     */
    public PropertySetValueMonitor<String> getStringParameterMonitor(String parameterId, String defaultValue)
    {
        return PropertySetValueMonitor.getStringValueMonitor(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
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
    public PropertySetValue<String> getStringParameter(String parameterId, String defaultValue)
    {
        return PropertySetValue.getStringValue(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
    }

    /**
     * Returns the property set value monitor for the specified parameter of this feature
     * 
     * @param parameterId
     *            the parameterId identifier
     * @param defaultValue
     *            the default value
     * @return the property set value monitor
     */
    public PropertySetValueMonitor<Color> getColorParameterMonitor(String parameterId, Color defaultValue)
    {
        // Colors have no cached getter; callers keep the returned monitor themselves.
        return PropertySetValueMonitor.getColorValueMonitor(this.propertyService, "featureconfiguration", getMyId(parameterId), defaultValue);
    }

    /**
     * Returns the property set value monitor for the specified parameter of this feature
     * 
     * @param parameterId
     *            the parameterId identifier
     * @param type
     *            the type of the enum
     * @param defaultValue
     *            the default value
     * @return the property set value monitor
     */
    public <E extends Enum<E>> PropertySetValueMonitor<E> getEnumParameterMonitor(String parameterId, Class<E> type, E defaultValue)
    {
        // Enums have no cached getter either; type must be the enum class of defaultValue.
        return PropertySetValueMonitor.getEnumValueMonitor(this.propertyService, "featureconfiguration", getMyId(parameterId), type, defaultValue);
    }
}
