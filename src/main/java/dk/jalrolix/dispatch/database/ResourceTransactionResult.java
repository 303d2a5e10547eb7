package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Record the resulting resource stream after a resource transaction.
 * <br> Updates to resources can be acquired using either a list of updated or by fetching updated resource by id. The last
 * updated of the given resource id, will be returned.
 *
 * @param <R>      Subject of the transaction.
 */
public class ResourceTransactionResult<R extends AbstractResource> {
    List<R> updateList;
    Map<String, R> updateMap = new TreeMap<>();

    /**
     * Accepts a list of updates as result from a transaction.
     *
     * @param updates  Result <code>List<R></code> from the given transaction.
     */
    protected ResourceTransactionResult(List<R> updates) {
        // The list is kept as given, including duplicate ids and their order.
        this.updateList = updates;
        // For a duplicate id the higher version id wins, and on a tie the later element wins. For
        // example, versions 3 then 5 keep 5, and 5 then 5 keep the second. The result replaces the
        // TreeMap from the field initializer, so the key order of getUpdates is whatever
        // Collectors.toMap gives.
        this.updateMap = updates.stream().collect(Collectors.toMap(AbstractResource::getId, Function.identity(),
                (a, b) -> a.getVersion().getId() <= b.getVersion().getId() ? b : a));
    }

    /**
     * @return  List of updated resources after transaction.
     */
    public List<R> getStream() {
        return updateList;
    }

    /**
     * @return  Set of resource ids after transaction.
     */
    public Set<String> getUpdates() {
        return updateMap.keySet();
    }

    /**
     * Return most recent update of the given resource at the end of the transaction.
     * Consumer is responsible for asserting that the resource given by the id, went through the given transaction.
     *
     * @param id    Resource id.
     * @return  Most recent update of the given resource.
     */
    public R getUpdated(String id) {
        return updateMap.get(id);
    }
}
