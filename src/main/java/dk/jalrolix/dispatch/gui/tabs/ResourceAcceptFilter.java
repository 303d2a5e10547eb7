package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Functional interface for accepting resources
 *
 * @param <R> Resource type
 */
@FunctionalInterface
public interface ResourceAcceptFilter<R extends AbstractResource> {
    /**
     * Returns true when r should be kept.
     */
    boolean accept(R r);
}
