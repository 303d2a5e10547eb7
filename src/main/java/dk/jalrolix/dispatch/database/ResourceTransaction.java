package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.ResourceBuilderVersioned;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Transactions is a transient holder for modifications on resources which has to be applied to the storage backend atomically.
 * <p>
 * The transaction is a sequence of resource creations and updates.
 * Resources in the stream of modifications may hold references to other resources in the same sequence.
 *
 * @param <R> resource type.
 */
public class ResourceTransaction<R extends AbstractResource> {

    /**
     * Representation of the modifications stored in each slot of the transaction.
     */
    public class Step {
        /** New or updated version of the resource. */
        R r;
        /** VersionModifier controlling how the modification is stored. */
        VersionModifier modifier;
        /** Action of the step. */
        Version.State action;

        public Step(R r, VersionModifier modifier, Version.State action) {
            this.r = r;
            this.modifier = modifier;
            this.action = action;
        }

        public R getResource() {
            return r;
        }

        public VersionModifier getModifier() {
            return modifier;
        }

        public Version.State getAction() {
            return action;
        }
    }

    /** List representing the resource changes tracked in the transaction. At each step we amend the transaction with a new slot
     *  which consist of a modified resource and a VersionModifier holding a command on how the modification is performed
     *  on storage backend.
     */
    protected List<Step> steps = new LinkedList<Step>();

    /** Representation of all changes affecting resource state in the transaction. */
    protected List<ResourceBuilderVersioned<R>> stream = new LinkedList<ResourceBuilderVersioned<R>>();

    /** Map holding the first previous resource version seen for each resource id in the transaction. */
    protected Map<String, R> prevs = new TreeMap<>();

    /** Map holding the latest updated resource for each resource id in the transaction. */
    protected Map<String, R> update = new TreeMap<>();

    /**
     *  Add new modification to the transaction.
     *
     * @param r     Resource to be updated.
     * @param prev  Previous resource version fetched from backend storage.
     * @param vm    Modifier controlling how transaction is handled in backend storage.
     * @param action Action of the change.
     */
    public void add(R r, R prev, VersionModifier vm, Version.State action) {
        // Every call appends a step, even for an id already in the transaction. The steps keep
        // insertion order, which is the order in which they are applied.
        this.steps.add(new Step(r, vm, action));
        // Only the first previous version per id is kept. Later adds for the same id do not
        // replace it, so getPrev gives the state before the transaction first touched the id. A
        // null prev records nothing.
        if (prev != null && !prevs.containsKey(prev.getId())) {
            prevs.put(prev.getId(), prev);
        }
        // A later add for the same id overwrites this, so getUpdate always gives the most recent
        // resource for the id.
        update.put(r.getId(), r);
    }

    /**
     *  Add new state to the resource stream, without adding it to the steps of the transaction.
     *
     * @param r     Builder producing the state visible for our application to consume.
     */
    public void addUpdate(ResourceBuilderVersioned<R> r) {
        // Builders are independent of steps. Their order here is the order of the list produced by
        // build().
        this.stream.add(r);
    }

    /**
     *  Replace the resource of the last step concerning the same resource id.
     *
     * @param r     Corrected state of the resource ready to be stored in backend.
     */
    public void replaceLastUpdate(R r) {
        // reduce((a, b) -> b) keeps the last matching step. If no step has this id, neither the
        // steps nor the update map change.
        steps.stream()
                .filter(s -> s.getResource().getId().equals(r.getId()))
                .reduce((a, b) -> b)
                .ifPresent(s -> {
                    // Only the resource is swapped. The modifier and action of the step stay as
                    // they were.
                    s.r = r;
                    update.put(r.getId(), r);
                });
    }

    /**
     * @return list of resource updates tracked in the transaction.
     */
    public List<Step> getSteps() {
        // This is the live list, so changes made by the caller change the transaction.
        return steps;
    }

    /**
     * @param     id string representing the resource.
     * @return    Previous version of the requested resource registered in the transaction.
     *            If the resource doesn't exist, we have a NULL.
     */
    public R getPrev(String id) {
        return prevs.get(id);
    }

    /**
     * @param     id string representing the resource.
     * @return    Latest update in the transaction regarding the requested resource.
     *            If no modification has been proposed for the resource, we have a NULL.
     */
    public R getUpdate(String id) {
        return update.get(id);
    }

    /**
     * @return list of state updates proposed in the transaction.
     */
    public List<ResourceBuilderVersioned<R>> getBuilders() {
        return stream;
    }

    /**
     * Build resources states from list of {@link ResourceBuilderVersioned}.
     *
     * @return    {@link ResourceTransactionResult} with list and map of resources from builded resource stream.
     */
    public ResourceTransactionResult<R> build() {
        // Builds every builder in stream order. Several states for one id all stay in the list,
        // and the result class resolves them by version.
        List<R> streamBuilded = stream.stream().map(ResourceBuilder::build).collect(Collectors.toList());
        return new ResourceTransactionResult<>(streamBuilded);
    }

    /**
     * @return true when at least one step in the transaction has to propagate exception. False otherwise.
     */
    public boolean propagateException() {
        // Steps without a modifier are skipped. An empty transaction gives false.
        return steps.stream().map(Step::getModifier).filter(Objects::nonNull).anyMatch(VersionModifier::propagateException);
    }

}
