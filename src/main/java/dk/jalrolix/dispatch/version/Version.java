package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.resource.ResourceBranchFilter;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Encapsulates versioning information for resources, such as version number,
 * date for last version, and which user/script made the changes.
 *
 */
public class Version implements Comparable<Version> {

    private static final String EMPLOYEE_ID = "employeeId";
    private static final String SYSTEM_ID = "systemId";

    public static final String SYSTEM_ID_SERVER = "server";
    public static final String SYSTEM_ID_CLIENT = "client";
    public static final String SYSTEM_ID_APP = "app";

    /**
     * The state of the version.
     */
    public static enum State {
        Created,
        Modified,
        Deleted;
    }

    /**
     * Users with a special meaning for how versions are interpreted.
     */
    public static enum Users {
        migration,
        console,
        sympa,
        cura,
        sync,
        service,
        manager,
        curasync,
        booking
        ;
    }

    private long version;
    private Date modified;
    private String editor;
    private State state;
    private boolean tentative;
    private Supplier<Boolean> processing;

    /**
     * Constructs a version.
     *
     * @param version the version id
     * @param modified the time of the last update
     * @param editor the user doing the last update
     * @param state the state of the resource with this version
     * @param tentative true for tentative resources, otherwise firm versions
     */
    public Version(long version, Date modified, String editor, State state, boolean tentative) {
        this.version = version;
        this.modified = modified;
        this.editor = editor;
        this.state = state;
        this.tentative = tentative;
    }

    /**
     * The editor must not be null. It counts as system-encoded only when it is a JSON object with
     * at least one property, as written by encodeEditorWithSystem.
     */
    public final static boolean isSystemEncoded(String editor) {
        return editor.trim().startsWith("{") && !ResourceUtil.decodeProperties(editor).isEmpty();
    }

    private final static String decodeSystem(String editor) {
        if (isSystemEncoded(editor))
            return ResourceUtil.decodeProperties(editor).get(SYSTEM_ID);
        else
            return null;
    }

    private final static String decodeEditor(String editor) {
        if (isSystemEncoded(editor))
            return ResourceUtil.decodeProperties(editor).get(EMPLOYEE_ID);
        else
            return editor;
    }

    /**
     * Return the string encoding for an editor and its system
     * @param system the system id
     * @param editor the id of the editor
     * @return encoded string for editor
     */
    public final static String encodeEditorWithSystem(String system, String editor) {
        // For example system "app" with editor "e1" encodes to a JSON object holding systemId
        // "app" and employeeId "e1".
        Map<String, String> properties = new TreeMap<>();
        properties.put(SYSTEM_ID, system);
        properties.put(EMPLOYEE_ID, editor);
        return ResourceUtil.encodeProperties(properties);
    }

    public static boolean isAnyUser(String editor) {
        // Matching is exact and case-sensitive against the enum names.
        return Stream.of(Users.values()).anyMatch(u->u.name().equals(editor));
    }

    public static <R extends AbstractResource> int compare(R r1, R r2) {
        return r1.getVersion().compareTo(r2.getVersion());
    }

    /**
     * Constructs an empty version.
     * @return the empty version
     */
    public static Version getNullVersion() {
        return getNullVersion(State.Created);
    }

    public static Version getNullVersion(Date modified) {
        // Null versions have id 0, which isNull tests for, and the literal editor "null".
        return new Version(0, modified, "null", Version.State.Created, false);
    }

    public static Version getNullVersion(State state) {
        return new Version(0, new Date(), "null", state, false);
    }

    public static Version getNullVersion(String editor, State state) {
        return new Version(0, new Date(), editor, state, false);
    }

    public static Version getDeletedVersion(Version v, boolean tentative) {
        // Keeps the id, time and editor of v; only the state, and the given tentative flag,
        // change.
        return new Version(v.getId(), v.getModified(), v.getEditor(), Version.State.Deleted, tentative);
    }

    public static Version getNewest(Version v1, Version v2) {
        if (v1 == null) {
            return v2;
        }
        if (v2 == null) {
            return v1;
        }
        // On equal version ids v1 is returned.
        return v1.isBefore(v2) ? v2 : v1;
    }

    /**
     * Returns the version identifier.
     * @return version id
     */
    public long getId() {
        return version;
    }

    public String getIdAsString() {
        return Long.toString(version);
    }

    /**
     * Returns the timestamp for the last update.
     * @return the last modified time
     */
    public Date getModified() {
        return modified;
    }

    /**
     * Returns the user responsible for the last update.
     * @return the last user
     */
    public String getEditor() {
        return editor;
    }

    /**
     * Returns the state of the resource with respect to this version.
     * @return the state
     */
    public State getState() {
        return state;
    }

    /**
     * Returns true if the version refers to a tentative version on the tentative branch.
     * @return true if a tentative version, false if on trunk
     */
    public boolean isTentative() {
        return tentative;
    }

    /**
     * Returns the branch for this version.
     * @return the branch
     */
    public ResourceBranchFilter getBranch() {
        return TentativeFilter.getBranch(tentative);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(version);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality, ordering and hash depend only on the version number. State, editor, time and
        // the tentative flag are ignored, so 5 Created equals 5 Deleted.
        return obj instanceof Version && compareTo((Version)obj)==0;
    }

    public boolean isBefore(Version other) {
        return compareTo(other) < 0;
    }

    public boolean isBeforeOrEquals(Version other) {
        return compareTo(other) <= 0;
    }

    /**
     * Tests if the version is an empty version.
     * @return true if an empty version, else false
     */
    public boolean isNull() {
        return version==0;
    }

    @Override
    public int compareTo(Version that) {
        return Long.compare(this.version, that.version);
    }

    @Override
    public String toString() {
        return ""+version+" "+state+" ("+editor+")";
    }

    /**
     * Tests if this versions marks a deleted resource.
     * @return true if marked as deleted, false if marked as active.
     */
    public boolean isDeleted() {
        return state == State.Deleted;
    }

    /**
     * Returns if any processing involved with this version is still ongoing.
     * @return true if processing is ongoing, false if finished
     */
    public boolean isProcessing() {
        // False when no supplier has been set.
        return processing != null ? processing.get() : false;
    }

    /**
     * Sets the processing state of the version.
     * @param supplier the processing state
     */
    public void setProcessing(Supplier<Boolean> supplier) {
        processing = supplier;
    }

    /**
     * Returns the editor id only, if the version has an encoded representation.
     * @return the editor id
     */
    public String getEditorId() {
        return decodeEditor(editor);
    }

    public String getEditorSystem() {
        return decodeSystem(editor);
    }

    /**
     * Tests if the editor of this version is the given user.
     * @return true if the version has been done by the given user
     */
    public boolean isUser(Users user) {
        // Compares against the decoded employee id, so system-encoded editors match too.
        return user.name().equals(getEditorId());
    }

}
