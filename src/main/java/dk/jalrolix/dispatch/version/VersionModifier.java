package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.resource.ResourceBranchFilter;

import java.util.Date;
import java.util.Objects;

/**
 * Container for decoded information for how a resource update should be applied,
 * such as the expected version, branch, and editor.
 *
 */
public class VersionModifier {

    private final Version currentVersion;

    private final boolean tentative;

    private final Date modified;

    private final String editor;

    /**
     * Checks the encoded version against a resource in the context of this object.
     * @param r the resource to check
     * @throws VersionException if the version does not match the current version of the resource
     */
    public void checkVersion(AbstractResource r) throws VersionException {
        Version versionId = r.getVersion();
        // Uses Version.equals, so only version numbers are compared; both being null also passes.
        // The resource goes into the exception so callers can retrieve it with
        // VersionException.getResource.
        if (!Objects.equals(versionId, currentVersion)) {
            throw new VersionException(
                "Version mismatch, id="+
                r.getId()+
                ", currentVersion="+
                versionId+
                ", givenVersion="+
                (currentVersion == null ? null : getLastVersionId()),
                r);
        }
    }

    /**
     * False by default; setPropagateException must be called to enable it.
     */
    private boolean propagateException = false;

    protected VersionModifier(Version currentVersion, String editor, boolean tentative) {
        this.currentVersion = currentVersion;
        // The new modification time is taken once, when the modifier is built, not when it is
        // applied.
        this.modified = new Date();
        this.editor = editor;
        this.tentative = tentative;
    }

    public long getLastVersionId() {
        return currentVersion.getId();
    }

    public Date getNewModified() {
        return this.modified;
    }

    public String getNewEditor() {
        return this.editor;
    }

    public boolean isTentative() {
        return tentative;
    }

    public ResourceBranchFilter getBranch() {
        return TentativeFilter.getBranch(tentative);
    }

    /**
     * Sets whether exceptions should be propagated.
     * @param b true to propagate exceptions
     */
    public void setPropagateException(boolean b) {
        propagateException = b;
    }

    /**
     * Returns if exceptions should stop resource edits.
     * @return true to propagate
     */
    public boolean propagateException() {
        return propagateException;
    }

}
