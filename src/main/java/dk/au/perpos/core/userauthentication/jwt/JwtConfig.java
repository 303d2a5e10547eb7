/*
 * Reads the JWT and session-mode properties once, applies defaults, and refuses to build a
 * configuration that would leave no login mode or would sign with a short HS256 secret.
 * fromProperties is the only way to create an instance: it reads every value first, then runs the
 * startup checks. The private constructor only stores values, and the getters hand them unchanged
 * to the issuer and validator.
 */
package dk.au.perpos.core.userauthentication.jwt;

import dk.jalrolix.dispatch.util.PropertyUtils;

import java.nio.charset.StandardCharsets;

/**
 * JWT configuration.
 */
public final class JwtConfig {

    /**
     * Minimum HS256 secret length in bytes. RFC 7518 §3.2 requires a key at
     * least as long as the HMAC output; for SHA-256 that is 32 bytes (256 bits).
     */
    static final int MIN_HS256_SECRET_BYTES = 32;

    public static final String P_JWT_ENABLED = "auth.jwt.enabled";
    public static final String P_LEGACY_ENABLED = "auth.session.legacy.enabled";
    public static final String P_SECRET = "auth.jwt.secret";
    public static final String P_KID = "auth.jwt.kid";
    public static final String P_ISSUER = "auth.jwt.issuer";
    public static final String P_CLOCK_SKEW_SECS = "auth.jwt.clockskew.seconds";
    public static final String P_LIFETIME_HOURS = "auth.jwt.lifetime.hours";
    public static final String P_BLACKLIST_REFRESH_SECS = "auth.jwt.blacklist.refresh.seconds";
    public static final String P_REFRESH_ENABLED = "auth.jwt.refresh.enabled";
    public static final String P_REFRESH_THRESHOLD_SECS = "auth.jwt.refresh.threshold.seconds";

    private final boolean jwtEnabled;
    private final boolean legacySessionEnabled;
    private final String secret;
    private final String activeKid;
    private final String issuer;
    private final int clockSkewSeconds;
    private final int lifetimeHours;
    /**
     * Seconds between blacklist reloads; the default is 30.
     */
    private final int blacklistRefreshSeconds;
    private final boolean refreshEnabled;
    /**
     * Held as a long even though fromProperties reads it as an int.
     */
    private final long refreshThresholdSeconds;

    private JwtConfig(boolean jwtEnabled, boolean legacySessionEnabled, String secret,
            String activeKid, String issuer, int clockSkewSeconds, int lifetimeHours,
            int blacklistRefreshSeconds, boolean refreshEnabled, long refreshThresholdSeconds) {
        this.jwtEnabled = jwtEnabled;
        this.legacySessionEnabled = legacySessionEnabled;
        this.secret = secret;
        this.activeKid = activeKid;
        this.issuer = issuer;
        this.clockSkewSeconds = clockSkewSeconds;
        this.lifetimeHours = lifetimeHours;
        this.blacklistRefreshSeconds = blacklistRefreshSeconds;
        this.refreshEnabled = refreshEnabled;
        this.refreshThresholdSeconds = refreshThresholdSeconds;
    }

    /**
     * Reads all JWT-related properties from the given {@link PropertyUtils} and
     * enforces the refuse-to-start invariant.
     *
     * @throws IllegalStateException if both {@code auth.jwt.enabled} and
     *     {@code auth.session.legacy.enabled} are false, if
     *     {@code auth.jwt.enabled=true} and {@code auth.jwt.secret} is missing
     *     or empty, or if the secret is shorter than {@value #MIN_HS256_SECRET_BYTES}
     *     bytes when {@code auth.jwt.enabled=true} (RFC 7518 §3.2 requires a key
     *     at least as long as the HMAC output for SHA-256).
     */
    public static JwtConfig fromProperties(PropertyUtils props) {
        // JWT defaults to off and legacy sessions to on, so an empty property set yields a
        // legacy-only configuration.
        boolean jwt = props.getBoolean(P_JWT_ENABLED, false);
        boolean legacy = props.getBoolean(P_LEGACY_ENABLED, true);
        // Checked before any other property is read, so a deployment with both modes switched off
        // fails at startup instead of running with no way to authenticate.
        if (!jwt && !legacy) {
            throw new IllegalStateException(
                    "Both auth.jwt.enabled and auth.session.legacy.enabled are false. "
                            + "Refusing to start (fail closed).");
        }
        // The empty default is only rejected further down when JWT is enabled, so legacy-only
        // setups may omit the secret.
        String secret = props.getStringSecret(P_SECRET, "");
        String kid = props.getString(P_KID, "default");
        String issuer = props.getString(P_ISSUER, "");
        int skew = props.getInt(P_CLOCK_SKEW_SECS, 60);
        int lifetime = props.getInt(P_LIFETIME_HOURS, 10);
        int blacklistRefresh = props.getInt(P_BLACKLIST_REFRESH_SECS, 30);
        boolean refreshEnabled = props.getBoolean(P_REFRESH_ENABLED, true);
        // The default refresh threshold is half the configured lifetime in seconds: 10 hours gives
        // 36000 / 2 = 18000 seconds.
        long refreshThresholdDefault = (lifetime * 3600L) / 2L;
        // The threshold is read as an int and widened to long; the cast of the default holds for
        // lifetimes up to about 1,193,046 hours.
        long refreshThreshold = props.getInt(P_REFRESH_THRESHOLD_SECS, (int) refreshThresholdDefault);
        // A null from the property source and an empty string are treated alike as a missing
        // secret.
        if (jwt && (secret == null || secret.isEmpty())) {
            throw new IllegalStateException(
                    "auth.jwt.secret is required when auth.jwt.enabled=true");
        }
        // Length is counted in UTF-8 bytes, not characters: 32 ASCII characters pass, and so do 16
        // characters that each encode to two bytes.
        if (jwt && secret.getBytes(StandardCharsets.UTF_8).length < MIN_HS256_SECRET_BYTES) {
            throw new IllegalStateException(
                    "auth.jwt.secret must be at least " + MIN_HS256_SECRET_BYTES + " bytes "
                            + "(256 bits) for HS256 per RFC 7518 §3.2");
        }
        return new JwtConfig(jwt, legacy, secret, kid, issuer, skew, lifetime,
                blacklistRefresh, refreshEnabled, refreshThreshold);
    }

    public boolean isJwtEnabled() {
        return jwtEnabled;
    }

    public boolean isLegacySessionEnabled() {
        return legacySessionEnabled;
    }

    public String getSecret() {
        return secret;
    }

    public String getActiveKid() {
        return activeKid;
    }

    public String getIssuer() {
        return issuer;
    }

    public int getClockSkewSeconds() {
        return clockSkewSeconds;
    }

    public int getLifetimeHours() {
        return lifetimeHours;
    }

    public int getBlacklistRefreshSeconds() {
        return blacklistRefreshSeconds;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public long getRefreshThresholdSeconds() {
        return refreshThresholdSeconds;
    }
}
