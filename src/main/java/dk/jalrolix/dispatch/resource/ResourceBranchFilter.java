/*
 * Describes which branch of resources a query targets, plus optional query options: a since date,
 * whether deleted entries and the newest version are included, and who asked. getInstance hands
 * out one shared trunk filter for the trunk id and a fresh filter for any other id. Filters never
 * change once built; each option method returns a filter with that option set, so calls chain, as
 * in getInstance(id).since(d).includeDeleted().
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.util.Date;
import java.util.Objects;

public interface ResourceBranchFilter {

    String TRUNK_ID = "trunk";

    @MultiTenantSafe
    ResourceBranchFilter trunk = new ResourceBranchFilterTrunk();

    /**
     * The test is TRUNK_ID.equals(branchId), so a null id gives a new filter rather than the
     * shared trunk one.
     */
    public static ResourceBranchFilter getInstance(String branchId) {
        return TRUNK_ID.equals(branchId) ? trunk : new ResourceBranchFilterImpl(branchId);
    }

    public String getBranchId();

    public boolean onBranch(String branch);

    public boolean isTrunk();

    public Date getSince();

    public boolean getIncludeDeleted();

    public boolean getIncludeNewestVersion();

    public String getRequestedBy();

    public ResourceBranchFilter since(Date since);

    public ResourceBranchFilter includeDeleted();

    public ResourceBranchFilter includeNewestVersion();

    public ResourceBranchFilter requestedBy(String employeeId);

    /**
     * All fields are final, so a shared instance such as the trunk filter cannot be altered by one
     * caller; every option method either returns this or builds a new object.
     */
    public static class ResourceBranchFilterImpl implements ResourceBranchFilter {

        private final String branchId;
        private final Date since;
        private final boolean includedDeleted;
        private final boolean includedNewestVersion;
        private final String requestedBy;
        
        public ResourceBranchFilterImpl(String branchId) {
            this(branchId, null, false, false, null);
        }

        public ResourceBranchFilterImpl(String branchId, Date since, boolean includeDeleted, boolean includedNewestVersion, String requestedBy) {
            this.branchId = branchId;
            this.since = since;
            this.includedDeleted = includeDeleted;
            this.includedNewestVersion = includedNewestVersion;
            this.requestedBy = requestedBy;
        }

        @Override
        public String getBranchId() {
            return branchId;
        }

        @Override
        public boolean onBranch(String branch) {
            return branchId.equals(branch);
        }

        @Override
        public boolean isTrunk() {
            // Compares the stored id with the trunk id, so a filter derived by since or another
            // option from the shared trunk filter still reports true, though it is a plain
            // ResourceBranchFilterImpl and not the shared instance.
            return onBranch(ResourceBranchFilter.TRUNK_ID);
        }

        @Override
        public ResourceBranchFilter since(Date since) {
            // Always builds a new filter, even when the date is unchanged; a null date is stored
            // as is.
            return new ResourceBranchFilterImpl(branchId, since, includedDeleted, includedNewestVersion, requestedBy);
        }

        @Override
        public Date getSince() {
            return since;
        }

        @Override
        public ResourceBranchFilter includeDeleted() {
            // Returns this when the flag is already set, so repeated calls create no new objects.
            if (includedDeleted) {
                return this;
            }
            return new ResourceBranchFilterImpl(branchId, since, true, includedNewestVersion, requestedBy);
        }

        @Override
        public ResourceBranchFilter includeNewestVersion() {
            if (includedNewestVersion) {
                return this;
            }
            return new ResourceBranchFilterImpl(branchId, since, includedDeleted, true, requestedBy);
        }

        @Override
        public boolean getIncludeDeleted() {
            return includedDeleted;
        }

        @Override
        public boolean getIncludeNewestVersion() {
            return includedNewestVersion;
        }

        @Override
        public String getRequestedBy() {
            return requestedBy;
        }

        @Override
        public ResourceBranchFilter requestedBy(String employeeId) {
            // Objects.equals treats two nulls as equal, so requestedBy(null) on a filter with no
            // requester returns this.
            if (Objects.equals(employeeId, requestedBy)) {
                return this;
            }
            return new ResourceBranchFilterImpl(branchId, since, includedDeleted, includedNewestVersion, employeeId);
        }

    }
}
