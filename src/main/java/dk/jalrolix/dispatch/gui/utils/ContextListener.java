package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;

/**
 * Single-method interface, so a focus handler can be given as a lambda.
 */
@FunctionalInterface
public interface ContextListener {
    /**
     * Called when the focus has moved to a resource and date.
     *
     * @param resource the focused resource, or null when the focus is outside the user's groups
     * @param date the focused date
     */
    void focusOn(AbstractResource resource, LocalDate date);
}
