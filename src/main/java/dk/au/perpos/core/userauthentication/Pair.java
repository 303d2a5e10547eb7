/*
 * Holds two values set once at construction. Nulls are accepted, and the getters return the stored
 * references, so mutable values can still change.
 */
package dk.au.perpos.core.userauthentication;

/**
 * Immutable pair of two values, e.g. a user and its token.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
