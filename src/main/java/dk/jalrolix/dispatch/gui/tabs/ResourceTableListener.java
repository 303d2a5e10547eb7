package dk.jalrolix.dispatch.gui.tabs;

/**
 * Callback interface that notify about resource table events
 * 
 */
public interface ResourceTableListener {

    /**
     * Refresh indication changed
     * @param refreshing whether the table is refreshing
     */
    void refreshStateChanged(boolean refreshing);

}
