package dk.au.perpos.core.userauthentication.jwt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sparse revocation set: {@link #blacklistedJtis} (per-token) and
 * {@link #userCutoffs} (per-user).
 */
public final class Blacklist {

    private final Map<String, Long> blacklistedJtis = new ConcurrentHashMap<>();

    private final Map<String, Long> userCutoffs = new ConcurrentHashMap<>();

    public Blacklist() {}

    /**
     * userId is accepted but not stored; only the jti and its expiry are kept, as the eviction key
     * for gc.
     */
    public void addBlacklistedToken(String jti, String userId, long expiresAtMs) {
        blacklistedJtis.put(jti, expiresAtMs);
    }

    public void addUserCutoff(String userId, long revokedAfterMs) {
        // Keeps the later of two cutoffs, so a second revocation can only widen the blocked range,
        // never shrink it.
        userCutoffs.merge(userId, revokedAfterMs, Math::max);
    }

    public boolean isJtiBlacklisted(String jti) {
        return blacklistedJtis.containsKey(jti);
    }

    /**
     * @return true iff {@code userId} has a cutoff strictly later than
     *         {@code issuedAtMs}, i.e. the token presented was minted before
     *         the cutoff was recorded.
     */
    public boolean isUserCutoffViolated(String userId, long issuedAtMs) {
        Long cutoff = userCutoffs.get(userId);
        // Strict comparison: a token issued exactly at the cutoff instant still passes.
        return cutoff != null && issuedAtMs < cutoff;
    }

    /**
     * Evict entries that can no longer matter for correctness. We use the
     * {@code exp}/{@code revokedAfterMs} values already stored as eviction keys —
     * an entry whose key is at or before the minimum moment at which a revoked
     * token could still be live can be discarded.
     *
     * <ul>
     *   <li>Per-token row: its {@code exp} bounds the longest the token can
     *       still be alive, so once {@code nowMs - clockSkewMs >= exp} the row
     *       is inert.</li>
     *   <li>Per-user cutoff: only tokens with {@code iat < revokedAfterMs} matter,
     *       and those live no longer than {@code revokedAfterMs + lifetime}, so
     *       once {@code nowMs - lifetime - clockSkewMs >= revokedAfterMs} the cut
     *       only blocks already-expired tokens.</li>
     * </ul>
     */
    public void gc(long nowMs, long jwtLifetimeMs, long clockSkewMs) {
        long jtiThreshold = nowMs - clockSkewMs;
        blacklistedJtis.values().removeIf(expiresAtMs -> expiresAtMs <= jtiThreshold);
        // Example: with a 10 h lifetime and 60 s skew, cutoffs at or before now − 10 h − 60 s are
        // dropped.
        long cutoffThreshold = nowMs - jwtLifetimeMs - clockSkewMs;
        userCutoffs.values().removeIf(revokedAfterMs -> revokedAfterMs <= cutoffThreshold);
    }

    int sizeForTesting() {
        return blacklistedJtis.size() + userCutoffs.size();
    }
}
