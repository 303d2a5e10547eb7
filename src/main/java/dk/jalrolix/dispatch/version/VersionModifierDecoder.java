package dk.jalrolix.dispatch.version;

/**
 * Base class for extracting versioning information provided with resources.
 */
public class VersionModifierDecoder {

    public static VersionModifier decode(Version v) {
        // The editor and tentative flag come from the given version itself, and the new
        // modification time is the time of decoding.
        return new VersionModifier(v, v.getEditor(), v.isTentative());
    }

}
