/*
 * Mints HS256-signed JWTs for a user. The HMAC key is built once from the config secret, and each
 * call to issue reads the clock, derives expiry from the configured lifetime, and draws a random
 * UUID as the token id. It returns the signed string along with the jti and the issue and expiry
 * times in milliseconds.
 */
package dk.au.perpos.core.userauthentication.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import dk.au.perpos.core.userauthentication.User;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Issues JWTs signed with HS256 under the single active kid.
 */
public final class JwtIssuer {

    /**
     * Carries the signed token with its jti and timestamps, which the caller otherwise could only
     * get by decoding the token.
     */
    public record IssuedJwt(String token, String jti, long issuedAtMs, long expiresAtMs) {
    }

    private final JwtConfig config;
    private final Clock clock;
    private final Algorithm algorithm;

    public JwtIssuer(final JwtConfig config, final Clock clock) {
        this.config = config;
        this.clock = clock;
        this.algorithm = Algorithm.HMAC256(config.getSecret());
    }

    public IssuedJwt issue(final String userId,
                           final User.State state,
                           final List<String> rgroupSelection) {
        final Instant now = clock.instant();
        // Lifetime is in hours, so 24 gives 24 * 3600 = 86400 seconds after now; the long literal
        // keeps the product in long arithmetic.
        final Instant exp = now.plusSeconds(config.getLifetimeHours() * 3600L);
        final String jti = UUID.randomUUID().toString();

        var builder = JWT.create()
                .withKeyId(config.getActiveKid())
                .withJWTId(jti)
                .withSubject(userId)
                .withIssuedAt(Date.from(now))
                .withExpiresAt(Date.from(exp))
                .withClaim("state", state.name())
                .withClaim("rgroups", rgroupSelection == null ? List.of() : List.copyOf(rgroupSelection));

        // An issuer claim is only added when one is configured and non-empty, matching the
        // condition under which JwtValidator requires it.
        if (config.getIssuer() != null && !config.getIssuer().isEmpty()) {
            builder = builder.withIssuer(config.getIssuer());
        }

        return new IssuedJwt(builder.sign(algorithm), jti, now.toEpochMilli(), exp.toEpochMilli());
    }
}
