/*
 * Declares a factory that produces VersionModifier objects from a user set, a resource, an
 * existing modifier or a Version, with some overloads taking a useClock flag; the resource
 * parameter is typed to the AbstractResource subtype R.
 */
package dk.jalrolix.dispatch.version;

public interface VersionModifierFactory<R extends AbstractResource> {
  public VersionModifier getVersionModifier(Version.Users users);
  public VersionModifier getVersionModifier(R resource, Version.Users users);
  public VersionModifier getVersionModifier(R resource, VersionModifier versionModifier);
  public VersionModifier getVersionModifier(R resource, VersionModifier versionModifier, boolean useClock);
  public VersionModifier getVersionModifier(R resource, Version version);
  public VersionModifier getVersionModifier(R resource, Version version, boolean useClock);
  public VersionModifier getVersionModifier(Version version, Version.Users users);
}
