/*
 * The shared trunk filter: fixed to TRUNK_ID with no options set.
 */
package dk.jalrolix.dispatch.resource;

class ResourceBranchFilterTrunk extends ResourceBranchFilter.ResourceBranchFilterImpl {

    public ResourceBranchFilterTrunk() {
        super(TRUNK_ID);
    }
}
