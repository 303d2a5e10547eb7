/*
 * Signs a new HS256 JWT on each call to issue, using the configured secret, key id, lifetime and
 * optional issuer. The returned IssuedJwt carries the encoded token together with its jti and its
 * issue and expiry times in epoch milliseconds, so callers can store them without decoding the
 * token.
 */
package dk.au.perpos.core.userauthentication.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

import dk.au.perpos.core.userauthentication.User;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Mints HS256 JWTs carrying kid, jti, sub, iat, exp, state and optional rgroups/iss.
 */
public final class JwtIssuer {

    public record IssuedJwt(String token, String jti, long issuedAtMs, long expiresAtMs) {}

    private final JwtConfig config;
    private final Clock clock;
    private final Algorithm algorithm;

    public JwtIssuer(JwtConfig config, Clock clock) {
        this.config = config;
        this.clock = clock;
        // The HMAC algorithm is built once from the secret and reused for every token.
        this.algorithm = Algorithm.HMAC256(config.getSecret());
    }

    public IssuedJwt issue(String userId, User.State state, List<String> rgroupSelection) {
        Instant now = clock.instant();
        // Hours become seconds in long arithmetic: 10 hours gives now plus 36000 seconds.
        Instant exp = now.plusSeconds(config.getLifetimeHours() * 3600L);
        // A random UUID per token gives the jti that the validator checks against the per-token
        // blacklist.
        String jti = UUID.randomUUID().toString();
        JWTCreator.Builder builder = JWT.create()
                .withKeyId(config.getActiveKid())
                .withJWTId(jti)
                .withSubject(userId)
                .withIssuedAt(Date.from(now))
                .withExpiresAt(Date.from(exp))
                .withClaim(JwtClaimNames.STATE, state.name());
        if (rgroupSelection != null) {
            builder = builder.withClaim(JwtClaimNames.RGROUPS, List.copyOf(rgroupSelection));
        }
        // The issuer claim is added under the same condition the validator uses to require it.
        if (config.getIssuer() != null && !config.getIssuer().isEmpty()) {
            builder = builder.withIssuer(config.getIssuer());
        }
        String token = builder.sign(algorithm);
        return new IssuedJwt(token, jti, now.toEpochMilli(), exp.toEpochMilli());
    }
}
