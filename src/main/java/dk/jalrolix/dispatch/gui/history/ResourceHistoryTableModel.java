/*
 * Table model holding the stored versions of one resource: setSelection records the resource and
 * starts an asynchronous fetch of its history, and a filter keeps only rows whose id matches it.
 * The deleted flag also refetches when changed.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ResourceHistoryTableModel<R extends AbstractResource> extends ResourceTableModel<R> {
	public static final String HISTORY = "history";
	protected R resource;
	private boolean showDeleted = false;

	public ResourceHistoryTableModel(ServiceManager serviceManager, Class<R> resourceType) {
		super(serviceManager, resourceType, HISTORY);
		
		// The filter reads the resource field each time it runs, so it depends on setSelection
		// having set it first.
		setFilters(Arrays.asList(
		    (R r) -> Objects.equals(r.getId(), resource.getId())
		));
	}

	public void setSelection(R r) {
		resource = r;
		fetchResourcesAsync();
	}

	public void setShowDeleted(boolean showDeleted) {
		this.showDeleted = showDeleted;
		fetchResourcesAsync();
	}

	@Override
	protected boolean getShowDeleted() {
		return showDeleted;
	}

	@Override
	protected boolean allowMultipleVersions() {
		return true;
	}

	@Override
	protected boolean fetchResourcesCondition() {
		// Fetching is gated on a selected resource, matching the null check in fetchResources.
		return resource != null;
	}

	@Override
	protected synchronized List<R> fetchResources() {
		// With no resource selected the fetch yields an empty immutable list.
		return resource != null
					? resourceProvider.getResourceHistory(resource.getId())
					: List.of();
	}

}
