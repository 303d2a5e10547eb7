/*
 * Base for the SQL backends. Subclass constructors set databaseUrl, user and password. connect
 * obtains a data source from the database service, retrying with growing waits, then runs the
 * table configurator and raises onConnected; getConnection fails until that data source exists.
 * Connections come from the data source, wrapped in a timing logger when debug logging is on, or,
 * with pooling switched off, as one shared lazily created connection. The class also serializes
 * property maps to JSON, optionally compressed, and reads them back.
 */
package dk.jalrolix.dispatch.database.sql;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.jalrolix.dispatch.database.StorageRuntimeException;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.util.Compression;
import dk.jalrolix.dispatch.util.ExponentialWait;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.WaitStrategy;
import dk.jalrolix.dispatch.version.Version;
import dk.au.perpos.core.database.DatabaseException;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.database.impl.ConnectionLogWrapper;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventArgs;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public abstract class SQLDatabase implements Database {
	private static final Logger log = Logger.getLogger(SQLDatabase.class.getName());

	protected String databaseUrl,user,password;
	private Connection persistentConnection;
	private ConnectionProvider dataSource;
	private final String databaseName;
	private final PropertyUtils propertyUtils;
	/**
	 * Read once from the useconnectionpooling property, default true; false makes getConnection
	 * return the shared persistent connection and lets deactivate close the data source.
	 */
	private final boolean useConnectionPooling;
	private final String loggerName;
	private final EventHandlerCollection<EventArgs> onConnected = new EventHandlerCollection<>();
	private boolean isConnected;

	public final int logThreshold;
	private boolean logging;

	/**
	 * One filter object per distinct filter string; computeIfAbsent on the concurrent map returns
	 * the same instance even when threads register the same string at once.
	 */
	private Map<String, ResourceFilter.PropertyResourceFilter> propertyResourceFilters = new ConcurrentHashMap<>();

	public SQLDatabase(String databaseFilename, PropertyUtils propertyUtils) {
		this.databaseName = databaseFilename;
		this.propertyUtils = propertyUtils;
		useConnectionPooling = propertyUtils.getBoolean("dk.jalrolix.dispatch.database.useconnectionpooling", true);
		// One logger name per subclass and database, ending in ".sql." plus the database name; SQL
		// logging is never switched on for SQLite.
		loggerName = getClass().getName() + ".sql." + databaseName;
		logging = LoggerFactory.getLogger(loggerName).isDebugEnabled() && !isSQLite();
		logThreshold = propertyUtils.getInt("databaseTimeLogThreshold", 10000);
	}

	@Override
	public boolean useSingleTestTenant() {
		return false;
	}

	@Override
	public String getTenantId(){
		return propertyUtils.getTenantId();
	}

	@Override
	public PropertyUtils getPropertyUtils() {
		return propertyUtils;
	}

	@Override
	public Event<EventHandler<EventArgs>> onConnected() {
		return onConnected;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// connect must have obtained a data source first; otherwise this fails with
		// IllegalStateException rather than a SQL error.
		if(dataSource == null) {
			String msg = "getConnection called before database connection has been established.";
			log.severe(msg);
			throw new IllegalStateException(msg);
		}

		// Enable/disable logging based on log level
		long now = System.currentTimeMillis();
		long lastLoggingCheck = 0;
		if (now - lastLoggingCheck > 10000) {
			// The flag is recomputed from the logger's current debug level, so a changed level
			// affects connections handed out afterwards.
			logging = LoggerFactory.getLogger(loggerName).isDebugEnabled() && !isSQLite();
		}

		// Up to ten attempts with a 5 ms pause each; their failures are logged and swallowed, and
		// then one final attempt below lets its SQLException reach the caller.
		int retriesLeft = 10;
		while (retriesLeft-->0) {
			try {
				if (logging) {
					return new ConnectionLogWrapper(dataSource.getConnection(),loggerName,logThreshold);
				} else {
					// Use plain connections if not logging
					return useConnectionPooling ? dataSource.getConnection() : getPersistentConnection();
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Failed getting database connection. Retrying.", e);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e1) {}
			}
		}

		if (logging) {
			return new ConnectionLogWrapper(dataSource.getConnection(),loggerName,logThreshold);
		} else {
			// Use plain connections if not logging
			return useConnectionPooling ? dataSource.getConnection() : getPersistentConnection();
		}
	}

	@Override
	public Connection getPersistentConnection() throws SQLException {
		synchronized (this) {
			if (persistentConnection == null) {
				// Created once under the instance lock so that concurrent callers share a single
				// connection, and set to auto-commit so each statement commits on its own.
				persistentConnection = new NonClosableConnection(dataSource.getConnection());
				persistentConnection.setAutoCommit(true);
			}
		}
		return persistentConnection;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Statements prepared here always run on the shared persistent connection, whatever the
		// pooling setting.
		return getPersistentConnection().prepareStatement(sql);
	}

	@Override
	public String getDBConnectionString(String suffix) {
		return databaseUrl;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getPassword() {
		return password;
	}


	public void connect(SQLTableConfiguration config, DatabaseService databaseService) {
		// Calls after a successful connect return at once.
		if (isConnected) return;
		WaitStrategy waitStrategy = new ExponentialWait(30000);
		int attempts = 0;
		while (dataSource == null) {
			try {
				dataSource = databaseService.getDataSource(this,databaseUrl);
			} catch (DatabaseException e) {
				// The failure count drives the ExponentialWait strategy, which gives the pause
				// before the next try.
				long wait = waitStrategy.getNextTime(attempts++);
				log.log(Level.WARNING,"Database "+databaseUrl+" not accessible, retrying in "+wait+" milliseconds",e);
				try {
					Thread.sleep(wait);
				} catch (InterruptedException ie) {
					log.log(Level.SEVERE, "Sleep interrupted",ie);
					// An interrupt restores the thread's flag and abandons connecting, leaving
					// isConnected false and raising no event.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		SQLTableConfigurator configurator = new SQLTableConfigurator(this, propertyUtils, config);
		// configureDatabase runs before the connected flag is set and before handlers are raised,
		// so handlers run after configuration has returned.
		configurator.configureDatabase();

		isConnected = true;
		onConnected.raise(this,EventArgs.Empty);
	}

	/**
	 * Subclasses supply dialect behavior: the default version map and the rewriting of placeholder
	 * tokens into their own SQL.
	 */
	protected abstract Map<String,Integer> addDefaultVersion(Map<String,Integer> versions);
	protected abstract String replaceStatement(String s);


	@Override
	public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String filter) {
		return propertyResourceFilters.computeIfAbsent(filter, x -> new ResourceFilter.PropertyResourceFilter(filter));
	}

	public static String getDecompressed(String encoding) {
		// Null, blank and JSON text (starting with a brace) pass through unchanged, and anything
		// else is treated as compressed. If decompression throws, the input comes back as it was,
		// so the JSON parse in decodeProperties fails and logs it.
		if (encoding != null && !encoding.isBlank() && !encoding.startsWith("{")) {
			try {
				encoding = Compression.decompress(encoding);
			} catch (Exception ex) {
				log.log(Level.SEVERE,"Exception while decompressing properties. See subsequent JSONException log for more details. ex="+ex.
						getMessage());
			}
		}
		return encoding;
	}

	@Override
	public String encodeProperties(Map<String, String> properties, CompressionMode compressionMode) { // JSONObject includes empty properties (unnecessarily), so let's first remove them manually
		Map<String,String> map = new HashMap<>();
		for (Map.Entry<String, String> p : properties.entrySet()) {
			String value = p.getValue();
			// Null and empty values are dropped, so an empty value and an absent key decode the
			// same way.
			if (value != null && value.length() > 0)
				map.put(p.getKey(), value);

		}
		JSONObject json = new JSONObject(map);
		String encoding = json.toString();
		if (compressionMode == CompressionMode.ZIP){
			String compressed = Compression.compress(encoding);
			// The compressed form is kept only when it is shorter; a 30-character JSON text stays
			// as is if compressing yields 40 characters. Decoding tells the two forms apart by the
			// leading brace.
			if (compressed.length() < encoding.length()) {
				encoding = compressed;
			}
		}

		return encoding;
	}

	@Override
	public Map<String, String> decodeProperties(String encoding) {
		Map<String, String> result = new HashMap<>();

		// Start by checking if encoding is compressed
		encoding = getDecompressed(encoding);

		// Null input gives an empty map; only string keys are copied, and on a JSON error the
		// error is logged and the entries read so far are returned.
		if (encoding != null) {
			try {
				JSONObject json = new JSONObject(encoding);

				Iterator it = json.keys();
				while (it.hasNext()) {
					Object next = it.next();
					if (next instanceof String) {
						String key = (String) next;
						result.put(key, json.getString(key));
					}
				}
			} catch (JSONException e) {
				log.log(Level.SEVERE,"Exception while decoding properties: "+encoding, e);
			}
		}
		return result;
	}

	@Override
	public Version lookUpVersion(String table) {
		Version v = Version.getNullVersion();
		try (Connection conn = getConnection()) {
			// Selects every row carrying the highest version, but only the first is read; no row,
			// or a version of 0 or less, leaves the null version.
			try (PreparedStatement pstm = conn.prepareStatement("SELECT * FROM "+table+" WHERE version = (SELECT max(version) FROM "+table+")")) {
				try (ResultSet res = pstm.executeQuery()) {
					if (res.next()) {
						long id = res.getLong("version");
						if (id > 0) {
							Date date = new Date();
							// Each column is read on its own, so a missing or unreadable column
							// only falls back to its default: the current time, an empty editor or
							// the Created state.
							try {
								if (res.getTimestamp("versiondate") != null)
									date = new Date(res.getTimestamp("versiondate").getTime());
							} catch (SQLException ex) {
								ex.printStackTrace();
							}

							String editor = "";
							try {
								if (res.getString("editor") != null) {
									editor = res.getString("editor");
								}
							} catch (SQLException e) {
							}

							Version.State state = Version.State.Created;
							try {
								if (res.getString("versionstate") != null) {
									state = Version.State.valueOf(res.getString("versionstate"));
								}
							} catch (SQLException ex) {
								ex.printStackTrace();
							}

							v = new Version(id, date, editor, state,false);
						}
					}
				}
				// Logs the version id, its modification time as year:month:day hour:minute:second,
				// and the editor.
				log.info("Resource version in database <" + getDatabaseName() + "> table <" + table + ">: " + v.getId() + " on " + String.format("%1$tY:%1$tm:%1$td %1$tH:%1$tM:%1$tS", v.getModified()) + " by " + v.getEditor());
			}
			return v;
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to look up version numbers", e);
			// Any SQL failure, including failing to get a connection, is logged and rethrown as an
			// unchecked StorageRuntimeException.
			throw new StorageRuntimeException("Unable to look up version numbers", e);
		}
	}

	// Midnight of the given date shifted by i days
	@Override
	public java.sql.Date midnightDate(Date date, int i){
		GregorianCalendar d = new GregorianCalendar();
		d.setTime(date);
		// Days are added before the time fields are cleared, in the default time zone; i = -1
		// gives the midnight that starts the day before date.
		d.add(GregorianCalendar.DAY_OF_YEAR,i);
		d.set(GregorianCalendar.HOUR_OF_DAY,0);
		d.set(GregorianCalendar.MINUTE, 0);
		d.set(GregorianCalendar.SECOND, 0);
		d.set(GregorianCalendar.MILLISECOND,0);
		return new java.sql.Date(d.getTimeInMillis());
	}

	// Midnight of the given date shifted by i days
	@Override
	public java.sql.Date midnightDate(LocalDate date, int i){
		return new java.sql.Date(TimeUtility.asDate(date.plusDays(i)).getTime());
	}

	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public void deactivate() {
		// If not using connection pooling, close data source (if closable)
		if (!useConnectionPooling) {
			if (dataSource instanceof Closeable) {
				try {				
					((Closeable)dataSource).close();
				} catch (IOException e) {
					log.log(Level.WARNING, "Error closing closable data source "+dataSource.getClass(), e);
				}
			}
		}
	}

}
