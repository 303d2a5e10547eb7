package dk.au.perpos.core.userauthentication.oidc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Key scheme for identity-provider links. A forward key maps
 * {@code (iss, sub)} to a user; a reverse key maps a user back to its link.
 *
 * <p>Forward key: {@code oidc:link:<base64urlNoPad(SHA-256(iss + "\n" + sub))>}.
 * Hashing gives a constant-length key regardless of input length and keeps
 * raw {@code sub} values out of the key.
 *
 * <p>Reverse key: {@code oidc:linkby:<userId>}.
 *
 * <p>URL-safe Base64 without padding is used for the hash.
 */
public final class IdpLinkKey {
    private IdpLinkKey() {}

    /** Top-level prefix for all idpLink keys. */
    public static final String PREFIX = "oidc:";
    /** Forward key prefix (idp-link → User). */
    public static final String LINK_PREFIX = PREFIX + "link:";
    /** Reverse key prefix (User → idp-link). */
    public static final String LINK_BY_USER_PREFIX = PREFIX + "linkby:";

    /** Forward key for {@code (iss, sub)}. */
    public static String forwardKey(String issuer, String subject) {
        return LINK_PREFIX + hash(issuer, subject);
    }

    /** Reverse key for {@code userId}. */
    public static String reverseKey(String userId) {
        // The user id goes into the key verbatim, not hashed.
        return LINK_BY_USER_PREFIX + userId;
    }

    /**
     * SHA-256 gives 32 bytes, which unpadded URL-safe Base64 encodes as 43 characters, so a
     * forward key is always 10 + 43 = 53 characters. The newline keeps ("ab","c") and ("a","bc")
     * apart as long as the issuer has no newline. A null argument is hashed as the text "null".
     */
    public static String hash(String issuer, String subject) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] h = sha.digest(
                    (issuer + "\n" + subject).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(h);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a hard requirement of every JVM (JCA spec).
            throw new IllegalStateException("SHA-256 required", e);
        }
    }
}
