/*
 * Extends the row iterator with a row filter, so hasNext skips rows the predicate rejects and next
 * only maps accepted rows.
 */
package dk.jalrolix.dispatch.database.sql;

import java.util.function.Predicate;

import java.sql.ResultSet;

public class ResourceResultSetIterator<T> extends ResultSetIterator<T> {

	private Predicate<ResultSet> filter;

	public ResourceResultSetIterator(ResultSet res, CheckedFunction<ResultSet, T> mapper, Predicate<ResultSet> filter) {
		super(res, mapper);
		this.filter = filter;
	}

	@Override
	public boolean hasNext() {
		// Clearing the cached flag makes the parent call next() on the result set, moving past the
		// rejected row before it can be mapped.
		while (super.hasNext() && !filter.test(res)) {
			hasNext = null;
		}
		return super.hasNext();
	}

}
