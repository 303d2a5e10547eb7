/*
 * Declares subscribe and unsubscribe operations for handlers of type T.
 */
package dk.au.perpos.core.events;

/**
 * An event that handlers can subscribe to and unsubscribe from.
 *
 * @param <T> the handler type
 */
public interface Event<T> {

	void addHandler(T handler);

	void removeHandler(T handler);
}
