package dk.au.perpos.core.userauthentication.jwt;

/**
 * Canonical names for the JWT bearer-token feature.
 */
public final class JwtClaimNames {

    /**
     * The value is a User.State constant name; JwtValidator parses it with valueOf.
     */
    public static final String STATE = "state";
    /** Custom claim: user's selected roles at login. */
    public static final String RGROUPS = "rgroups";

    /**
     * Common prefix for JWT-related blacklist rows; the concrete row
     * prefixes below all start with it.
     */
    public static final String BLACKLIST_PREFIX = "jwt:";

    /** Per-token blacklist row id prefix: {@code jwt:tok:<jti>}. */
    public static final String BLACKLIST_TOKEN_PREFIX = BLACKLIST_PREFIX + "tok:";

    /** Per-user cutoff row id prefix. */
    public static final String BLACKLIST_CUTOFF_PREFIX = BLACKLIST_PREFIX + "cut:";

    /**
     * Holds constants only and cannot be instantiated.
     */
    private JwtClaimNames() {
    }
}
