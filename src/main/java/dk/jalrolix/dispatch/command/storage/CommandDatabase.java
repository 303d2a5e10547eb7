/*
 * Maps Command resources onto the "commands" SQL table through the generic SQL resource database.
 * On write it adds the command's type under the source column. On read it rebuilds a Command from
 * the id, version and encoded properties columns. Schema upgrades are given as numbered migration
 * steps.
 */
package dk.jalrolix.dispatch.command.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CommandDatabase extends SQLResourceDatabase<Command> {

	private static final String TABLE_NAME = "commands";

	public CommandDatabase(Database connection) {
		super(connection, TABLE_NAME, false);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return Command.class;
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(Command command) {
		Map<String, Object> values = new TreeMap<String, Object>();
		// getSourceColumnName is called with null, and the type is stored under whatever column
		// name that returns.
		values.put(getSourceColumnName(null), command.getType());
		return values;
	}

	@Override
	protected ResourceBuilder<Command> getResourceBuilder(ResultSet res)
			throws SQLException {
		String id = res.getString("id");
		Version version = getVersion(res);
		Map<String, String> properties = getDatabase().decodeProperties(
				res.getString("properties"));
		// No type value is read from the row; the Command is built only from the id, the decoded
		// properties and the version.
		Command result = new Command(id, properties, version);
		// The builder lambda returns the instance created above, so every call yields the same
		// object.
		return () -> {
			return result;
		};

	}

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Keys are migration step numbers, and the TreeMap keeps them in ascending order: 2, 3 and
		// 4, plus 5 on SQLite.
		TreeMap<Integer, String[]> map = new TreeMap<Integer, String[]>();
		map.put(2, getAddProcessingColumn());
		map.put(3, getAddTimestampIndex());
		map.put(4, getAddProcessingIndex());
		// Step 5 is added only for SQLite, so on other databases the migrations end at step 4.
		if (getDatabase().isSQLite()) {
			map.put(5, getAddCombinedVersionProcessingIndex());
		}
		return map;
	}
}
