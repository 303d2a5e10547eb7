/*
 * Requests Transport distances for a list of locations asynchronously, with a delay to keep
 * between requests.
 */
package dk.jalrolix.dispatch.location;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface GoogleWebClient {

    long getRequestDelay();

    CompletableFuture<List<Transport>> requestDistance(List<GeoLocation> locations) throws Exception;

}
