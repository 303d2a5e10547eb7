/*
 * Wraps a JDBC result set as an iterator. hasNext advances the cursor, and next maps the current
 * row through a function that may throw SQLException.
 */
package dk.jalrolix.dispatch.database.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ResultSetIterator<T> implements Iterator<T> {

	protected final ResultSet res;
	/**
	 * Null means the cursor has not yet been advanced for the coming element; TRUE or FALSE caches
	 * the last res.next() result, so repeated hasNext calls do not skip rows.
	 */
	protected Boolean hasNext;
	private final CheckedFunction<ResultSet, T> mapper;

	public ResultSetIterator(ResultSet res, CheckedFunction<ResultSet, T> mapper) {
		this.mapper = mapper;
		this.res = res;
	}

	@Override
	public boolean hasNext() {
		try {
			if (hasNext == null) {
				hasNext = res.next();
			}
			return hasNext;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public T next() {
		try {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			try {
				return mapper.apply(res);
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			// Reset even when mapping fails, so the following hasNext moves to the next row
			// instead of mapping this one again.
			hasNext = null;
		}
	}

	@FunctionalInterface
	public interface CheckedFunction<R, T> {
		T apply(R input) throws SQLException;
	}
}
