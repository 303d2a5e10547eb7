/*
 * Event arguments carrying one typed value, returned unchanged by getValue.
 */
package dk.au.perpos.core.events;

public class ValueEventArgs<T> implements EventArgs {
	private final T value;

	public ValueEventArgs(T value) {
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}
}
