/*
 * Keeps one decoded property value in step with a property service. The constructor registers a
 * cache-refresh handler. Each refresh event for the watched set re-reads the property, stores it
 * through the inherited setValue, and passes the resulting value to an optional callback. The
 * static factories build anonymous subclasses that differ only in how decodeValue turns the raw
 * string into the value type. Call close to unregister; without a service no handler is registered
 * and the value stays as constructed.
 */
package dk.jalrolix.dispatch.property;

import dk.jalrolix.dispatch.version.VersionRefreshIdEvent;
import dk.au.perpos.core.events.EventHandler;

import java.awt.Color;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * This is a convenience class to monitor a property service along with a local
 * in-memory cache
 * 
 * @param <T>
 *            the decoded value type
 */
public abstract class PropertySetValueMonitor<T> extends PropertySetValue<T> {
    /**
     * The single registered listener; null means changes update the value silently. Setting a new
     * callback replaces the previous one.
     */
    Consumer<T> myCallback;

    /**
     * May be null, in which case no handler is registered and close does nothing.
     */
    private PropertyService propertyService;

    private EventHandler<VersionRefreshIdEvent<PropertySet>> handler = (s, r) -> {
        String id = r.getUpdatedId();
        // Events for other property sets on the same service are ignored.
        if (id.equals(propertySetId)) {
            PropertySet ps = propertyService.getResource(id);
            String newValue = ps.getProperty(propertyId);
            // Objects.equals also treats null as a value, so a property that disappears (raw value
            // becomes null) still counts as a change, while an unchanged string such as "5" to "5"
            // fires nothing.
            if (!Objects.equals(rawValue, newValue)) {
                setValue(newValue);
                if (myCallback != null) {
                    myCallback.accept(value);
                }
            }
        }
    };

    public PropertySetValueMonitor(PropertyService propertyService, String propertySetId, String propertyId, T defaultValue) {
        super(propertyService, propertySetId, propertyId, defaultValue);
        this.propertyService = propertyService;
        if (propertyService != null) {
            // The handler field is already initialised here, because field initialisers run right
            // after the super call and before the rest of the constructor body.
            propertyService.resourceUpdated().addCacheRefreshHandler(handler);
        }
    }

    public static PropertySetValueMonitor<Boolean> getBooleanValueMonitor(PropertyService propertyService, String propertySetId,
            String propertyId, Boolean defaultValue) {
        return new PropertySetValueMonitor<Boolean>(propertyService, propertySetId, propertyId, defaultValue) {
            @Override
            protected Boolean decodeValue(String v) {
                return decodeBoolean(v);
            }
        };
    }

    /**
     * Same as the plain Boolean monitor, but the caller-supplied decoder replaces decodeBoolean
     * for every raw value read.
     */
    public static PropertySetValueMonitor<Boolean> getBooleanValueMonitor(PropertyService propertyService, String propertySetId,
            String propertyId, Boolean defaultValue, Function<String, Boolean> decoder) {
        return new PropertySetValueMonitor<Boolean>(propertyService, propertySetId, propertyId, defaultValue) {
            @Override
            protected Boolean decodeValue(String v) {
                return decoder.apply(v);
            }
        };
    }

    public static PropertySetValueMonitor<Integer> getIntegerValueMonitor(PropertyService propertyService, String propertySetId,
            String propertyId, Integer defaultValue) {
        return new PropertySetValueMonitor<Integer>(propertyService, propertySetId, propertyId, defaultValue) {
            @Override
            protected Integer decodeValue(String v) {
                return decodeInteger(v);
            }
        };
    }

    public static PropertySetValueMonitor<Long> getLongValueMonitor(PropertyService propertyService, String propertySetId, String propertyId,
            Long defaultValue) {
        return new PropertySetValueMonitor<Long>(propertyService, propertySetId, propertyId, defaultValue) {
            @Override
            protected Long decodeValue(String v) {
                return decodeLong(v);
            }
        };
    }

    public static PropertySetValueMonitor<Double> getDoubleValueMonitor(PropertyService propertyService, String propertySetId,
            String propertyId, Double defaultValue) {
        return new PropertySetValueMonitor<Double>(propertyService, propertySetId, propertyId, defaultValue) {
            @Override
            protected Double decodeValue(String v) {
                return decodeDouble(v);
            }
        };
    }

    public static PropertySetValueMonitor<String> getStringValueMonitor(PropertyService propertyService, String propertySetId,
            String propertyId, String defaultValue) {
        return new PropertySetValueMonitor<String>(propertyService, propertySetId, propertyId, defaultValue) {
            @Override
            protected String decodeValue(String v) {
                return decodeString(v);
            }

        };
    }

    public static PropertySetValueMonitor<Color> getColorValueMonitor(PropertyService propertyService, String propertySetId,
            String propertyId, Color defaultValue) {
        return new PropertySetValueMonitor<Color>(propertyService, propertySetId, propertyId, defaultValue) {
            @Override
            protected Color decodeValue(String v) {
                return decodeColor(v);
            }

        };
    }

    /**
     * The enum class is captured so decodeEnum can resolve the raw string to a constant of that
     * type.
     */
    public static <E extends Enum<E>> PropertySetValueMonitor<E> getEnumValueMonitor(PropertyService propertyService,
            String propertySetId, String propertyId, Class<E> type, E defaultValue) {
        return new PropertySetValueMonitor<E>(propertyService, propertySetId, propertyId, defaultValue) {
            @Override
            protected E decodeValue(String v) {
                return decodeEnum(v, type);
            }

        };
    }

    public void setCallback(Consumer<T> callback) {
        this.myCallback = callback;
    }

    public void setAndFireCallback(Consumer<T> callback) {
        this.myCallback = callback;
        // Fires once straight away with the current value, so callback must not be null here,
        // unlike with setCallback.
        callback.accept(value);
    }

    /**
     * Stops monitoring: the value no longer follows changes of the property set.
     */
    public void close() {
        if (propertyService != null) {
            // Removes the same handler instance added in the constructor; later refreshes no
            // longer change the value or fire the callback.
            propertyService.resourceUpdated().removeCacheRefreshHandler(handler);
        }
    }

    public void triggerCallback() {
        // Lets a caller push the current value to the listener on demand, without waiting for a
        // change event.
        if (myCallback != null) {
            myCallback.accept(value);
        }
    }

}
