package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.gui.ViewConfiguration;

/**
 * Single-method interface, so a view-change handler can be given as a lambda.
 */
@FunctionalInterface
public interface ViewConfigurationListener {
    /**
     * Called when the view configuration has changed.
     *
     * @param viewConfiguration the new view configuration
     */
    void changedView(ViewConfiguration viewConfiguration);
}
