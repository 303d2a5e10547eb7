/*
 * Turns a flat string property map into a provider configuration whose fields are final and whose
 * collections are unmodifiable. fromProperties checks the enabled flag first and, when it is off,
 * returns a disabled instance without reading any other key. Otherwise required keys must be
 * present and non-empty, optional keys fall back to defaults, and comma-separated values go
 * through parseCsv. The getters return the stored fields as they are.
 */
package dk.au.perpos.core.userauthentication.oidc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class OidcProviderConfig {

    public static final String P_ENABLED = "auth.delegated.oidc.enabled";
    public static final String P_PROVIDER_ID = "auth.delegated.oidc.providerId";
    public static final String P_DISPLAY_NAME = "auth.delegated.oidc.displayName";
    public static final String P_ISSUER = "auth.delegated.oidc.issuer";
    public static final String P_CLIENT_ID = "auth.delegated.oidc.clientId";
    /** "RS256,ES256" — empty falls back to RS256. Defence-in-depth vs HS256 / none alg-confusion. */
    public static final String P_ACCEPTED_ALGORITHMS = "auth.delegated.oidc.acceptedAlgorithms";
    public static final String P_CLAIM_SUBJECT = "auth.delegated.oidc.claim.subject";
    /**
     * Each key under this prefix maps the suffix, as an attribute name, to a claim name; for
     * example, "auth.delegated.oidc.attribute.name" = "given_name" makes ClaimMapper store claim
     * given_name under attribute "name".
     */
    public static final String P_ATTRIBUTE_PREFIX = "auth.delegated.oidc.attribute.";
    public static final String P_ONBOARDING_MODE = "auth.delegated.oidc.onboarding.mode";
    public static final String P_ONBOARDING_DEFAULT_ROLES = "auth.delegated.oidc.onboarding.defaultRoles";
    public static final String P_LINK_UPDATE_ATTRIBUTES = "auth.delegated.oidc.link.updateAttributesOnLink";
    public static final String P_LINK_OFFER_AFTER_LOGIN = "auth.delegated.oidc.link.offerAfterLogin";

    public enum OnboardingMode { AUTO_PROVISION, CREATE_PENDING, REJECT }
    /**
     * Used when the algorithms property is absent, and by the disabled instance.
     */
    private static final List<String> DEFAULT_ALGORITHMS = List.of("RS256", "ES256");

    private final boolean enabled;
    private final String providerId;
    private final String displayName;
    private final String issuer;
    private final String clientId;
    private final String subjectClaim;
    private final Map<String, String> attributeMap;
    private final List<String> acceptedAlgorithms;
    private final OnboardingMode onboardingMode;
    private final List<String> onboardingDefaultRoles;
    private final boolean updateAttributesOnLink;
    private final boolean linkOfferAfterLogin;

    private OidcProviderConfig(boolean enabled, String providerId, String displayName,
                               String issuer, String clientId, String subjectClaim,
                               Map<String, String> attributeMap,
                               List<String> acceptedAlgorithms,
                               OnboardingMode onboardingMode,
                               List<String> onboardingDefaultRoles,
                               boolean updateAttributesOnLink, boolean linkOfferAfterLogin) {
        this.enabled = enabled;
        this.providerId = providerId;
        this.displayName = displayName;
        this.issuer = issuer;
        this.clientId = clientId;
        this.subjectClaim = subjectClaim;
        this.attributeMap = attributeMap;
        this.acceptedAlgorithms = acceptedAlgorithms;
        this.onboardingMode = onboardingMode;
        this.onboardingDefaultRoles = onboardingDefaultRoles;
        this.updateAttributesOnLink = updateAttributesOnLink;
        this.linkOfferAfterLogin = linkOfferAfterLogin;
    }

    public static OidcProviderConfig fromProperties(Map<String, String> p) {
        // Anything other than "true" in any letter case turns the provider off, including an
        // absent key or a value such as "yes".
        boolean enabled = "true".equalsIgnoreCase(p.getOrDefault(P_ENABLED, "false"));
        if (!enabled) { return disabled(); }
        String providerId = required(p, P_PROVIDER_ID);
        String issuer = required(p, P_ISSUER);
        String clientId = required(p, P_CLIENT_ID);
        // With no display name configured, the provider id doubles as the label shown to users.
        String displayName = p.getOrDefault(P_DISPLAY_NAME, providerId);
        String subjectClaim = p.getOrDefault(P_CLAIM_SUBJECT, "sub");
        // Entries with a null or empty claim name are dropped before collecting, so
        // toUnmodifiableMap never meets a null value; a key equal to the bare prefix yields an
        // empty attribute name.
        Map<String,String> attributeMap = p.entrySet().stream()
                .filter(e -> e.getKey().startsWith(P_ATTRIBUTE_PREFIX))
                .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
                .collect(Collectors.toUnmodifiableMap(
                        e -> e.getKey().substring(P_ATTRIBUTE_PREFIX.length()), Map.Entry::getValue));
        // An absent property yields ["RS256","ES256"], but a present empty one yields an empty
        // list, which JwksValidator then narrows to RS256 alone.
        List<String> algos = parseCsv(p.getOrDefault(P_ACCEPTED_ALGORITHMS,
                String.join(",", DEFAULT_ALGORITHMS)));
        OnboardingMode mode;
        // valueOf is case-sensitive, so "reject" fails here and is rethrown with the allowed
        // values; an absent key means REJECT.
        try { mode = OnboardingMode.valueOf(p.getOrDefault(P_ONBOARDING_MODE, "REJECT")); }
        catch (IllegalArgumentException e) {
            throw new IllegalStateException(P_ONBOARDING_MODE + " is invalid: '"
                    + p.get(P_ONBOARDING_MODE) + "'. required value must be one of: "
                    + "AUTO_PROVISION, CREATE_PENDING, REJECT");
        }
        // An empty list means AUTO_PROVISION writes no "roles" property for new employees.
        List<String> defaultRoles = parseCsv(p.getOrDefault(P_ONBOARDING_DEFAULT_ROLES, ""));
        boolean updateOnLink = "true".equalsIgnoreCase(p.getOrDefault(P_LINK_UPDATE_ATTRIBUTES, "false"));
        boolean offerAfterLogin = "true".equalsIgnoreCase(p.getOrDefault(P_LINK_OFFER_AFTER_LOGIN, "false"));
        return new OidcProviderConfig(true, providerId, displayName, issuer, clientId,
                subjectClaim, attributeMap, algos, mode, defaultRoles,
                updateOnLink, offerAfterLogin);
    }

    /**
     * Splits on commas, trims, and drops blanks, e.g. " RS256, ,ES256 " becomes ["RS256","ES256"];
     * null or empty input gives an empty list.
     */
    private static List<String> parseCsv(String csv) {
        if (csv == null || csv.isEmpty()) return Collections.emptyList();
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toUnmodifiableList());
    }
    /**
     * Rejects null and empty values only; a whitespace-only value passes unchanged.
     */
    private static String required(Map<String,String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new IllegalStateException(P_ENABLED + "=true but required property '"
                    + key + "' is missing or empty");
        }
        return v;
    }
    /**
     * Identity fields stay null here, and both JwksValidator and GenericOidcAuthenticationProvider
     * throw when built from this instance.
     */
    private static OidcProviderConfig disabled() {
        return new OidcProviderConfig(false, null, null, null, null, "sub",
                Collections.emptyMap(), DEFAULT_ALGORITHMS, OnboardingMode.REJECT, Collections.emptyList(),
                false, false);
    }

    public boolean isEnabled() { return enabled; }
    public String getProviderId() { return providerId; }
    public String getDisplayName() { return displayName; }
    public String getIssuer() { return issuer; }
    public String getClientId() { return clientId; }
    public String getSubjectClaim() { return subjectClaim; }
    public Map<String,String> getAttributeMap() { return attributeMap; }
    public List<String> getAcceptedAlgorithms() { return acceptedAlgorithms; }
    public OnboardingMode getOnboardingMode() { return onboardingMode; }
    public List<String> getOnboardingDefaultRoles() { return onboardingDefaultRoles; }
    public boolean isUpdateAttributesOnLink() { return updateAttributesOnLink; }
    public boolean isLinkOfferAfterLogin() { return linkOfferAfterLogin; }
}
