package dk.jalrolix.dispatch.gui.utils;

import java.util.Collection;

/**
 * Told the selected resource groups after the group selection has changed.
 */
public interface ResourceGroupListener {
    /**
     * Called when the selected resource groups have changed.
     *
     * @param groups the selected group ids
     * @param source the controller that changed them
     */
    void groupsChanged(Collection<String> groups, Object source);
}
