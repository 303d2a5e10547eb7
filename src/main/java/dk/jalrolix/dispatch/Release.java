/*
 * Reads the build's version name from a classpath properties file and turns it into comparable
 * version numbers or a display string. A regex splits the full name into a main version, an
 * optional "+" API part and an optional git part. The nested record parses and compares
 * major.minor.patch. A process-wide variant, set via setVariant, decides whether the API part
 * prefixes the display string and what getVariant and getVariantName report.
 */
package dk.jalrolix.dispatch;

import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Release {

  public static final String HTTP_HEADER_VERSION = "PlanA-Version";
  public static final String HTTP_HEADER_VARIANT = "PlanA-Variant";
  public static final String HTTP_HEADER_PLATFORM = "PlanA-Platform";

  public enum Variant {
    CuraPlan,
    PlanAPrivat,
    PlanAService
  }

  /**
   * Full version name: a name prefix, the main version, an optional "+" part and an optional git part,
   * e.g. name-1.2.3+api-1003-afed7f8fff.dirty
   */
  private static final Pattern versionPattern = Pattern.compile("[a-zA-Z-]+-(?<version>[^+]+)(\\+(?<cura>[a-zA-Z]+[^-]*))?(-(?<git>\\d+-.{8,10}(\\.dirty)?))?"); // The build-metadata is the API number

  /**
   * Null until setVariant is called. While null, getVariant reports CuraPlan and getVariantName
   * reports plana, but getPresentationVersionName reads the field directly and adds no API prefix.
   */
  private static Variant variant;

  public record Version(int major, int minor, int patch) {
    private static final Pattern mainVersionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)"); // 1.2.3

    /**
     * Uses find, so the first x.y.z anywhere in the text counts; for example, 1.2.3-rc gives
     * 1.2.3. A string with fewer than three numeric parts gives null.
     */
    public static Version parse(String versionString) {
      Matcher matcher = mainVersionPattern.matcher(versionString);
      if (matcher.find()) {
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        int patch = Integer.parseInt(matcher.group(3));
        return new Version(major, minor, patch);
      } else {
        return null;
      }
    }

    /**
     * Compares major, then minor, then patch; for example, 1.3.0 is at least 1.2.9, and 1.2.3 is
     * at least 1.2.3.
     */
    public boolean isAtLeast(Version other) {
      if (this.major > other.major) {
        return true;
      }
      if (this.major < other.major) {
        return false;
      }
      if (this.minor > other.minor) {
        return true;
      }
      if (this.minor < other.minor) {
        return false;
      }
      return this.patch >= other.patch;
    }

    /**
     * Uses the same ordering as isAtLeast but is strict on patch, so equal versions such as 1.2.3
     * and 1.2.3 return false.
     */
    public boolean isAfter(Version other) {
      if (this.major > other.major) {
        return true;
      }
      if (this.major < other.major) {
        return false;
      }
      if (this.minor > other.minor) {
        return true;
      }
      if (this.minor < other.minor) {
        return false;
      }
      return this.patch > other.patch;
    }
  }

  public static void setVariant(Variant variant) {
    Release.variant = variant;
  }
  public static String getVersionName() {
    Properties props = new Properties();
    // A missing file makes getResourceAsStream return null. The resulting exception, like any load
    // failure, is swallowed, so the default name is returned.
    try {props.load(Release.class.getClassLoader().getResourceAsStream("versioninjection.properties"));} catch(Exception e){}
    return props.getProperty("versionName", "local-build-no-version");
  }

  public static String getPresentationVersionName() {
    return getPresentationVersionName(getVersionName());
  }

  /**
   * Returns null when the name does not fit the pattern or its main part lacks x.y.z. The default
   * local-build-no-version does match, with version "version", and so also gives null.
   */
  public static Version getVersion(String fullVersion) {
    Matcher m = versionPattern.matcher(fullVersion);
    if (m.matches()) {
      return Version.parse(m.group("version"));
    }
    return null;
  }

  /**
   * Get the version name in a presentable way, i.e. <var>0.1.34 or 0.1.34-1003-afed7f8fff.dirty, prefixed by the API version for CuraPlan</var>
   * @param fullVersion Full version including git versioning
   * @return The presentable version
   */
  public static String getPresentationVersionName(String fullVersion) {
    // For name-1.2.3+api-1003-afed7f8fff.dirty the groups are 1.2.3, api and
    // 1003-afed7f8fff.dirty. That gives api (1.2.3-1003-afed7f8fff.dirty) for CuraPlan and just
    // the part in parentheses otherwise. Without a "+" part, the greedy version group also takes
    // any git suffix, so git is null but the output text is the same.
    Matcher m = versionPattern.matcher(fullVersion);
    if (m.matches()) {
      String mainVersion = m.group("version");
      String curaAPI = m.group("cura");
      String git = m.group("git");
      String version = git != null ? String.format("%s-%s", mainVersion, git) : mainVersion;
      if (Release.variant == Variant.CuraPlan && curaAPI != null) {
        return String.format("%s (%s)", curaAPI, version);
      } else {
        return String.format("%s", version);
      }
    } else {
      // Can't know, just presenting it as is
      return fullVersion;
    }
  }

  public static Variant getVariant() {
    return Optional.ofNullable(variant).orElse(Variant.CuraPlan);
  }
  public static String getVariantName() {
    return Optional.ofNullable(variant).map(Variant::name).orElse("plana");
  }
}
