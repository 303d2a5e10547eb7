package dk.jalrolix.dispatch.database.sql;

import dk.jalrolix.dispatch.resource.ResourceFilter;

import java.sql.ResultSet;

public class ResourceResultSetIterator<T> extends ResultSetIterator<T> {

	private ResourceFilter.ResourceResultSetFilter filter;

	public ResourceResultSetIterator(ResultSet res, CheckedFunction<ResultSet, T> mapper, ResourceFilter.ResourceResultSetFilter filter) {
		super(res, mapper);
		this.filter = filter;
	}

	@Override
	public boolean hasNext() {
		// Skips rows the filter rejects. Clearing hasNext makes the next super.hasNext() advance
		// the cursor.
		while (super.hasNext() && !filter.accept(res)) {
			hasNext = null;
		}
		return super.hasNext();
	}

}
