/*
 * setElement and getElement(Class) use the class name as key, so getElement(String) called with
 * that same name finds the same element.
 */
package dk.jalrolix.dispatch.gui.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of pluggable GUI elements, keyed by name. A variant of the client sets its
 * own implementation (for example a visit dialog factory) under the interface it implements.
 */
public class ConfigurationManager {
    /**
     * A ConcurrentHashMap rejects null keys and values, so registering a null element throws.
     */
    private static final Map<String, Object> elements = new ConcurrentHashMap<>();

    /**
     * Registers an element under the class name of the given type, replacing any earlier one.
     */
    public static <T> void setElement(Class<T> type, T element) {
        elements.put(type.getName(), element);
    }

    /**
     * The element registered under the given type, or null when none is.
     */
    public static <T> T getElement(Class<T> type) {
        // type.cast lets a null result through and throws only when the stored object is not of
        // that type.
        return type.cast(elements.get(type.getName()));
    }

    /**
     * The element registered under the given name, or null when none is.
     */
    public static Object getElement(String name) {
        return elements.get(name);
    }
}
