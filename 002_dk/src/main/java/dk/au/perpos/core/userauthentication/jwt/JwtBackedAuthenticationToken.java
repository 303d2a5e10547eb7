package dk.au.perpos.core.userauthentication.jwt;

import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.User;

import java.util.Collections;
import java.util.List;

/**
 * {@link AuthenticationToken} backed by a validated JWT.
 *
 * <p>Built from the verified claim set produced by {@link JwtValidator}. The
 * user state was {@code ACTIVE} at issuance; revocation between issuance and
 * expiry is not reflected here - that is what the blacklist / per-user-cutoff
 * checks are for.
 */
public final class JwtBackedAuthenticationToken implements AuthenticationToken {

    private final String jti;
    private final String userId;
    private final User.State state;
    private final Long issuedAtMs;
    private final Long expiresAtMs;
    private final List<String> rgroupSelection;

    /**
     * Holds claims that JwtValidator has already checked, and does no checking itself. Both times
     * are epoch milliseconds, taken from the iat and exp claims.
     */
    public JwtBackedAuthenticationToken(final String jti,
                                        final String userId,
                                        final User.State state,
                                        final Long issuedAtMs,
                                        final Long expiresAtMs,
                                        final List<String> rgroupSelection) {
        this.jti = jti;
        this.userId = userId;
        this.state = state;
        this.issuedAtMs = issuedAtMs;
        this.expiresAtMs = expiresAtMs;
        // A null selection becomes an empty list. Any other list is copied into an unmodifiable
        // one, so later changes to the caller's list don't show here. List.copyOf throws on null
        // elements.
        this.rgroupSelection = rgroupSelection == null
                ? Collections.emptyList()
                : List.copyOf(rgroupSelection);
    }

    @Override
    public String getId() {
        return jti;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public User.State getState() {
        return state;
    }

    @Override
    public Long getLastActivity() {
        // JWT has no "last activity" notion; iat is the closest proxy.
        return issuedAtMs;
    }

    @Override
    public Long getExpiresAtMs() {
        return expiresAtMs;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public List<String> getRgroupSelection() {
        return rgroupSelection;
    }
}
