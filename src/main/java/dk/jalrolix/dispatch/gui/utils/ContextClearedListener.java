package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Single-method interface, so a focus-cleared handler can be given as a lambda.
 */
@FunctionalInterface
public interface ContextClearedListener {
    /**
     * Called when the focus on a resource of the given type has been cleared.
     *
     * @param resourceType the type of resource that lost focus
     */
    void focusCleared(Class<? extends AbstractResource> resourceType);
}
