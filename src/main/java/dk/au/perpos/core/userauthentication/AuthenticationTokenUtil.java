/*
 * Supplies the header names that carry authentication tokens and helpers that make token-related
 * values fit for logs. Header names come from a comma-separated system property read once when the
 * class loads; tokenFingerprint hashes a token, while sanitizeForLog replaces control characters
 * and caps length.
 */
package dk.au.perpos.core.userauthentication;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class AuthenticationTokenUtil {

	@MultiTenantSafe
	private static final List<String> KEYSERVICETOKEN = Arrays.asList(System.getProperty("dk.au.perpos.core.authentication.keyservicetoken", "perpos.service.key,Authentication").split(","));

	public static final String REFRESH_HEADER_NAME = "X-Auth-Token-Refresh";

	public static String getRefreshHeaderName() {
		return REFRESH_HEADER_NAME;
	}

	public static String getHeaderName() {
		// The first listed name is the primary header.
		return getHeaderNames().get(0);
	}

	public static List<String> getHeaderNames() {
		return KEYSERVICETOKEN;
	}

	/**
	 * Returns a stable, non-reversible fingerprint of a token suitable for logging.
	 * Uses the first 16 hex chars of SHA-256(token).
	 */
	public static String tokenFingerprint(final String token) {
		if (token == null) return "n/a";
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			final byte[] digest = md.digest(token.getBytes(StandardCharsets.UTF_8));
			// The first 8 digest bytes hex-encode to 16 lowercase characters, so every non-null
			// token, even an empty one, gives a 16-character fingerprint.
			return UserSerializer.hexEncode(Arrays.copyOf(digest, 8));
		} catch (final NoSuchAlgorithmException e) {
			return "n/a";
		}
	}

	private static final int MAX_LOG_VALUE_LENGTH = 256;

	/**
	 * Replaces CR/LF/tab and other control characters and truncates the value before logging,
	 * to prevent log injection.
	 */
	public static String sanitizeForLog(final Object value) {
		if (value == null) return "null";
		final String s = value.toString();
		final StringBuilder out = new StringBuilder(Math.min(s.length(), MAX_LOG_VALUE_LENGTH));
		final int len = Math.min(s.length(), MAX_LOG_VALUE_LENGTH);
		for (int i = 0; i < len; i++) {
			final char c = s.charAt(i);
			// Every control character, CR, LF and tab included, becomes one underscore, so kept
			// characters keep their positions.
			if (c == '\r' || c == '\n' || c == '\t' || Character.isISOControl(c)) {
				out.append('_');
			} else {
				out.append(c);
			}
		}
		// Values longer than 256 characters are cut and marked; a 300-character value gives 256
		// characters plus the ellipsis, 257 in total.
		if (s.length() > MAX_LOG_VALUE_LENGTH) out.append('\u2026');
		return out.toString();
	}
}
