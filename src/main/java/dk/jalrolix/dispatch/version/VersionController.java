package dk.jalrolix.dispatch.version;

/**
 * Interface definition for a class capable of incrementing a version-id for resources, e.g., when created or updated.
 *
 */
public interface VersionController {

    /**
     * Sets the current version, from which new versions are created.
     * Can potentially be called multiple times.
     */
    public void setCurrentVersion(Version currentVersion);

    /**
     * The version controller may use the current version to create new version
     * ids which may only become visible upon an operation completes.
     * @param editor the editor for the given version
     * @param state the state of the resource with the new version
     * @param tentative if this version is tentative or a firm resource
     * @return the version
     */
    public Version getNewVersion(String editor, Version.State state, boolean tentative);

    /**
     * Returns the current version.
     * @return the current version
     */
    public Version getCurrentVersion();
}
