/*
 * Turns a bearer string into a JwtBackedAuthenticationToken through a fixed order of checks: a
 * cheap shape test, the library verifier for signature and configured issuer, then its own expiry
 * and issue-time checks with clock skew, algorithm, key id, state and blacklist. The verifier is
 * built once in the constructor with the library's time checks switched off, so skew is applied
 * here. Each rejection yields an empty Optional rather than an exception.
 */
package dk.au.perpos.core.userauthentication.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.auth0.jwt.interfaces.Verification;

import dk.au.perpos.core.userauthentication.User;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates an HS256 JWT: signature, alg whitelist, kid, expiry, iat bound,
 * sub, state==ACTIVE, and blacklist membership. Returns a
 * {@link JwtBackedAuthenticationToken} on success or {@link Optional#empty()}
 * on any rejection; most reasons are logged at FINE.
 */
public final class JwtValidator {

    private static final Logger log = Logger.getLogger(JwtValidator.class.getName());

    /** Only HS256 is acceptable; blocks alg:none and algorithm confusion. */
    private static final String EXPECTED_ALG = "HS256";

    private final JwtConfig config;
    private final Clock clock;
    private final Supplier<Blacklist> blacklistSupplier;
    private final JWTVerifier verifier;

    public JwtValidator(JwtConfig config, Clock clock, Supplier<Blacklist> blacklistSupplier) {
        this.config = config;
        this.clock = clock;
        this.blacklistSupplier = blacklistSupplier;
        // A leeway of Long.MAX_VALUE / 1000 seconds keeps the library from ever rejecting on exp,
        // leaving expiry to the skew check in validate.
        Verification builder = JWT.require(Algorithm.HMAC256(config.getSecret()))
                // Disable library-level exp/iat validation so we can apply clock skew ourselves
                .acceptExpiresAt(Long.MAX_VALUE / 1000L)
                .ignoreIssuedAt();
        if (config.getIssuer() != null && !config.getIssuer().isEmpty()) {
            builder = builder.withIssuer(config.getIssuer());
        }
        this.verifier = builder.build();
    }

    /** True if the credential shape looks like a JWT (three dot-separated segments). */
    public static boolean looksLikeJwt(String credential) {
        // Only dots are counted: "a.b.c" passes while "a.b" and "a.b.c.d" fail, and ".." also
        // passes, leaving real parsing to the verifier.
        if (credential == null || credential.isEmpty()) return false;
        int first = credential.indexOf('.');
        if (first < 0) return false;
        int second = credential.indexOf('.', first + 1);
        if (second < 0) return false;
        int third = credential.indexOf('.', second + 1);
        return third < 0; // exactly two dots
    }

    public Optional<JwtBackedAuthenticationToken> validate(String token) {
        if (!looksLikeJwt(token)) return Optional.empty();
        DecodedJWT decoded;
        try {
            // Bad signatures, a wrong issuer and malformed tokens all surface here as
            // JWTVerificationException.
            decoded = verifier.verify(token);
        } catch (JWTVerificationException ex) {
            log.log(Level.FINE, "JWT validation failed", ex);
            return Optional.empty();
        }
        long skewMs = config.getClockSkewSeconds() * 1000L;
        Instant now = clock.instant();

        Instant exp = decoded.getExpiresAtAsInstant();
        if (exp == null) return reject("missing exp claim");
        // With the default 60 s skew, a token whose exp is 12:00:00 is accepted until 12:01:00 and
        // rejected after it.
        if (now.isAfter(exp.plusMillis(skewMs))) return reject("expired");

        Instant iat = decoded.getIssuedAtAsInstant();
        if (iat == null) return reject("missing iat claim");
        // A token issued up to the skew ahead of this clock is still accepted, to tolerate drift
        // between hosts.
        if (iat.isAfter(now.plusMillis(skewMs))) return reject("iat in the future beyond clock skew");

        // Compared against the decoded header after signature verification; a mismatch is logged
        // at WARNING, unlike the FINE rejections.
        if (!EXPECTED_ALG.equals(decoded.getAlgorithm())) {
            log.log(Level.WARNING, "JWT rejected: unsupported alg=" + decoded.getAlgorithm());
            return Optional.empty();
        }

        String kid = decoded.getKeyId();
        // Only the single active kid is accepted, so changing auth.jwt.kid rejects every token
        // minted under the previous value.
        if (kid == null || !kid.equals(config.getActiveKid())) {
            return reject("unknown kid=" + kid);
        }

        String stateRaw = decoded.getClaim(JwtClaimNames.STATE).asString();
        User.State state;
        try {
            // valueOf throws NullPointerException for a null name and IllegalArgumentException for
            // an unknown one; both count as a rejection.
            state = User.State.valueOf(stateRaw);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return reject("invalid state claim=" + stateRaw);
        }
        if (state != User.State.ACTIVE) return reject("state != ACTIVE");

        // Fetched on every call, so a blacklist replaced by the supplier takes effect on the next
        // validation.
        Blacklist blacklist = blacklistSupplier.get();
        String jti = decoded.getId();
        // A token without a jti cannot be matched against the per-token list, so it is refused
        // outright.
        if (jti == null || blacklist.isJtiBlacklisted(jti)) return reject("jti blacklisted");
        String userId = decoded.getSubject();
        long iatMs = iat.toEpochMilli();
        // The cutoff is compared with the issue time: a cutoff at 1000 ms rejects a token with iat
        // 999 but accepts one with iat 1000.
        if (userId == null || blacklist.isUserCutoffViolated(userId, iatMs)) {
            return reject("user cutoff violated for " + userId);
        }

        List<String> rgroups = decoded.getClaim(JwtClaimNames.RGROUPS).asList(String.class);
        return Optional.of(new JwtBackedAuthenticationToken(
                jti, userId, state, iatMs, exp.toEpochMilli(), rgroups));
    }

    /**
     * Shared by the ordinary rejections, so each reason is logged at FINE while the caller only
     * sees an empty Optional.
     */
    private static Optional<JwtBackedAuthenticationToken> reject(String reason) {
        log.log(Level.FINE, "JWT rejected: " + reason);
        return Optional.empty();
    }
}
