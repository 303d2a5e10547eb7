package dk.au.perpos.core.userauthentication.oidc;

import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Claim → attribute extraction. Pure functional logic that turns an
 * already-validated {@link JWTClaimsSet} into a {@link MappedClaims}.
 *
 * <p>Snapshot semantics: only attributes whose claim is present and
 * non-empty in this token are returned.
 *
 * <p>Throws {@link ClaimMappingException} if the configured subject claim is
 * missing or empty, or if a configured claim cannot be read as a string.
 */
public final class ClaimMapper {
    private ClaimMapper() {}

    /**
     * Result of mapping one validated JWT through the provider config.
     */
    public record MappedClaims(
            String issuer,
            String subject,
            /*
             * Map from configured attribute name to the claim's string
             * value. Keys are a subset of
             * OidcProviderConfig#getAttributeMap()'s keys.
             */
            Map<String, String> capturedAttributes,
            JWTClaimsSet raw) {}

    public static final class ClaimMappingException extends Exception {
        public ClaimMappingException(String msg) {
            super(msg);
        }
    }

    /**
     * The subject comes from the configured claim, which need not be sub. A claim that is present
     * but not a JSON string makes getStringClaim throw ParseException, and that is rethrown as
     * ClaimMappingException.
     */
    public static MappedClaims extract(JWTClaimsSet raw, OidcProviderConfig cfg)
            throws ClaimMappingException {
        try {
            String subject = raw.getStringClaim(cfg.getSubjectClaim());
            if (subject == null || subject.isEmpty()) {
                throw new ClaimMappingException(
                        "missing subject claim '" + cfg.getSubjectClaim() + "'");
            }

            Map<String, String> captured = new LinkedHashMap<>();
            // Keys are target attribute names and values are the claim names to read, so one claim
            // can feed several targets.
            for (Map.Entry<String, String> e : cfg.getAttributeMap().entrySet()) {
                String targetKey = e.getKey();
                String claimName = e.getValue();
                String value = raw.getStringClaim(claimName);
                if (value == null || value.isEmpty()) {
                    // snapshot semantics — skip absent / empty claims
                    continue;
                }
                captured.put(targetKey, value);
            }

            // Map.copyOf gives an unmodifiable copy, so callers cannot change capturedAttributes.
            // Its iteration order is unspecified.
            return new MappedClaims(raw.getIssuer(), subject, Map.copyOf(captured), raw);
        } catch (java.text.ParseException e) {
            throw new ClaimMappingException(e.getMessage());
        }
    }
}
