/*
 * Collects per-category compression size totals, counting each input id once across threads, and
 * reports them as text. compressStatistics claims an id, compresses the input, and folds the sizes
 * into an immutable record per key; getStatistics reads the current totals.
 */
package dk.jalrolix.dispatch.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CompressionStatsUtil {

    public static final boolean CALCULATE_STATS = false;

    private record CompressionStats(long count, long inputBytes, long compressedBytes, long compressedBase64EncodedBytes) {
    }

    /**
     * Holds the claimed key_id pairs; entries are never removed, so a repeated id is ignored for
     * the life of the process.
     */
    private static final Set<String> statsIds = ConcurrentHashMap.newKeySet();
    private static final Map<String, CompressionStats> stats = new ConcurrentHashMap<>();

    /**
     * Compress the input string and add the results to the statistics in a multithreading safe way using idempotency.
     *
     * @param key The "category" of the input string.
     * @param inputUniqueId The unique identifier of the input string; each inputUniqueId is only counted once even if called multiple times from different threads.
     * @param input The input string to compress.
     */
    public static void compressStatistics(String key, String inputUniqueId, String input) {

        // Set.add returns true for only one caller per pair, so concurrent duplicates skip the
        // costly compression.
        if (statsIds.add(key + "_" + inputUniqueId)) {
            byte[] compressedBytes = Compression.compressToBytes(input);
            byte[] compressedBase64 = java.util.Base64.getEncoder().encode(compressedBytes);
            int inputBytesLength = input.getBytes(StandardCharsets.UTF_8).length;
            // Sizes are capped at the input size, so a 10-byte input compressing to 30 bytes
            // counts as 10 and the ratios never exceed 1.
            int compressedBytesLength = Math.min(inputBytesLength, compressedBytes.length);
            int compressedBase64Length = Math.min(inputBytesLength, compressedBase64.length);
            // compute replaces the record atomically per key, so concurrent additions are not
            // lost.
            stats.compute(key, (k, prev) -> {
                if (prev == null) {
                    prev = new CompressionStats(0, 0, 0, 0);
                }
                return new CompressionStats(
                    prev.count + 1,
                    prev.inputBytes + inputBytesLength,
                    prev.compressedBytes + compressedBytesLength,
                    prev.compressedBase64EncodedBytes + compressedBase64Length
                );
            });
        }
    }

    /**
     * Iterates the live map, so updates running alongside may or may not be included.
     */
    public static synchronized String getStatistics() {
        var s = new StringBuffer();
        s.append("Compression statistics:\n");
        stats.forEach((key, value) -> {
            s.append(key + ":\n");
            s.append("  Number of resources: " + value.count + "\n");
            s.append("  Input bytes: " + value.inputBytes + "\n");
            s.append("  Compressed bytes: " + value.compressedBytes + "\n");
            s.append("  Compressed base64 encoded bytes: " + value.compressedBase64EncodedBytes  + "\n");
            // With zero input bytes in total (only empty inputs), 0.0/0.0 prints NaN.
            s.append("  Compression ratio: " + ((double) value.compressedBytes / (double) value.inputBytes) + "\n");
            s.append("  Compression ratio base64: " + ((double) value.compressedBase64EncodedBytes / (double) value.inputBytes) + "\n");
            s.append("\n");
        });
        s.append("\n");
        return s.toString();
    }

    public static synchronized void printStatistics() {
        System.out.println(getStatistics());
    }

}
