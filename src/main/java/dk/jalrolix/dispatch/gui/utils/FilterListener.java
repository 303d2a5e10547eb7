package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.gui.Filter;

/**
 * Single-method interface, so a filter handler can be given as a lambda.
 */
@FunctionalInterface
public interface FilterListener {
    /**
     * Called when a filter has been set or changed.
     *
     * @param filter the new filter
     */
    void filterChanged(Filter filter);
}
