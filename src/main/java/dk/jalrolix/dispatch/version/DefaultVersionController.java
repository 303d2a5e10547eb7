/*
 * Keeps an in-memory version counter that starts at the null version. It issues each new version
 * with an id one above the current, stamped with the current time.
 */
package dk.jalrolix.dispatch.version;

import java.util.Date;

public class DefaultVersionController implements VersionController {

    private Version currentVersion;

    public DefaultVersionController() {
        this.currentVersion = Version.getNullVersion();
    }
    
    @Override
    public synchronized Version getNewVersion(String editor, Version.State state, boolean tentative) {
        // Synchronized, so concurrent callers each get a distinct id and the counter advances by
        // one per call.
        currentVersion = new Version(currentVersion.getId() + 1, new Date(), editor, state,tentative);
        return currentVersion;
    }

    @Override
    public synchronized void setCurrentVersion(Version newCurrentVersion) {
        // Only a newer version replaces the current one. An older or equal version is ignored.
        if (currentVersion == null || currentVersion.isBefore(newCurrentVersion)) {
            currentVersion = newCurrentVersion;
        }
    }

    @Override
    public Version getCurrentVersion() {
        return currentVersion;
    }

}
