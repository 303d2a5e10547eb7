/*
 * Builds VersionModifier objects from a base version, an editor string and a tentative flag.
 * Overloads that take a string editor prefix it with systemId through
 * Version.encodeEditorWithSystem. Overloads that take an original modifier or a side-effect
 * version reuse that editor as it is. When no flag is passed, tentative comes from the original
 * modifier or from the base version.
 */
package dk.jalrolix.dispatch.version;

/**
 * The modifier factory requires an editor name. In a communicating setting, the
 * editor name should include information about the system component the editor
 * operates within. 
 * 
 */
public class DefaultVersionModifierFactory<R extends AbstractResource> implements VersionModifierFactory<R> {

    private final String systemId;

    public DefaultVersionModifierFactory(String systemId) {
        this.systemId = systemId;
    }

    public VersionModifier getVersionModifier(String editor) {
        String encodedEditor = Version.encodeEditorWithSystem(systemId, editor);
        // With no resource to take a version from, the null version serves as the base.
        return getVersionModifier(Version.getNullVersion(), encodedEditor);
    }

    public VersionModifier getVersionModifier(R r, String editor) {
        String encodedEditor = Version.encodeEditorWithSystem(systemId, editor);
        return getVersionModifier(r.getVersion(), encodedEditor);
    }

    @Override
    public VersionModifier getVersionModifier(Version.Users user) {
        // This goes through the public String overload, so unlike the other Users overloads the
        // enum name gets the systemId prefix.
        return getVersionModifier(user.name());
    }

    @Override
    public VersionModifier getVersionModifier(R r, Version.Users user) {
        // The enum name is passed straight through, without the systemId prefix.
        return getVersionModifier(r.getVersion(), user.name());
    }

    @Override
    public VersionModifier getVersionModifier(R r, VersionModifier originalModifier) {
        return getVersionModifier(r.getVersion(), originalModifier.getNewEditor(), originalModifier.isTentative());
    }

    @Override
    public VersionModifier getVersionModifier(R r, VersionModifier originalModifier, boolean tentative) {
        return getVersionModifier(r.getVersion(), originalModifier.getNewEditor(), tentative);
    }

    @Override
    public VersionModifier getVersionModifier(R r, Version sideEffectOf) {
        // The editor of the side-effect version is kept, while tentative comes from r's own
        // version.
        return getVersionModifier(r.getVersion(), sideEffectOf.getEditor());
    }

    @Override
    public VersionModifier getVersionModifier(R r, Version sideEffectOf, boolean tentative) {
        return getVersionModifier(r.getVersion(), sideEffectOf.getEditor(), tentative);
    }

    private static VersionModifier getVersionModifier(Version version, String editor) {
        // Inherits tentative from the base version.
        return getVersionModifier(version, editor, version.isTentative());
    }

    public static VersionModifier getVersionModifier(Version version, String editor, boolean tentative) {
        // Public and static, so it can be called without a factory instance. It applies no editor
        // encoding.
        return new VersionModifier(version, editor, tentative);
    }

    @Override
    public VersionModifier getVersionModifier(Version version, Version.Users user) {
        return getVersionModifier(version, user.name());
    }
}
