package dk.au.perpos.core.userauthentication.oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OIDC discovery + JWKS retrieval + ID-token signature validation. Wraps
 * {@link OIDCProviderMetadata#resolve(Issuer)} (discovery of the
 * {@code jwks_uri}) and {@link IDTokenValidator} (signature against the
 * JWK set + iss / aud / exp checks).
 *
 * <p>Each {@link OidcProviderConfig} is validated independently.
 */
public final class JwksValidator {
    private static final Logger log = Logger.getLogger(JwksValidator.class.getName());

    private final IDTokenValidator validator;

    public JwksValidator(OidcProviderConfig cfg) {
        if (!cfg.isEnabled()) {
            throw new IllegalStateException(
                    "JwksValidator constructed from a disabled OidcProviderConfig");
        }
        // Discovery happens once, here. Construction therefore blocks on the network, and every
        // failure becomes IllegalStateException.
        try {
            // Discovery: fetch OpenID Provider metadata, extract jwks_uri.
            OIDCProviderMetadata md = OIDCProviderMetadata.resolve(new Issuer(cfg.getIssuer()));

            // Whitelist asymmetric algs + map config strings -> JWSAlgorithm.
            // Defence-in-depth vs HS256 / none alg-confusion attacks.
            java.util.List<JWSAlgorithm> algList = cfg.getAcceptedAlgorithms().stream()
                    .map(JWSAlgorithm::parse)
                    .toList();
            // Unknown names still parse to an algorithm object, so any name outside the
            // allow-list, HS256 or none included, aborts construction. ASYMMETRIC_ALGORITHMS is
            // static, so it is set before this runs even though it is declared below.
            for (JWSAlgorithm a : algList) {
                if (!ASYMMETRIC_ALGORITHMS.contains(a)) {
                    throw new IllegalStateException(
                            "OIDC accepted algorithm " + a + " is not in the asymmetric allow-list " +
                                    ASYMMETRIC_ALGORITHMS);
                }
            }
            // An empty list, e.g. from a property holding only commas, falls back to RS256 alone.
            Set<JWSAlgorithm> algs = algList.isEmpty()
                    ? Set.of(JWSAlgorithm.RS256)
                    : new LinkedHashSet<>(algList);

            // JWKSourceBuilder caches and auto-refreshes.
            JWKSource<SecurityContext> jwkSource = JWKSourceBuilder
                    .create(md.getJWKSetURI().toURL())
                    .build();
            // Only tokens signed with an algorithm in algs, by a key from the fetched JWK set, can
            // pass.
            JWSKeySelector<SecurityContext> keySelector =
                    new JWSVerificationKeySelector<>(algs, jwkSource);

            // No JWEDecrypter — raw id_token only.
            this.validator = new IDTokenValidator(
                    new Issuer(cfg.getIssuer()),
                    new ClientID(cfg.getClientId()),
                    keySelector,
                    null);
            log.info("JwksValidator ready. issuer=" + cfg.getIssuer()
                    + " jwksUri=" + md.getJWKSetURI()
                    + " algs=" + algs);
        } catch (IllegalStateException e) {
            // Rethrown unchanged so the allow-list message is not rewrapped as a discovery
            // failure.
            throw e;
        } catch (Exception e) {
            // A metadata document without jwks_uri makes toURL fail, and that also ends up here as
            // a discovery failure.
            throw new IllegalStateException(
                    "OIDC discovery failed for issuer " + cfg.getIssuer(), e);
        }
    }

    /**
     * Validate an {@code id_token} and return its claims. No nonce is
     * checked.
     *
     * @param idTokenJwt serialised JWS (signed JWT)
     * @return validated claims, never null
     * @throws ValidationException on signature mismatch, iss/aud/exp
     *     failure, or any parse error
     */
    public ValidatedClaims validate(String idTokenJwt) throws ValidationException {
        try {
            // With a null nonce, any nonce or none at all is accepted.
            IDTokenClaimsSet idClaims = validator.validate(SignedJWT.parse(idTokenJwt), /* nonce */ null);
            JWTClaimsSet raw = idClaims.toJWTClaimsSet();
            // subject is always the sub claim, whatever claim the config names for ClaimMapper.
            return new ValidatedClaims(raw.getSubject(), raw);
        } catch (Exception e) {
            // Every failure, a malformed token string included, surfaces as ValidationException.
            log.log(Level.WARNING, "ID token validation failed: " + e.getMessage());
            throw new ValidationException(e.getMessage(), e);
        }
    }

    /** Asymmetric JWS algs whitelisted for IdP id_tokens. */
    private static final java.util.Set<JWSAlgorithm> ASYMMETRIC_ALGORITHMS = java.util.Set.of(
            JWSAlgorithm.RS256, JWSAlgorithm.RS384, JWSAlgorithm.RS512,
            JWSAlgorithm.PS256, JWSAlgorithm.PS384, JWSAlgorithm.PS512,
            JWSAlgorithm.ES256, JWSAlgorithm.ES384, JWSAlgorithm.ES512,
            JWSAlgorithm.EdDSA);

    /** Validated claim bundle. {@code subject} is the OIDC {@code sub} claim. */
    public record ValidatedClaims(
            String subject,
            JWTClaimsSet raw) {}

    public static final class ValidationException extends Exception {
        public ValidationException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
