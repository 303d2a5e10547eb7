/*
 * Builds orderings recursively: each item in turn becomes the head and is put in front of every
 * ordering of the remaining items.
 */
package dk.jalrolix.dispatch.gui.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * All orderings of a list, produced lazily one at a time.
 */
public class Permutations {

	/**
	 * Every ordering of the items, each as a stream. n items give n! orderings; an empty list gives
	 * one empty ordering. For example [a, b] gives [a, b] and [b, a].
	 */
	public static <T> Stream<Stream<T>> of(List<T> items) {
		if (items.isEmpty()) {
			return Stream.of(Stream.empty());
		}
		return IntStream.range(0, items.size()).boxed().flatMap(i -> {
			// A fresh copy for each head keeps the caller's list unchanged and each branch
			// independent.
			List<T> rest = new ArrayList<>(items);
			// The int cast selects remove by index; the boxed Integer would otherwise call remove
			// by object.
			T head = rest.remove((int) i);
			return of(rest).map(p -> Stream.concat(Stream.of(head), p));
		});
	}
}
