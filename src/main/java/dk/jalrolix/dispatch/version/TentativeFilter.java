package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;

/**
 * Implements a resource branch filter on the "tentative" branch to filter resources and queries
 * on whether they should support tentative resources or not.
 */
public class TentativeFilter extends ResourceBranchFilter.ResourceBranchFilterImpl {

	public static final String TENTATIVE_ID = "tentative";

	/**
	 * A single shared instance that is never reconfigured.
	 */
	@MultiTenantSafe
	public static final ResourceBranchFilter include = new TentativeFilter();

	@MultiTenantSafe
	public static final ResourceBranchFilter exclude = trunk;

	public TentativeFilter() {
		super(TENTATIVE_ID);
	}

	/**
	 * Tests if a filter is for tentative versions or not.
	 * @param includeTentative the filter
	 * @return true if tentative, false if trunk
	 */
	public static boolean isTentative(ResourceBranchFilter includeTentative) {
		// Only a branch named "tentative" counts; trunk and any other branch give false.
		return TENTATIVE_ID.equals(includeTentative.getBranchId());
	}

	/**
	 * Returns the branch filter for the given boolean flag.
	 * @param includeTentative the flag
	 * @return the branch filter
	 */
	public static ResourceBranchFilter getBranch(boolean includeTentative) {
		return includeTentative ? include : exclude;
	}
}
