/*
 * Supplies the build version and the product variant. The version is the versionName entry of the
 * versioninjection.properties classpath resource, reshaped for display by a regex, and the variant
 * is static state set through setVariant.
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

	// Product variants. CuraPlan is the default variant.
	public static enum Variant {
		CuraPlan, PlanAPrivat, PlanAService
	}

	/**
	 * Example: plana-2.3+cura5-12-abcdef12 gives version 2.3, cura cura5 and git 12-abcdef12; the
	 * cura and git groups are optional.
	 */
	private static final Pattern versionPattern = Pattern.compile(
			"[a-zA-Z-]+-(?<version>[^+]+)(\\+(?<cura>[a-zA-Z]+[^-]*))?(-(?<git>\\d+-.{8,10}(\\.dirty)?))?");

	private static Variant variant; // set using setVariant

	public static void setVariant(Variant variant) {
		Release.variant = variant;
	}

	public static String getVersionName() {
		Properties props = new Properties();
		try {
			props.load(Release.class.getClassLoader().getResourceAsStream("versioninjection.properties"));
		} catch (Exception e) {
		} // a missing file falls back to the default version name
		return props.getProperty("versionName", "local-build-no-version");
	}

	public static String getPresentationVersionName() {
		return getPresentationVersionName(getVersionName());
	}

	/**
	 * Without a +cura part the greedy version group absorbs any git suffix; the default
	 * local-build-no-version presents as version, and input that does not match comes back
	 * unchanged.
	 */
	public static String getPresentationVersionName(String fullVersion) {
		Matcher m = versionPattern.matcher(fullVersion);
		if (m.matches()) {
			String mainVersion = m.group("version"); // major minor
			String curaAPI = m.group("cura");
			String git = m.group("git"); // (human-meaningful id + git specific id dirty marker)

			String version = git != null ? String.format("%s-%s", mainVersion, git) : mainVersion;

			// Uses the raw field, so an unset variant skips this form; the example above gives
			// cura5 (2.3-12-abcdef12).
			if (variant == Variant.CuraPlan && curaAPI != null) {
				return String.format("%s (%s)", curaAPI, version);
			}

			return String.format("%s", version);
		}
		return fullVersion;
	}

	public static Variant getVariant() {
		return Optional.ofNullable(variant).orElse(Variant.CuraPlan); // per default is Cura Plan
	}

	public static String getVariantName() {
		// Falls back to plana rather than to the CuraPlan name that getVariant uses as its
		// default.
		return Optional.ofNullable(variant).map(v -> v.name()).orElse("plana");
	}
}
