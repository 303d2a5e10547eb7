package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * An interface for listeners to a {@link ResourceComboBox}.
 * 
 *
 * @param <R>
 *            type of resource
 */
public interface ResourceSelectionListener<R extends AbstractResource> {

    /**
     * A resource was selected in a resource combo box.
     * 
     * @param resource
     *            selected resource
     */
    public void resourceSelected(R resource);
}
