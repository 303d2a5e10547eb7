/*
 * Searches for elements of type E that match a value of type V.
 */
package dk.jalrolix.dispatch.gui.utils;

import java.util.Collection;

public interface Searchable<E,V>  {
    Collection<E> search(V predicate);
}
