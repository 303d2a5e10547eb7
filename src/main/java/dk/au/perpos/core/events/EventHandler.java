/*
 * Callback that receives the sender and the arguments of a raised event.
 */
package dk.au.perpos.core.events;

@FunctionalInterface
public interface EventHandler<T extends EventArgs> {
	void handle(Object sender, T eventArgs);
}
