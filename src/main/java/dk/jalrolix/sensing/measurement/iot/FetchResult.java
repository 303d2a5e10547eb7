/*
 * Immutable pair of a blob name and its content; toString renders them as name=value.
 */
package dk.jalrolix.sensing.measurement.iot;

public final class FetchResult {
    public final String blobName;
    public final String value;

    public FetchResult(String blobName, String content) {
        this.blobName = blobName;
        this.value = content;
    }

    @Override
    public String toString() {
        return blobName + "=" + value;
    }
}
