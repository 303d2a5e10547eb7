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
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates JWTs against the configured active kid and the
 * supplied {@link Blacklist}. Returns an {@link Optional} of a built
 * {@link JwtBackedAuthenticationToken} on success.
 */
public final class JwtValidator {

    private static final Logger log = Logger.getLogger(JwtValidator.class.getName());

    private static final String EXPECTED_ALG = "HS256";

    private final JwtConfig config;
    private final Clock clock;
    private final Supplier<Blacklist> blacklistSupplier;
    private final JWTVerifier verifier;

    /**
     * The blacklist is taken from the supplier on each validate call, so a replaced blacklist is
     * seen without rebuilding the validator.
     */
    public JwtValidator(final JwtConfig config,
                        final Clock clock,
                        final Supplier<Blacklist> blacklistSupplier) {
        this.config = config;
        this.clock = clock;
        this.blacklistSupplier = blacklistSupplier;

        Verification builder = JWT.require(
                Algorithm.HMAC256(config.getSecret())
        ).acceptExpiresAt(Long.MAX_VALUE / 1000L) // disable the library's exp check; we apply clock-skew manually
                .ignoreIssuedAt();                // ditto for iat

        // Issuer is required only when configured; the issuer applies the same condition when
        // signing.
        if (config.getIssuer() != null && !config.getIssuer().isEmpty()) {
            builder = builder.withIssuer(config.getIssuer());
        }
        this.verifier = builder.build();
    }

    /**
     * Cheap pre-check before {@link #validate(String)}: looks like a JWT iff it
     * contains exactly two '.' characters and is non-empty.
     */
    public static boolean looksLikeJwt(final String credential) {
        if (credential == null || credential.isEmpty()) {
            return false;
        }
        // Examples: "a.b.c" passes, while "a.b" and "a.b.c.d" fail. Empty segments such as ".."
        // still pass here; verify() rejects them as malformed.
        int first = credential.indexOf('.');
        if (first < 0) {
            return false;
        }
        int second = credential.indexOf('.', first + 1);
        if (second < 0) {
            return false;
        }
        return credential.indexOf('.', second + 1) < 0;
    }

    /**
     * Validate the credential. Returns empty for anything that isn't a
     * well-formed, signed, in-window, non-revoked JWT whose state is ACTIVE.
     */
    public Optional<JwtBackedAuthenticationToken> validate(final String token) {
        if (!looksLikeJwt(token)) {
            return Optional.empty();
        }

        final DecodedJWT decoded;
        try {
            // Signature and issuer are verified before any claim is read. Only exp and iat are
            // left to the checks below.
            decoded = verifier.verify(token);
        } catch (JWTVerificationException ex) {
            // Signature, structure, algorithm or issuer mismatch. Logged at FINE.
            log.log(Level.FINE, "JWT validation failed", ex);
            return Optional.empty();
        }

        // Skew applies in both directions. With 30 seconds, a token whose exp is 12:00:00 is still
        // accepted at 12:00:29, and an iat up to 30 seconds ahead of now is accepted.
        final long skewMs = config.getClockSkewSeconds() * 1000L;
        final Instant now = clock.instant();

        // Manual exp / iat checks with skew. The verifier was built with the
        // automatic checks disabled.
        final Instant exp = decoded.getExpiresAtAsInstant();
        if (exp == null) {
            return reject("missing exp claim");
        }
        if (now.isAfter(exp.plusMillis(skewMs))) {
            return reject("expired");
        }

        final Instant iat = decoded.getIssuedAtAsInstant();
        if (iat == null) {
            return reject("missing iat claim");
        }
        if (iat.isAfter(now.plusMillis(skewMs))) {
            return reject("iat in the future beyond clock skew");
        }

        // Algorithm and kid checks. algorithm comes from the JOSE header and
        // is therefore attacker-controlled; we pin to HS256. kid comes from
        // the JOSE header too; we only accept the active kid.
        if (!EXPECTED_ALG.equals(decoded.getAlgorithm())) {
            // Logged at WARNING, unlike the other rejections, which go through reject at FINE.
            log.log(Level.WARNING, "JWT rejected: unsupported alg=" + decoded.getAlgorithm());
            return Optional.empty();
        }
        final String kid = decoded.getKeyId();
        if (kid == null || !kid.equals(config.getActiveKid())) {
            return reject("unknown kid=" + kid);
        }

        // Payload-level checks.
        final String stateRaw = decoded.getClaim("state").asString();
        User.State state;
        try {
            // valueOf throws NullPointerException when the claim is absent, so a missing state is
            // rejected like an unknown one.
            state = User.State.valueOf(stateRaw);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return reject("invalid state claim=" + stateRaw);
        }
        if (state != User.State.ACTIVE) {
            return reject("state != ACTIVE");
        }

        final Blacklist blacklist = blacklistSupplier.get();
        final String jti = decoded.getId();
        // A token without a jti is rejected, since it could not be revoked by id.
        if (jti == null || blacklist.isJtiBlacklisted(jti)) {
            return reject("jti blacklisted");
        }
        final String userId = decoded.getSubject();
        final long iatMs = iat.toEpochMilli();
        // The per-user cutoff check gets iat in epoch milliseconds. A missing subject is rejected
        // outright.
        if (userId == null || blacklist.isUserCutoffViolated(userId, iatMs)) {
            return reject("user cutoff violated for " + userId);
        }

        // asList yields null when the claim is missing; that becomes an empty list.
        final List<String> rgroups = decoded.getClaim("rgroups").asList(String.class);
        return Optional.of(new JwtBackedAuthenticationToken(
                jti,
                userId,
                state,
                iatMs,
                exp.toEpochMilli(),
                rgroups == null ? Collections.emptyList() : rgroups
        ));
    }

    private static Optional<JwtBackedAuthenticationToken> reject(final String reason) {
        log.log(Level.FINE, "JWT rejected: " + reason);
        return Optional.empty();
    }
}
