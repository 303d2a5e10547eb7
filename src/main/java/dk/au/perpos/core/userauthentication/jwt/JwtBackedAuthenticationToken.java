/*
 * Holds the claims of an already validated JWT as an AuthenticationToken, keeping no link to the
 * encoded token, and reports itself as not opaque.
 */
package dk.au.perpos.core.userauthentication.jwt;

import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.User;

import java.util.List;

/**
 * {@link AuthenticationToken} synthesized from a JWT's claims.
 * {@link #isOpaque()} returns {@code false}.
 */
public final class JwtBackedAuthenticationToken implements AuthenticationToken {

    private final String jti;
    private final String userId;
    private final User.State state;
    private final Long issuedAtMs;
    private final Long expiresAtMs;
    private final List<String> rgroupSelection;

    public JwtBackedAuthenticationToken(String jti, String userId, User.State state,
            Long issuedAtMs, Long expiresAtMs, List<String> rgroupSelection) {
        this.jti = jti;
        this.userId = userId;
        this.state = state;
        this.issuedAtMs = issuedAtMs;
        this.expiresAtMs = expiresAtMs;
        // The selection is copied so later changes to the caller's list cannot alter this token; a
        // null selection stays null instead of being passed to List.copyOf.
        this.rgroupSelection = rgroupSelection == null ? null : List.copyOf(rgroupSelection);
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
        // The issue time is reported as last activity; nothing here tracks later use of the token.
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
