/*
 * Wraps a resource reference to a qualification, whose properties may carry a level, a
 * documentation url, an acquired date and an expiry. The level id is read from the properties
 * once, at construction. hashCode and toString include the level, and sameLevel compares levels
 * null-safely.
 */
package dk.jalrolix.dispatch.qualifications;

import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class QualificationReference extends ResourceReference {

    public static final String PROPERTY_QUALIFICATION_LEVEL = "level";

    public static final String PROPERTY_QUALIFICATION_DOCUMENTATION_URL = "url";

    public static final String PROPERTY_QUALIFICATION_AQUIRED = "aquired";

    public static final String PROPERTY_QUALIFICATION_EXPIRE = "expire";

    private String levelId;

    public static String toString(Qualification q, QualificationReference qr) {
        // Falls back to "?" when the qualification or its name is missing. For example, a
        // qualification named "Welding" with level "2" renders as "Welding [2]".
        String s = "?";
        if (q != null && q.getName() != null) {
            s = q.getName();
        }
        if (qr != null && qr.getLevel() != null) {
            s += " [" + qr.getLevel() + "]";
        }
        return s;
    }

    public QualificationReference(String referenceId) {
        this(referenceId, new TreeMap<>());
    }

    public QualificationReference(String referenceId, Map<String, String> properties) {
        super(referenceId, properties);
        // The level is copied here, so later edits to the property map do not change getLevel.
        levelId = getProperty(PROPERTY_QUALIFICATION_LEVEL);
    }

    public QualificationReference(ResourceReference rr) {
        this(rr.getReferenceId(), rr.getProperties());
    }

    public String getLevel() {
        return levelId;
    }

    @Override
    public int hashCode() {
        // The level only affects the hash when it is set, so a reference without a level hashes
        // like its base reference.
        int h = super.hashCode();
        if (levelId != null) {
            h = 31 * h + levelId.hashCode();
        }
        return h;
    }

    public boolean sameLevel(QualificationReference other) {
        return Objects.equals(levelId, other.levelId);
    }

    @Override
    public String toString() {
        String s = super.toString();
        if (levelId != null) {
            s += "[" + levelId + "]";
        }
        return s;
    }

}
