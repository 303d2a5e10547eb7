package dk.au.perpos.core.userauthentication.oidc;

import dk.au.perpos.core.userauthentication.UserAuthenticationProvider;
import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OIDC {@link UserAuthenticationProvider}. Discovers the AS, validates
 * incoming {@code id_token}s, maps claims, runs the onboarding policy
 * and reports back the outcome to the caller.
 *
 * <p>It does <b>not</b> mint a session token itself; it only confirms a
 * presented {@code id_token} is valid for the configured IdP and reports
 * the linked user.
 *
 * <p>Construction from a disabled config is refused.
 */
public final class GenericOidcAuthenticationProvider implements UserAuthenticationProvider {

    private static final Logger log = Logger.getLogger(GenericOidcAuthenticationProvider.class.getName());

    private final OidcProviderConfig config;
    private final JwksValidator validator;
    private final OnboardingPolicy onboarding;
    private final int priority;

    public GenericOidcAuthenticationProvider(OidcProviderConfig config, OnboardingPolicy onboarding) {
        this(config, onboarding, 5);
    }

    public GenericOidcAuthenticationProvider(OidcProviderConfig config,
                                             OnboardingPolicy onboarding,
                                             int priority) {
        // This is checked before the JwksValidator constructor runs, because that constructor
        // fetches provider metadata over the network. A failed fetch surfaces here as
        // IllegalStateException.
        if (!config.isEnabled()) {
            // Constructing from a disabled config would fail in
            // JwksValidator anyway. Be explicit.
            throw new IllegalStateException("disabled config");
        }
        this.config = config;
        this.validator = new JwksValidator(config);
        this.onboarding = onboarding;
        this.priority = priority;
    }

    /**
     * Validate a raw {@code id_token} against the discovered JWKS and
     * extract claims. Does <b>not</b> consult the onboarding policy.
     *
     * @throws JwksValidator.ValidationException signature/iss/aud/exp
     *   check or parsing failed
     * @throws ClaimMapper.ClaimMappingException required subject claim
     *   missing
     */
    public ClaimMapper.MappedClaims validateAndMap(String idToken)
            throws JwksValidator.ValidationException,
                   ClaimMapper.ClaimMappingException {
        JwksValidator.ValidatedClaims v = validator.validate(idToken);
        return ClaimMapper.extract(v.raw(), config);
    }

    @Override
    public AuthenticationResult authenticate(String userId, String passwordOrToken) {
        // Only the token is inspected. A null or empty token fails without calling the validator.
        if (passwordOrToken == null || passwordOrToken.isEmpty()) {
            return new AuthenticationResult(false);
        }
        final ClaimMapper.MappedClaims mapped;
        try {
            mapped = validateAndMap(passwordOrToken);
        } catch (JwksValidator.ValidationException
                 | ClaimMapper.ClaimMappingException e) {
            // Token and claim problems are ordinary bad input, so they are logged at FINE only.
            // The validator has already logged the same failure at WARNING.
            log.log(Level.FINE, "OIDC token rejected: " + e.getMessage());
            return new AuthenticationResult(false);
        }
        final OnboardingPolicy.Outcome outcome;
        // Onboarding reaches user and employee storage. Any runtime failure there becomes a plain
        // failed login instead of propagating.
        try {
            outcome = onboarding.apply(mapped);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "OIDC onboarding failed: " + e.getMessage(), e);
            return new AuthenticationResult(false);
        }
        // Outcome is sealed, so this switch needs no default. A new Outcome type will not compile
        // until it is handled here.
        return switch (outcome) {
            case OnboardingPolicy.Outcome.Authenticated a -> {
                log.log(Level.INFO,
                        "OIDC authenticated providerId={0} userId={1}",
                        new Object[]{config.getProviderId(), a.user().getId()});
                // The success result carries the user's external system id, not its internal id.
                yield new AuthenticationResult(true, a.user().getExternalSystemId());
            }
            case OnboardingPolicy.Outcome.Rejected r -> {
                log.log(Level.INFO,
                        "OIDC rejected providerId={0} code={1}",
                        new Object[]{config.getProviderId(), r.code()});
                yield new AuthenticationResult(false);
            }
        };
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public UserAuthenticationProviderInfo getInfo() {
        // enabled is always true here because the constructor refuses a disabled config.
        return new UserAuthenticationProviderInfo(
                /* enabled */ true,
                /* oauth2Info */ "{}",
                /* providerId */ config.getProviderId(),
                /* method label */ config.getDisplayName(),
                /* issuerUrl */ config.getIssuer(),
                /* clientId */ config.getClientId(),
                /* supportsLinkOffer */ config.isLinkOfferAfterLogin()
        );
    }

    public OidcProviderConfig getConfig() {
        return config;
    }

    public String getProviderId() {
        return config.getProviderId();
    }
}
