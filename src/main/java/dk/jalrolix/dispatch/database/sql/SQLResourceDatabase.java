/*
 * Stores versioned resources in a SQL main table and, when history is kept, in a companion
 * "_history" table, building per-dialect SQL for Oracle, PostgreSQL and SQLite or any other type.
 * Every create or update assigns a new version id, taken from the "<table>_vs" sequence on Oracle
 * and PostgreSQL or from MAX(version)+1 on other databases. Writes run in a manual-commit
 * transaction, register their result with the DB monitor helper before commit, and afterwards
 * advance the version controller. In cluster mode a scheduled executor polls for rows whose
 * version exceeds the newest one handled and reports them to the listener. History rows carry a
 * processing column holding a processor id until the row is marked processed with 0, and normal
 * updates only succeed when the caller's last version has such a 0 row. Subclasses supply the
 * resource type, the extra column values and the builder that turns a row into a resource.
 */
package dk.jalrolix.dispatch.database.sql;

import com.google.common.base.Enums;

import dk.jalrolix.core.database.DBType;
import dk.jalrolix.core.database.Database;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.database.ResourceTransactionResult;
import dk.jalrolix.dispatch.database.ResourceUpdateListener;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.database.StorageRuntimeException;
import dk.jalrolix.dispatch.database.impl.DBMonitorHelper;
import dk.jalrolix.dispatch.database.impl.DBMonitorHelperInterface;
import dk.jalrolix.dispatch.database.impl.DBMonitorWithDelayHelper;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.DefaultVersionController;
import dk.jalrolix.dispatch.version.InprocessException;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.ResourceBuilderPropertyFilter;
import dk.jalrolix.dispatch.version.ResourceBuilderVersioned;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionController;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionModifierDecoder;
import dk.jalrolix.dispatch.version.VersionResourceId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedMap;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.postgresql.util.PSQLException;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

public abstract class SQLResourceDatabase<R extends AbstractResource> implements ResourcesStorageInterface<R>,
		SQLTableConfiguration {
	/**
	 * Compared with PSQLException.getSQLState() in myCreateResource to recognise a PostgreSQL
	 * duplicate-key insert.
	 */
	private static final String PSQLSTATE_UNIQUE_VIOLATION = "23505";
	private static final String SELECT = "SELECT ";
	private static final String SELECT_STAR_FROM = "SELECT * FROM ";
	private static final String FROM = " FROM ";
	private static final String WHERE = " WHERE ";
	protected static final String TEXT_NOT_NULL = " TEXT NOT NULL, ";
	private static final String DELETE_FROM = "DELETE FROM ";
	/**
	 * Stays empty until setListener is called with a non-null value; all monitor callbacks use
	 * ifPresent, so rows are still consumed but nobody is told.
	 */
	private Optional<ResourceUpdateListener<R>> listener = Optional.empty();
	private static final String EDITOR = "editor";
	private static final String VERSION = "version";
	private static final String VERSION_DATE = "versiondate";
	private static final String VERSION_STATE = "versionstate";
	/**
	 * SQL predicate comparing the state text against the Deleted enum name; only
	 * getResourceIdsBySourceId appends it, and only when isDeletedExcluded() is true and the
	 * branch does not ask for deleted rows.
	 */
	private static final String EXCLUDE_DELETED = VERSION_STATE + " != '" + Version.State.Deleted.name() + "'";
	protected static final String EXTERNAL_ID_COLUMN_ID = "externalid";
	protected final String tableName;
	protected final String tableNameHistory;
	private boolean keepHistory;
	private boolean useHistoryInResourceStream = false;

	/**
	 * Statement texts are built lazily from the key set of the first values map seen and then
	 * reused, so every later resource of this table must yield exactly the same column keys; an
	 * unknown key would find no index in the matching index map.
	 */
	protected String createStatement = null;
	protected String historyStatement = null;
	protected String updateStatement = null;
	protected String updateStatementIgnoreProcessing = null;

	/**
	 * Each map gives the 1-based parameter position of a column name in the cached statement of
	 * the same kind.
	 */
	protected Map<String, Integer> createStatementIndex = new HashMap<>();;
	protected Map<String, Integer> historyStatementIndex = new HashMap<>();;
	protected Map<String, Integer> updateStatementIndex = new HashMap<>();;

	protected final Logger log;
	private final Database connection;
	private VersionController versionController;
	/**
	 * An SQL OR over every loaded processor id, e.g. ids [3, 5] give "processing = 3 or processing
	 * = 5"; used by getUnprocessedResources.
	 */
	private String processingFilter;
	/**
	 * First loaded processor id; written into the processing column of history rows that are not
	 * inserted as unmarked.
	 */
	private int activeProcessorId;
	/**
	 * Upper bound for date range queries; a null "to" or one after this date is replaced by it.
	 */
	private final LocalDate defaultToDate = TimeUtility.asLocalDate(32503680000000L);
	private final ScheduledExecutorService executor;
	private final int dbRefreshRateInMilliseconds;
	private final int dbRefreshDelay;
	private final DBMonitorHelperInterface<R> dbMonitor;
	protected final PropertyUtils propertyUtils;
	/**
	 * Highest version id the poller has accepted; each poll asks for rows with a version strictly
	 * above it.
	 */
	private long dbMonitorNewestVersion;
	private final Database.CompressionMode compressionMode;
	protected final boolean readOnly;


	/**
	 * The monitor helper is chosen before initialize runs because the polling task it schedules
	 * uses it; initialize is called both here and on the connected event, and only the first call
	 * made while connected does any work.
	 */
	public SQLResourceDatabase(Database connection, String tableName, boolean keepHistory) {
		this.log = Logger.getLogger(getClass().getName());
		this.connection = connection;
		this.tableName = tableName;
		this.tableNameHistory = tableName + "_history";
		this.keepHistory = keepHistory;
		this.propertyUtils = connection.getPropertyUtils();

		// Reads the per-table key, e.g. table "visit" reads "...compressionmode.visit"; Guava's
		// Enums.getIfPresent turns an unknown name into NONE instead of throwing.
		this.compressionMode = Enums.getIfPresent(Database.CompressionMode.class, this.propertyUtils.getString(
				"dk.jalrolix.dispatch.database.compressionmode." + tableName, Database.CompressionMode.NONE.name()))
				.or(Database.CompressionMode.NONE);
		this.readOnly = this.isReadOnly(this.propertyUtils);
		this.dbRefreshRateInMilliseconds = this.propertyUtils
				.getInt("dk.jalrolix.dispatch.database.dbRefreshRateInMilliseconds", 1000);
		this.dbRefreshDelay = this.propertyUtils
				.getInt("dk.jalrolix.dispatch.database.dbRefreshDelayInMilliseconds", 0);

		// A positive delay selects the delayed helper here and dbMonitorRefreshWithDelay in the
		// polling task, so the two choices always agree.
		if (dbRefreshDelay > 0) {
			this.dbMonitor = new DBMonitorWithDelayHelper<R>(getResourceType());
		} else {
			this.dbMonitor = new DBMonitorHelper<R>();
		}

		// setProcessorIds reads element 0, so the loaded list must hold at least one id.
		setProcessorIds(Database.loadProcessorIds());
		this.executor = TenantExecutors.newSingleThreadScheduledExecutor(connection.getTenantId(), "db-monitor-"+tableName);

		// connection not initialized yet
		connection.onConnected().addHandler((source, event) -> {
			initialize();
		});

		initialize();
	}

	protected Database.CompressionMode getCompressionMode() {
		return compressionMode;
	}

	/**
	 * Synchronized and guarded by the versionController null check, so the constructor call and
	 * the connected event cannot both create a controller or schedule two polling tasks; it
	 * returns early while the connection is not yet up.
	 */
	private synchronized void initialize() {
		if (!connection.isConnected()) {
			log.info("DB Monitoring cannot be initialized before DB connection is created");
			return;
		} else if (this.versionController != null) {
			log.info("DB Monitoring is already initialized");
			return;
		}
		Version v = connection.lookUpVersion(tableName);
		this.versionController = new DefaultVersionController();
		this.versionController.setCurrentVersion(v);

		// Cluster mode defaults to true; with it off, no polling is scheduled and only this node's
		// own writes move the version controller.
		final boolean isClusterMode = propertyUtils.getBoolean("dk.jalrolix.dispatch.clustering.clustermode", true);
		if (isClusterMode) {
			// Starting from the current stored version means rows that already exist at startup
			// are never reported to the listener.
			this.dbMonitorNewestVersion = getVersionController().getCurrentVersion().getId();
			// The catch of Throwable keeps one failed poll from ending the fixed-rate task, since
			// a scheduled periodic task that throws is not run again.
			this.executor.scheduleAtFixedRate(() -> {
				try {
					if (dbRefreshDelay > 0) {
						dbMonitorRefreshWithDelay();
					} else {
						dbMonitorRefresh();
					}

				} catch (Throwable t) {
					log.log(Level.WARNING,"Error during refresh check", t);
				}
			}, 0, this.dbRefreshRateInMilliseconds, TimeUnit.MILLISECONDS);
		}

		setProcessorIds(Database.loadProcessorIds());
	}

	/**
	 * Reads at most 20 rows above the newest handled version, ordered by version, and passes each
	 * to the monitor helper; only inside its callback are the version controller and
	 * dbMonitorNewestVersion advanced, the resource built and the listener told its version, id
	 * and "rgroup" property.
	 */
	private void dbMonitorRefresh() {
		final long currentId = this.dbMonitorNewestVersion;
		final List<ResourceBuilderVersioned<R>> res = getResources(currentId, 20);

		// Sets the current version to the version of the last new version identified, for future reference.
		for (ResourceBuilderVersioned<R> r : res) {
			log.finest("New resource detected " + r);
			// Repeats the SQL condition against the value captured at the start of the poll, not
			// against the field the callbacks keep raising.
			if (r.getVersion().getId() > currentId) {
				dbMonitor.process(r, resource->{
					getVersionController().setCurrentVersion(resource.getVersion());
					this.dbMonitorNewestVersion =  resource.getVersion().getId();
					R buildResource = resource.build();
					doSanityCheckOnResourceVsBuildResource(resource, buildResource);
					this.listener.ifPresent(l->l.resumeUpdate(
							new VersionResourceId(resource.getVersion(), resource.getId(), buildResource.getProperty("rgroup"))));
				});
			}
		}
	}

	/**
	 * Unlike dbMonitorRefresh, the newest version is raised for every fetched row outside the
	 * callback, and the ids seen are kept so gaps can be fetched later. Example: newest 10, rows
	 * 11, 12 and 15 arrive, newest becomes 15, and since 11 < 15 the range 11..14 is checked,
	 * finding 13 and 14 missing.
	 */
	private void dbMonitorRefreshWithDelay() {
		final long currentId = this.dbMonitorNewestVersion;
		final List<ResourceBuilderVersioned<R>> res = getResources(currentId, 20);

		// Sets the current version to the version of the last new version identified, for future reference.
		Set<Long> seenIds = new HashSet<>(res.size());
		for (ResourceBuilderVersioned<R> r : res) {
			log.finest("New resource detected " + r);
			if (r.getVersion().getId() > currentId) {
				seenIds.add(r.getVersion().getId());
				dbMonitor.process(r, resource->{
					getVersionController().setCurrentVersion(resource.getVersion());
					R buildResource = resource.build();
					doSanityCheckOnResourceVsBuildResource(resource, buildResource);
					this.listener.ifPresent(l->l.resumeUpdate(
							new VersionResourceId(resource.getVersion(), resource.getId(), buildResource.getProperty("rgroup"))));
				});
				this.dbMonitorNewestVersion = Math.max(r.getVersion().getId(), this.dbMonitorNewestVersion);
			}
		}
		// Only a span of at least two versions can contain a gap, so a single new version
		// schedules nothing.
		if (currentId + 1 < this.dbMonitorNewestVersion) {
			scheduleSyncMissing(seenIds, currentId + 1, this.dbMonitorNewestVersion);
		}
	}

	/**
	 * Finds the lowest and highest ids in [from, toNotIncluded) absent from seenIds; the second
	 * stream walks the range backwards, e.g. from 11 and toNotIncluded 15 maps i=11 to
	 * 11+(15-1-11)=14. The follow-up runs on the same single-thread executor after dbRefreshDelay
	 * milliseconds, so it never overlaps a poll.
	 */
	private void scheduleSyncMissing(Set<Long> seenIds, long from, long toNotIncluded) {
		OptionalLong missingLow = LongStream.range(from, toNotIncluded)
				.filter(id -> !seenIds.contains(id))
				.findFirst();
		if (!missingLow.isPresent()) return;
		OptionalLong missingHigh = LongStream.range(from, toNotIncluded)
				.map(i -> from + (toNotIncluded - 1 - i))
				.filter(id -> !seenIds.contains(id))
				.findFirst();
		// When a lowest missing id exists a highest one exists too; the check only makes getAsLong
		// certain to succeed.
		if (!missingHigh.isPresent()) return;

		executor.schedule(() -> {
			syncMissing(missingLow.getAsLong(), missingHigh.getAsLong());
		}, dbRefreshDelay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Re-reads the inclusive range between the lowest and highest missing ids, which may also
	 * contain ids already seen, hands in-range rows to the helper without touching the version
	 * controller, then asks the helper to clear its state up to "to".
	 */
	private void syncMissing(long from, long to) {
		List<ResourceBuilderVersioned<R>> res = getResourceIdsByVersionIds(from, to);

		for (ResourceBuilderVersioned<R> r : res) {
			log.finest("New resource detected delayed " + r);
			if (from <= r.getVersion().getId() && r.getVersion().getId() <= to) {
				dbMonitor.process(r, resource -> {
					R buildResource = resource.build();
					doSanityCheckOnResourceVsBuildResource(resource, buildResource);
					this.listener.ifPresent(l -> l.resumeUpdate(
							new VersionResourceId(resource.getVersion(), resource.getId(),
									buildResource.getProperty("rgroup"))));
				});
			}
		}
		this.dbMonitor.clearUntil(to);
	}

	/**
	 * Compares id and modification time of the builder's version with the built resource's version
	 * and only logs; a NullPointerException from a missing version or date is logged instead of
	 * stopping the listener notification.
	 */
	@Deprecated
	private void doSanityCheckOnResourceVsBuildResource(ResourceBuilderVersioned<R> resourceBuilder,  R buildResource){
		try {
			if (resourceBuilder.getVersion().getId() != buildResource.getVersion().getId()
					|| resourceBuilder.getVersion().getModified().getTime() != buildResource.getVersion().getModified()
					.getTime()) {
				log.warning("Sanity check failed. Resource builder version differs from build resource version " + resourceBuilder.getVersion() + " != " + buildResource.getVersion());
			}
		} catch (NullPointerException npe) {
			log.warning("Sanity check failed with NPE. Resource builder version differs from build resource version " + resourceBuilder.getVersion() + " != " + buildResource.getVersion());
		}
	}

	@Override
	public void setListener(ResourceUpdateListener<R> listener) {
		// Passing null removes the listener.
		this.listener = Optional.ofNullable(listener);
	}

	protected Database getDatabase() {
		return this.connection;
	}

	/**
	 * Example: ids [3, 5] give activeProcessorId 3 and a filter matching either id.
	 */
	private void setProcessorIds(List<Integer> processorIds) {
		this.activeProcessorId = processorIds.get(0);
		processingFilter = processorIds.stream().map(id -> getProcessingColumnName() + " = " + id)
				.collect(Collectors.joining(" or "));
	}

	public abstract Class<? extends AbstractResource> getResourceType();

	@Override
	public void setUseHistoryInResourceStream(boolean useHistoryInResourceStream) {
		this.useHistoryInResourceStream = useHistoryInResourceStream;
	}

	/**
	 * Gets name of the primary id (resourceid) column for resources database. Defaults to "id".
	 *
	 * @return name of the id column.
	 */
	public String getIdColumnName() {
		return "id";
	}

	/**
	 * Gets name of the version (id) column for the resources database. Defaults to "version".
	 *
	 * @return name of the version column.
	 */
	public String getVersionColumnName() {
		return "version";
	}

	/**
	 * Gets name of the source id column in the resources database. Defaults to "sourceid".
	 *
	 * @return name of the source id column.
	 */
	public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
		return "sourceid";
	}

	/**
	 * Gets name of the date column for the resources database. Defaults to "date" ("date_d" on Oracle).
	 *
	 * @return name of the date column.
	 */
	public String getDateColumnName() {
		if (this.connection.isOracle()) {
			return "date_d";
		}
		return "date";
	}

	/**
	 * Returns SQL text inlined into statements: server timestamp expressions on Oracle and
	 * PostgreSQL, otherwise the current epoch milliseconds as a numeric literal string, which
	 * getValues also binds as the SQLite versiondate value.
	 */
	private String getTimestamp() {
		switch (this.connection.getDBType()) {
			case ORACLE:
				return "systimestamp";
			case POSTGRES:
				return "localtimestamp";
			default:
				return System.currentTimeMillis() + "";
		}
	}

	/**
	 * Substring match on the stored properties text with single quotes doubled, e.g. property a'b
	 * gives "properties LIKE '%a''b%'"; it only matches usefully when the column is not
	 * compressed.
	 */
	private String getPropertyFilterExpression(ResourceFilter.PropertyResourceFilter propertyFilter) {
		switch (this.connection.getDBType()) {
			case ORACLE:
				return "properties LIKE '%" + String.valueOf(propertyFilter.getProperty()).replace("'", "''") + "%'";
			case POSTGRES:
				return "properties LIKE '%" + String.valueOf(propertyFilter.getProperty()).replace("'", "''") + "%'";
			default:
				return "properties LIKE '%" + String.valueOf(propertyFilter.getProperty()).replace("'", "''") + "%'";
		}
	}

	/**
	 * Inlines the ids as quoted literals with quotes doubled, e.g. ids x and o'k give "id IN
	 * ('x','o''k')".
	 */
	private String getIdsFilterExpression(ResourceFilter.ResourceIdFilter resourceIdFilter) {
		return getIdColumnName() + " IN (" + resourceIdFilter.getIds().stream()
				.map(s -> "'" + String.valueOf(s).replace("'", "''") + "'").collect(
				Collectors.joining(",")) + ")";
	}

	/**
	 * Get name of left side of date interval. Defaults to {@code getDateColumnName()}
	 *
	 * @return first date column name.
	 */
	public String getFirstDateColumnName() {
		return getDateColumnName();
	}

	/**
	 * Get name of the right side of date interval. Defaults to {@code getDateColumnName()}
	 *
	 * @return last date column name.
	 */
	public String getLastDateColumnName() {
		return getDateColumnName();
	}

	@Override
	public String getResourceTypeId() {
		return this.tableName;
	}

	@Override
	public boolean isHistoryEnabled() {
		return this.keepHistory;
	}

	@Override
	public boolean isDeletedExcluded() {
		return false;
	}


	@Override
	public VersionController getVersionController() {
		return this.versionController;
	}

	/**
	 * Writes one resource in its own transaction; builder stays null when myUpdateResource throws,
	 * so the helper is cleared with null. The helper is told to ignore the new version before
	 * commit, so a poll seeing the committed row can match it to this node's own write. A
	 * VersionException passes through unchanged when the modifier asks for propagation; any other
	 * failure is logged and wrapped in StorageException.
	 */
	@Override
	public R updateResource(R r, VersionModifier vm, boolean unmarked) throws StorageException {
		ResourceBuilderVersioned<R> builder = null;
		try (Connection conn = this.connection.getConnection()) {
			try {
				conn.setAutoCommit(false);
				builder = myUpdateResource(conn, r, vm, unmarked);
				dbMonitor.ignore(builder);
				conn.commit();
				getVersionController().setCurrentVersion(builder.getVersion());
			} catch (Exception e) {
				dbMonitor.clear(builder);
				if (conn != null) {
					try {
						conn.rollback();
					} catch (SQLException e2) {
						log.log(Level.SEVERE, "Failed to roll back changes", e2);
					}
				}
				if (vm.propagateException() && e instanceof VersionException) {
					throw e;
				}
				
				log.log(Level.SEVERE, "Failed to update resource id=" + (r != null ? r.getId() : "null"), e);
				throw new StorageException("Error updating resource.", e);
			} finally {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					log.log(Level.SEVERE, "Failed to set autoCommit to true", e);
				}
			}
		} catch (SQLException e) {
			throw new StorageException("Error updating resource.", e);
		}
		
		// Returns the resource rebuilt from the re-read row so the caller gets the stored version;
		// the input is returned only if that re-read came back null.
		R resource = Optional.ofNullable(builder)//
				.map(ResourceBuilder::build) //
				.orElse(r);
		
		return resource;
	}

	/**
	 * Runs the guarded update; zero matched rows go to handleUpdateError, which returns only when
	 * a retry updated the row and otherwise throws. The row is then re-read to obtain the version
	 * the database assigned, and that version is written to history.
	 */
	private ResourceBuilderVersioned<R> myUpdateResource(Connection connection, R r, VersionModifier vm, boolean unmarked)
			throws StorageException, SQLException {
		this.log.finer("updateResource: " + r.getId());
		try (PreparedStatement main = getUpdateStatement(connection, this.tableName, r, vm, false)) {
			int i = main.executeUpdate();
			if (i < 1) {
				handleUpdateError(connection, r, vm);
			}
			ResourceBuilderVersioned<R> resource = getResource(connection, r.getId(), vm.getBranch());
			if (this.keepHistory) {
				updateHistory(connection, r, resource, unmarked);
			}
			return resource;
		}
	}

	/**
	 * Optimistic check of the stored version id against the modifier's last version id; a mismatch
	 * throws VersionException carrying the resource as stored.
	 */
	private void checkVersion(VersionModifier vm, ResourceBuilderVersioned<R> current) throws VersionException {
		long versionId = current.getVersion().getId();
		if (versionId != vm.getLastVersionId()) {
			throw new VersionException("Version mismatch, id=" + current.getId() + ", currentVersion=" + versionId
					+ ", givenVersion=" + vm.getLastVersionId(), current.build());
		}
	}

	@Override
	public void checkVersion(VersionModifier vm, R prev) {
		vm.checkVersion(prev);
	}

	/**
	 * Explains a zero-row update and retries where possible. With propagation, a version mismatch
	 * throws first. With history kept, the history row for the caller's last version decides: none
	 * means the update is retried without the processing condition, one older than ten minutes is
	 * forcibly marked processed and the normal update retried, and a newer one means the resource
	 * is still in processing. Any path that does not return ends in StorageException.
	 */
	private void handleUpdateError(Connection connection, R r, VersionModifier vm) throws SQLException, StorageException {
		// The branch here comes from the modifier's tentative flag rather than vm.getBranch().
		ResourceBuilderVersioned<R> db = getResource(connection, r.getId(), TentativeFilter.getBranch(vm.isTentative()));
		String msg = "table=" + this.tableName //
				+ ", id=" + r.getId() //
				+ ", versionModifier=" + vm.getLastVersionId() //
				+ ", storageVersion=" + ((db != null) ? db.getVersion().getId() : -1);

		if (db != null && vm.propagateException()) {
			this.log.log(Level.INFO, "Update resource failed, checks version. " + msg);
			checkVersion(vm, db);
		}
		String reason = "";
		if (this.keepHistory) {
			ResourceBuilderVersioned<R> locked = getResourceFromHistory(connection, r.getId(), vm.getLastVersionId(),
					TentativeFilter.getBranch(vm.isTentative()));
			if (locked == null) {
				try (PreparedStatement updateIgnoreHistory = getUpdateStatement(connection, this.tableName, r, vm, true)) {
					if (updateIgnoreHistory.executeUpdate() > 0) {
						this.log.log(Level.INFO, "Updated resource with missing history. " + msg);
						return;
					}
				}
				reason = "Missing history. ";
			} else if (locked.getVersion().getModified().before(new Date(System.currentTimeMillis() - 10 * 60 * 1000))) {
				myMarkResourceProcessed(r.getId(), locked.getVersion(), connection);
				try (PreparedStatement mainRetry = getUpdateStatement(connection, this.tableName, r, vm, false)) {
					if (mainRetry.executeUpdate() > 0) {
						this.log.log(Level.INFO, "Updated resource after forced mark processed. " + msg);
						return;
					}
				}
				reason = "After forced mark processed. ";
			} else {
				reason = "In processing. ";
				if (vm.propagateException()) {
					throw new InprocessException(reason + " id=" + db.getId(), db.build());
				}
			}
		}

		this.log.log(Level.WARNING, "Unable to update resource. " + reason + msg);
		throw new StorageException("Error updating resource in main table.");
	}

	/**
	 * Inserts the history row with the version just assigned; unmarked stores processing 0,
	 * otherwise activeProcessorId.
	 */
	protected void updateHistory(Connection connection, R r, ResourceBuilderVersioned<R> resource, boolean unmarked)
			throws SQLException, StorageException {
		try (PreparedStatement history = getHistoryInsertionStatement(connection, this.tableNameHistory, r,
				resource.getVersion(), unmarked)) {
			int i = history.executeUpdate();
			if (i < 1) {
				this.log.log(Level.SEVERE, "Unable to insert resource into history table " + this.tableNameHistory);
				throw new StorageException("Error inserting resource into history table.");
			}
		}
	}

	/**
	 * Same transaction, monitor and version-controller handling as updateResource, but inserting a
	 * new row.
	 */
	@Override
	public R createResource(R r, VersionModifier vm, boolean unmarked) throws StorageException {
		ResourceBuilderVersioned<R> builder = null;
		try (Connection conn = this.connection.getConnection()) {
			try {
				conn.setAutoCommit(false);
				builder = myCreateResource(conn, r, vm, unmarked);
				dbMonitor.ignore(builder);
				conn.commit();
				getVersionController().setCurrentVersion(builder.getVersion());
			} catch (Exception e) {
				dbMonitor.clear(builder);
				if (conn != null) {
					try {
						conn.rollback();
					} catch (SQLException e2) {
						log.log(Level.SEVERE, "Failed to roll back changes", e2);
					}
				}
				if (vm.propagateException() && e instanceof VersionException) {
					throw e;
				}

				log.log(Level.SEVERE, "Failed to create resource", e);
				throw new StorageException("Error creating resource.", e);
			} finally {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					log.log(Level.SEVERE, "Failed to set autoCommit to true", e);
				}
			}
		} catch (SQLException e) {
			throw new StorageException("Error creating resource.", e);
		}

		R resource = Optional.ofNullable(builder)//
				.map(ResourceBuilder::build) //
				.orElse(r);

		return resource;
	}

	/**
	 * Inserts the main row and, with history kept, the history row, both on the caller's
	 * connection; the re-read after the insert picks up the version and date the database
	 * assigned.
	 */
	public ResourceBuilderVersioned<R> myCreateResource(Connection conn, R r, VersionModifier vm, boolean unmarked)
			throws StorageException, SQLException {

		this.log.finer("createResource: " + r.getId());

		try (PreparedStatement main = getCreateStatement(conn, this.tableName, r, vm)) {
			int i;
			try {
				i = main.executeUpdate();
			} catch (PSQLException | SQLIntegrityConstraintViolationException | SQLiteException e) {
				// A propagated duplicate key is recognised per driver: any
				// SQLIntegrityConstraintViolationException, a PSQLException with the
				// unique-violation state, or a SQLite primary-key constraint code. On non-Oracle
				// databases this becomes a VersionException; on Oracle the stored row is re-read
				// and checkVersion throws only on a version mismatch, otherwise the original
				// exception is rethrown.
				if (vm.propagateException() && (
						e instanceof SQLIntegrityConstraintViolationException ||
								e instanceof PSQLException && PSQLSTATE_UNIQUE_VIOLATION
										.equals(e.getSQLState()) ||
								e instanceof SQLiteException && SQLiteErrorCode.SQLITE_CONSTRAINT_PRIMARYKEY
										.equals(((SQLiteException) e).getResultCode()))
				) {

					if (!this.connection.isOracle()) {
						this.log.log(Level.INFO, "Create resource failed due to constraint violation, id=" + r.getId());
						throw new VersionException("Create resource failed due to constraint violation", r, e);
					}
					this.log.log(Level.INFO, "Create resource failed, checks version id=" + r.getId());
					Optional.ofNullable(getResource(conn, r.getId(), vm.getBranch())).ifPresent(x -> checkVersion(vm, x));

				}
				throw e;
			}
			if (i < 1) {
				this.log.log(Level.SEVERE, "Error inserting new resource into table " + this.tableName);
				throw new StorageException("Error inserting resource.");
			}
		}
		ResourceBuilderVersioned<R> resource = getResource(conn, r.getId(), vm.getBranch());
		if (this.keepHistory) {
			try (PreparedStatement history = getHistoryInsertionStatement(conn, this.tableNameHistory, r,
					resource.getVersion(), unmarked)) {
				int i = history.executeUpdate();
				if (i < 1) {
					this.log.log(Level.SEVERE,
							"Error inserting new resource into history table " + this.tableNameHistory);
					throw new StorageException("Error inserting resource into history.");
				}
			}
		}
		return resource;
	}

	/**
	 * Runs every step on one connection and commits once, so either all steps are stored or none;
	 * a transaction without steps is built without opening a connection. After commit the version
	 * of each updated resource is pushed to the version controller.
	 */
	@Override
	public ResourceTransactionResult<R> transaction(ResourceTransaction<R> transaction) throws StorageException {
		if (transaction.getSteps().isEmpty()) {
			return transaction.build();
		}
		try (Connection conn = this.connection.getConnection()) {
			try {
				conn.setAutoCommit(false);
				myTransaction(conn, transaction);
				transaction.getBuilders().forEach(dbMonitor::ignore);
				conn.commit();
				ResourceTransactionResult<R> completed = transaction.build();
				completed.getUpdates().stream()
						.map(completed::getUpdated)
						.map(AbstractResource::getVersion)
						.forEach(getVersionController()::setCurrentVersion);
				return completed;
			} catch (Exception e) {
				transaction.getBuilders().forEach(dbMonitor::clear);
				if (conn != null) {
					try {
						conn.rollback();
					} catch (SQLException e2) {
						log.log(Level.SEVERE, "Failed to roll back changes", e2);
					}
				}
				if (transaction.propagateException() && e instanceof VersionException) {
					throw e;
				}
				log.log(Level.SEVERE, "Transaction failed", e);
				throw new StorageException("Transaction failed", e);
			} finally {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					log.log(Level.SEVERE, "Failed to set autoCommit to true", e);
				}
			}
		} catch (SQLException e) {
			throw new StorageException("Transaction failed", e);
		}
	}

	/**
	 * Steps are counted per resource id so that only the last step for an id writes a history row
	 * marked with the processor id; earlier ones are written as unmarked. Example: steps A, A, B
	 * give counts A=2, B=1; the first A has 1 pending and is unmarked, the second A and B have 0
	 * pending and are marked.
	 */
	private void myTransaction(Connection connection, ResourceTransaction<R> transaction)
			throws StorageException, SQLException {
		Map<String, Version> updates = new HashMap<>();
		Map<String, Long> counts = transaction.getSteps().stream()
				.collect(Collectors.groupingBy(e -> e.getResource().getId(), Collectors.counting()));

		for (ResourceTransaction<R>.Step step : transaction.getSteps()) {
			R r = step.getResource();
			Version v = updates.get(r.getId());
			// A later step for an id already written here builds its modifier from the version
			// just written, so its version check matches that row.
			VersionModifier vm = (v != null) ? VersionModifierDecoder.decode(v) : step.getModifier();
			long pending = counts.getOrDefault(r.getId(), 1L) - 1;
			counts.put(r.getId(), pending);
			ResourceBuilderVersioned<R> updated;
			// A Created step for an id already written earlier in the same transaction is carried
			// out as an update.
			if (v == null && step.getAction() == Version.State.Created) {
				updated = myCreateResource(connection, r, vm, pending != 0L);
			} else {
				updated = myUpdateResource(connection, r, vm, pending != 0L);
			}
			transaction.addUpdate(updated);
			updates.put(r.getId(), updated.getVersion());
		}
	}

	/**
	 * Columns added to the base values; they are merged after the base values, so equal keys
	 * override them.
	 */
	protected abstract Map<String, Object> getResourceSpecificValues(R r);

	/**
	 * Builds a resource from the row the ResultSet currently points at.
	 */
	protected abstract ResourceBuilder<R> getResourceBuilder(ResultSet res) throws SQLException;

	/**
	 * Refuses writes on a read-only table before preparing anything, then binds each value at the
	 * position recorded in createStatementIndex, with PostgreSQL conversions applied.
	 */
	private PreparedStatement getCreateStatement(Connection connection, String tableName, R r, VersionModifier vm)
			throws SQLException {
		checkReadyOnly();
		Map<String, Object> values = getValues(r, vm);
		values.putAll(getResourceSpecificValues(r));
		PreparedStatement pstm = connection.prepareStatement(String.format(getCreateStatement(values), tableName));
		for (Map.Entry<String, Object> e : values.entrySet()) {
			pstm.setObject(this.createStatementIndex.get(e.getKey()), convertValueToSQLType(e.getValue()));
		}
		return pstm;

	}

	private Object convertValueToSQLType(Object value) {
		// Prepared statement with util.Dates works for SQLITE but fails for Postgres
		if (!this.connection.isPostgreSQL()) {
			return value;
		}

		// for Postgres, java.util.Date values become LocalDateTime and enums become strings
		if (value == null) {
			return null;
		} else if (value instanceof Date && !(value instanceof java.sql.Date)) {
			return LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
		} else if (value.getClass().isEnum()) {
			return value.toString();
		}
		return value;
	}

	/**
	 * Unlike create and update, the values include the assigned version id and editor from v; %2$d
	 * is filled with 0 or activeProcessorId, and the values are bound as they are.
	 */
	private PreparedStatement getHistoryInsertionStatement(Connection connection, String tableName, R r, Version v,
			boolean unmarked) throws SQLException {
		Map<String, Object> values = getValues(r, v);
		values.putAll(getResourceSpecificValues(r));
		PreparedStatement pstm = connection.prepareStatement(
				String.format(getHistoryStatement(values), tableName, (unmarked) ? 0 : this.activeProcessorId));
		for (Map.Entry<String, Object> e : values.entrySet()) {
			pstm.setObject(this.historyStatementIndex.get(e.getKey()), e.getValue());
		}
		return pstm;
	}

	/**
	 * Base for MAX+1 numbering, so the first version on an empty table is 0+1=1 by default.
	 */
	protected int getMinVersionId() {
		return 0;
	}

	/**
	 * Column and placeholder lists stream the same sorted key set, so their positions line up. On
	 * SQLite with base keys editor, id, properties, versiondate and versionstate the text becomes
	 * "INSERT INTO %1$s (editor, id, properties, versiondate, versionstate, version ) SELECT ?, ?,
	 * ?, ?, ?, COALESCE(MAX(version), 0)+1 FROM %1$s;". Oracle and PostgreSQL use VALUES with a
	 * server timestamp and the table's sequence.
	 */
	private String getCreateStatement(Map<String, Object> values) {
		if (this.createStatement == null) {
			String statement = "INSERT INTO %1$s (";
			if (this.connection.isPostgreSQL()) {
				statement += values.keySet().stream().map(key -> "\"" + key.toLowerCase() + "\"")
						.collect(Collectors.joining(", "));
			} else {
				statement += values.keySet().stream().collect(Collectors.joining(", "));
			}
			if (!this.connection.isSQLite()) {
				statement += ", " + VERSION_DATE;
			}
			statement += ", " + VERSION + " ";
			if (this.connection.isOracle() || this.connection.isPostgreSQL() ) {
				statement += ") VALUES (";
			} else {
				statement += ") " + "SELECT ";
			}
			statement += values.keySet().stream().map(v -> "?").collect(Collectors.joining(", "));
			if (!this.connection.isSQLite()) {
				statement += ", " + getTimestamp();
			}
			if (this.connection.isOracle()) {
				statement += ", " + this.tableName + "_vs.nextval)";
			} else if (this.connection.isPostgreSQL()) {
				statement += ", nextval('" + this.tableName + "_vs'))";
			} else {
				statement += ", COALESCE(MAX(" + VERSION + "), " + getMinVersionId() + ")+1 FROM %1$s";
			}
			if (this.connection.isSQLite()) {
				statement += ";";
			}
			Map<String, Integer> index = new HashMap<>();
			// Positions are 1-based in key iteration order, matching the placeholder order in the
			// text.
			values.keySet().stream().forEach(k -> index.put(k, index.size() + 1));
			index.put(VERSION, index.size() + 1);
			this.createStatementIndex = index;
			this.createStatement = statement;
		}
		return this.createStatement;
	}

	/**
	 * History inserts always use VALUES because the version comes bound in the values; %2$d is
	 * left for the processor id, and the statement ends with a semicolon everywhere but Oracle.
	 */
	private String getHistoryStatement(Map<String, Object> values) {
		if (this.historyStatement == null) {
			String statement = "INSERT INTO %1$s (";
			if (this.connection.isPostgreSQL()) {
				statement += values.keySet().stream().map(key -> "\"" + key.toLowerCase() + "\"")
						.collect(Collectors.joining(", "));
			} else {
				statement += values.keySet().stream().collect(Collectors.joining(", "));
			}
			statement += ", " + getProcessingColumnName();
			if (!this.connection.isSQLite()) {
				statement += ", " + VERSION_DATE;
			}
			statement += ") VALUES (";
			statement += values.keySet().stream().map(v -> "?").collect(Collectors.joining(", "));
			statement += ", %2$d";
			if (!this.connection.isSQLite()) {
				statement += ", " + getTimestamp();
			}
			statement += ")";
			if (!this.connection.isOracle()) {
				statement += ";";
			}
			Map<String, Integer> index = new HashMap<>();
			values.keySet().stream().forEach(k -> index.put(k, index.size() + 1));
			this.historyStatement = statement;
			this.historyStatementIndex = index;
		}
		return this.historyStatement;
	}

	protected String getIdFilter() {
		return getIdColumnName() + "=?";
	}

	protected String getIdAndVersionFilter() {
		return getIdFilter() + " AND " + getVersionColumnName() + "=?";
	}

	/**
	 * Returns the next free parameter index so callers can chain further bindings after the id.
	 */
	protected int setIdFilter(PreparedStatement pstm, int index, String id) throws SQLException {
		pstm.setObject(index, id);
		return index + 1;
	}

	protected String getIdSelect() {
		return getIdColumnName();
	}

	protected String getProcessingColumnName() {
		return "processing";
	}

	protected String getId(ResultSet res) throws SQLException {
		return res.getString(getIdColumnName());
	}

	/**
	 * A table is read only by "dk.jalrolix.dispatch.database.readonly.<table>", else by
	 * "dk.jalrolix.dispatch.database.readonly".
	 */
	protected boolean isReadOnly(PropertyUtils propertyUtils) {
		return propertyUtils.getBoolean("dk.jalrolix.dispatch.database.readonly." + tableName,
				propertyUtils.getBoolean("dk.jalrolix.dispatch.database.readonly", false));
	}

	/**
	 * Throws an unchecked exception, so every write path fails before any statement is prepared on
	 * a read-only table.
	 */
	protected void checkReadyOnly() {
		if (readOnly) {
			String msg = "Database table " + getResourceTypeId() + " is read only";
			RuntimeException ex = new RuntimeException(msg);
			log.log(Level.SEVERE, msg, ex);
			throw ex;
		}
	}

	/**
	 * The id column is removed from the SET list because it is matched in the WHERE clause; after
	 * the SET values the id is bound at size+1 and the caller's last version id next. Example:
	 * four SET columns take positions 1 to 4, the id 5 and the last version 6.
	 */
	private PreparedStatement getUpdateStatement(Connection connection, String tableName, R r, VersionModifier vm,
			boolean ignoreProcessing) throws SQLException {
		checkReadyOnly();
		Map<String, Object> values = getValues(r, vm);
		values.putAll(getResourceSpecificValues(r));
		values.remove(getIdColumnName());
		PreparedStatement pstm = connection.prepareStatement(
				String.format(getUpdateStatement(values, ignoreProcessing), tableName, this.tableNameHistory));
		for (Map.Entry<String, Object> e : values.entrySet()) {
			pstm.setObject(this.updateStatementIndex.get(e.getKey()), convertValueToSQLType(e.getValue()));
		}
		int index = setIdFilter(pstm, this.updateStatementIndex.size() + 1, r.getId());
		pstm.setObject(index, vm.getLastVersionId());
		return pstm;
	}

	/**
	 * Both variants are built once. The SET list sets versiondate from the server timestamp except
	 * on SQLite and assigns a new version unless the values already carry one. With history kept,
	 * the normal variant matches only when the stored version equals the caller's and a history
	 * row with that version has processing 0; without history it is the same as the variant that
	 * skips the processing check. Zero matched rows send myUpdateResource to handleUpdateError.
	 */
	protected String getUpdateStatement(Map<String, Object> values, boolean ignoreProcessing) {
		if (this.updateStatement == null || this.updateStatementIgnoreProcessing == null) {
			String statement = "UPDATE %1$s SET ";
			if (this.connection.isPostgreSQL()) {
				statement += values.keySet().stream().map(key -> "\"" + key.toLowerCase() + "\"")
						.collect(Collectors.joining("=?, ", "", "=?"));
			} else {
				statement += values.keySet().stream().collect(Collectors.joining("=?, ", "", "=?"));
			}
			if (!this.connection.isSQLite()) {
				statement += ", " + VERSION_DATE + "=" + getTimestamp();
			}
			if (!values.containsKey(VERSION)) {
				if (this.connection.isOracle()) {
					statement += ", " + VERSION + " = " + this.tableName + "_vs.nextval ";
				} else if (this.connection.isPostgreSQL()) {
					statement += ", " + VERSION + " = nextval('" + this.tableName + "_vs') ";
				} else {
					// On databases without a sequence the next version is one above the largest
					// version in the whole table.
					statement += ", "+ VERSION + "=(SELECT COALESCE(MAX("+ VERSION + "), " + getMinVersionId()
							+ ")+1 FROM %1$s)";
				}
			}
			String statementIgnoreProcessing = statement +
					" WHERE " + getIdFilter() + " AND " + VERSION + "=?";
			if (this.keepHistory) {
				statement += " WHERE " + getIdFilter() + " AND " + VERSION + "=(SELECT " + VERSION + " FROM %2$s h WHERE h." +
					VERSION + " = ? AND h." + getProcessingColumnName() + " = 0)";
			} else {
				statement = statementIgnoreProcessing;
			}

			if (!this.connection.isOracle()) {
				statement += ";";
				statementIgnoreProcessing += ";";
			}

			Map<String, Integer> index = new HashMap<>();
			values.keySet().stream().forEach(k -> index.put(k, index.size() + 1));
			this.updateStatementIndex = index;
			this.updateStatement = statement;
			this.updateStatementIgnoreProcessing = statementIgnoreProcessing;
		}
		if (ignoreProcessing) {
			return this.updateStatementIgnoreProcessing;
		}
		return this.updateStatement;
	}

	/**
	 * Create and update values carry the modifier's new editor but no version, which the
	 * statements assign themselves.
	 */
	protected Map<String, Object> getValues(R r, VersionModifier vm) {
		Map<String, Object> values = getValues(r);
		values.put(EDITOR, vm.getNewEditor());
		return values;
	}

	protected Map<String, Object> getValues(R r, Version v) {
		Map<String, Object> values = getValues(r);
		values.put(VERSION, v.getId());
		values.put(EDITOR, v.getEditor());
		return values;
	}

	/**
	 * A TreeMap keeps the keys sorted, which fixes the column order of every cached statement.
	 * Properties are encoded with this table's compression mode; SQLite alone binds versiondate as
	 * a value, the other dialects set it with a server timestamp in the SQL.
	 */
	protected Map<String, Object> getValues(R r) {
		Map<String, Object> values = new TreeMap<>();
		values.put(getIdColumnName(), r.getId());
		values.put("properties", this.connection.encodeProperties(r.getProperties(), getCompressionMode()));
		values.put(VERSION_STATE, r.getVersion().getState().name());
		if (this.connection.isSQLite()) {
			values.put(VERSION_DATE, getTimestamp());
		}
		return values;
	}

	/**
	 * Hook paired with getBranchFilter; it binds the branch filter's parameters from index i and
	 * returns the next free index.
	 */
	protected int setBranchFilterParameters(PreparedStatement pstm, int i) {
		return i;
	}

	/**
	 * A null filter makes appendFilter add nothing, so by default the branch does not narrow any
	 * query.
	 */
	protected String getBranchFilter(ResourceBranchFilter branch) {
		return null;
	}

	private String appendFilter(String filter) {
		return (filter != null) ? " AND " + filter : "";
	}

	/**
	 * Returns the history row for one id and version, or null when there is none or the query
	 * fails, the failure being logged.
	 */
	protected ResourceBuilderVersioned<R> getResourceFromHistory(Connection conn, String id, long version,
			ResourceBranchFilter branch) {
		ResourceBuilderVersioned<R> result = null;
		String branchFilter = getBranchFilter(branch);
		try (PreparedStatement pstm = conn.prepareStatement("SELECT * FROM " + this.tableNameHistory + " WHERE "
				+ getIdAndVersionFilter() + appendFilter(branchFilter))) {
			int i = setIdFilter(pstm, 1, id);
			pstm.setLong(i++, version);
			i = setBranchFilterParameters(pstm, i);
			try (ResultSet res = pstm.executeQuery()) {
				if (res.next()) {
					result = new ResourceBuilderVersioned<>(id, getResourceBuilder(res), getVersion(res));
				}
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resource", e);
		}
		return result;
	}

	/**
	 * Returns the current main-table row for the id, or null when there is none or the query
	 * fails, the failure being logged.
	 */
	protected ResourceBuilderVersioned<R> getResource(Connection conn, String id, ResourceBranchFilter branch) {
		ResourceBuilderVersioned<R> result = null;
		String branchFilter = getBranchFilter(branch);
		try (PreparedStatement pstm = conn.prepareStatement(
				"SELECT * FROM " + this.tableName + " WHERE " + getIdFilter() + appendFilter(branchFilter))) {
			int i = setIdFilter(pstm, 1, id);
			i = setBranchFilterParameters(pstm, i);
			try (ResultSet res = pstm.executeQuery()) {
				if (res.next()) {
					result = new ResourceBuilderVersioned<>(id, getResourceBuilder(res), getVersion(res));
				}
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resource", e);
		}
		return result;
	}

	@Override
	public R getResource(String id, ResourceBranchFilter branch) {
		this.log.finer("getResource: " + id);
		ResourceBuilderVersioned<R> result = null;
		try (Connection conn = this.connection.getConnection()) {
			result = getResource(conn, id, branch);
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resource", e);
		}

		return Optional.ofNullable(result) //
				.map(ResourceBuilder::build)//
				.orElse(null);
	}

	/**
	 * Returns ids in sorted order without duplicates, and an empty set when no source column
	 * exists for the type. In literal mode the source id is inlined as a quoted literal with
	 * quotes doubled; otherwise it is bound as the single parameter.
	 */
	@Override
	public Set<String> getResourceIdsBySourceId(Class<? extends AbstractResource> sourceType, String sourceId,
			ResourceBranchFilter branch) {
		this.log.finer("getResourceIdsBySourceId: " + sourceId);
		Set<String> result = new TreeSet<>();
		String sourceColumn = getSourceColumnName(sourceType);
		if (sourceColumn != null) {
			String excludeDeleted = (isDeletedExcluded() && !branch.getIncludeDeleted()) ? EXCLUDE_DELETED : null;
			String statement = SELECT + getIdSelect() + FROM + this.tableName + //
					WHERE + sourceColumn + " = "
					+ (getResourceIdsBySourceIdByLiteral() ? "'" + String.valueOf(sourceId).replace("'", "''") + "'" : "?")
					+ appendFilter(excludeDeleted);
				try (Connection conn = this.connection.getConnection();
						PreparedStatement pstm = conn.prepareStatement(statement)) {
					if (!getResourceIdsBySourceIdByLiteral()) {
						pstm.setString(1, sourceId);
					}
					try (ResultSet res = pstm.executeQuery()) {
						while (res.next()) {
							result.add(getId(res));
						}
					}
				} catch (SQLException e) {
					this.log.log(Level.SEVERE, "Failed to get resource by source id", e);
				}
		}
		return result;
	}

	protected boolean getResourceIdsBySourceIdByLiteral() {
		return false;
	}

	/**
	 * Loads each matching id with its own getResource call, drops ids that come back null, drops
	 * deleted versions when deletions are excluded and not asked for, and applies the source-type
	 * hook.
	 */
	@Override
	public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId,
			ResourceBranchFilter branch) {
		this.log.finer("getResourceBySourceId: " + sourceId);
		List<R> result = getResourceIdsBySourceId(sourceType, sourceId, branch) //
				.stream() //
				.map(id -> getResource(id, branch)) //
				.filter(Objects::nonNull) //
				.filter(r -> !isDeletedExcluded() || branch.getIncludeDeleted() || !r.getVersion().isDeleted())
				.filter(r -> isSourceTypeIncluded(sourceType, r)) //
				.collect(Collectors.toList());
		return result;
	}

	protected boolean isSourceTypeIncluded(Class<? extends AbstractResource> sourceType, R r) {
		return true;
	}

	public String getSinceVersionColumnName() {
		return VERSION_DATE;
	}

	public String getVersionIdColumnName() { return VERSION; }

	/**
	 * Binds the epoch milliseconds as a Timestamp against getSinceVersionColumnName(); subclasses
	 * that change that column can bind differently here.
	 */
	protected void setSinceVersion(PreparedStatement pstm, int index, long t) throws SQLException {
		pstm.setTimestamp(index, new Timestamp(t));
	}

	/**
	 * Returns ids whose version date is strictly after sinceVersion, a null since giving epoch 0.
	 * With a positive limit the rows are ordered by version date and limited; Oracle applies
	 * rownum to an ordered subquery so the limit is taken after sorting. On failure it returns
	 * what was collected so far unless the hook asks for a runtime exception.
	 */
	@Override
	public List<String> getResourceIds(Date sinceVersion, int limit) throws StorageRuntimeException {
		this.log.finer("getResourceIds: Since=" + sinceVersion + ", limit=" + limit);
		List<String> result = new LinkedList<>();
		try (Connection conn = this.connection.getConnection()) {
			long t = (sinceVersion != null) ? sinceVersion.getTime() : 0;
			String statement = SELECT + getIdSelect() + FROM + this.tableName + WHERE + getSinceVersionColumnName()
					+ " > ?";
			if (limit > 0) {
				if (this.connection.isOracle()) {
					statement = "SELECT * FROM (" + statement + " ORDER BY " + getSinceVersionColumnName()
							+ ") WHERE rownum <= ?";
				} else {
					statement += " ORDER BY " + getSinceVersionColumnName() + " LIMIT ?";
				}
				try (PreparedStatement pstm = conn.prepareStatement(statement)) {
					setSinceVersion(pstm, 1, t);
					pstm.setInt(2, limit);
					try (ResultSet res = pstm.executeQuery()) {
						while (res.next()) {
							result.add(getId(res));
						}
					}
				}
			} else {
				try (PreparedStatement pstm = conn.prepareStatement(statement)) {
					setSinceVersion(pstm, 1, t);
					try (ResultSet res = pstm.executeQuery()) {
						while (res.next()) {
							result.add(getId(res));
						}
					}
				}
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get Resource ids", e);
			if (throwRuntimeSQLExceptionOnFailedGetResourceIds()) {
				throw new StorageRuntimeException("Failed to get Resource ids", e);
			}
		}
		return result;
	}

	protected boolean throwRuntimeSQLExceptionOnFailedGetResourceIds() {
		return false;
	}

	/**
	 * Row predicate decoding the stored properties of each row: a row with an "rgroup" property
	 * passes when its decoded group ids are accepted by the filter's groups, one without passes
	 * only if the filter accepts empty groups, and a read error rejects the row.
	 */
	private class ResourceGroupResultSetFilter implements Predicate<ResultSet> {

		private ResourceFilter.ResourceGroupFilter resourceGroupFilter;

		public ResourceGroupResultSetFilter(ResourceFilter.ResourceGroupFilter resourceGroupFilter) {
			this.resourceGroupFilter = resourceGroupFilter;
		}

		@Override
		public boolean test(ResultSet res) {
			try {
				String encoding = res.getString("properties");
				Map<String, String> properties = SQLResourceDatabase.this.connection.decodeProperties(encoding);
				if (properties.containsKey("rgroup")) {
					String rgroups = properties.get("rgroup");
					Set<String> groupIds = ResourceGroupUtil.decodeGroupIds(rgroups);
					return ResourceGroupUtil.filterAcceptsResources(groupIds, resourceGroupFilter.getGroups());
				}
				return resourceGroupFilter.acceptEmptyResourceGroups();
			} catch (SQLException e) {
				SQLResourceDatabase.this.log.log(Level.SEVERE, "Could not access resources groups", e);
				return false;
			}
		}
	}

	/**
	 * Checks the id in Java; addFilters adds the SQL IN clause only for ten ids or fewer, so for
	 * longer lists this predicate alone narrows the rows.
	 */
	private class ResourceIdResultSetFilter implements Predicate<ResultSet> {
		private ResourceFilter.ResourceIdFilter resourceIdFilter;

		public ResourceIdResultSetFilter(ResourceFilter.ResourceIdFilter resourceIdFilter) {
			this.resourceIdFilter = resourceIdFilter;
		}

		@Override
		public boolean test(ResultSet res) {
			try {
				String id = res.getString(SQLResourceDatabase.this.getIdColumnName());
				return resourceIdFilter.getIds().contains(id);
			} catch (SQLException e) {
				SQLResourceDatabase.this.log.log(Level.SEVERE, "Could not access id", e);
				return false;
			}
		}
	}

	@Override
	public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String property) {
		return getDatabase().registerPropertyResourceFilter(property);
	}

	/**
	 * Builds optional row predicates, returning an empty stream at once when an id filter is
	 * active but lists no ids. Every row is built into a list while the connection is still open,
	 * so the returned stream holds no database resources. A property filter is applied once: in
	 * SQL when properties are stored uncompressed, otherwise after decompression in Java.
	 */
	@Override
	public Stream<R> getResourcesAsStream(ResourceFilter.DateResourceFilter from, int limit,
			ResourceFilter.PropertyResourceFilter propertyFilter,
			ResourceFilter.ResourceGroupFilter resourceGroupFilter,
			ResourceFilter.ResourceIdFilter resourceIdFilter
	) {
		this.log.finer("getResources: Since=" + from + ", limit=" + limit);

		List<Predicate<ResultSet>> l = new LinkedList<>();

		if (resourceGroupFilter != null && resourceGroupFilter.shouldFilter()) {
			l.add(new ResourceGroupResultSetFilter(resourceGroupFilter));
		}

		if (resourceIdFilter != null && resourceIdFilter.shouldFilter()) {
			if (resourceIdFilter.getIds().isEmpty()) {
				return Stream.of();
			}
			l.add(new ResourceIdResultSetFilter(resourceIdFilter));
		}

		Predicate<ResultSet> rowFilter = l.stream().reduce(Predicate::and).orElse(null);

		Stream<ResourceBuilder<R>> builderStream;
		// The history table is read only when history is enabled, history streaming is switched
		// on, a start date is given and there is no property filter.
		String table = this.isHistoryEnabled()
				&& this.useHistoryInResourceStream
				&& from != null
				&& (propertyFilter == null) ?
				tableNameHistory
				: this.tableName;

		if (this.isHistoryEnabled()
				&& this.useHistoryInResourceStream
				&& from != null
				&& (propertyFilter != null)
		) {
			this.log.log(Level.WARNING,
					"both date and propertyfilter set on a history table. Using non-historic table.");
		}

		try (Connection conn = this.connection.getConnection()) {
			long t = (from != null) ? from.getDate().getTime() : 0;
			// A limit of zero or less reads every matching row unordered; a positive limit orders
			// by version date and keeps the first rows.
			if (limit <= 0) {
				String statement = SELECT_STAR_FROM + table + WHERE + getSinceVersionColumnName() + " > ?";

				statement += this.addFilters(resourceIdFilter, propertyFilter);
				try (PreparedStatement pstm = conn.prepareStatement(statement)) {
					setSinceVersion(pstm, 1, t);
					if (this.postPropertyFilter(propertyFilter)) {
						builderStream = doProcessResourceStream(rowFilter, pstm, propertyFilter);
					} else {
						builderStream = doProcessResourceStream(rowFilter, pstm);
					}
				}
			} else {
				String statement = SELECT_STAR_FROM + table + WHERE + getSinceVersionColumnName() + " > ?";

				statement += this.addFilters(resourceIdFilter, propertyFilter);

				if (this.connection.isOracle()) {
					statement = "SELECT * FROM (" + statement + " ORDER BY " + getSinceVersionColumnName()
							+ ") WHERE rownum <= ?";
				} else {
					statement += " ORDER BY " + getSinceVersionColumnName() + " LIMIT ?";
				}
				try (PreparedStatement pstm = conn.prepareStatement(statement)) {
					setSinceVersion(pstm, 1, t);
					pstm.setInt(2, limit);
					if (this.postPropertyFilter(propertyFilter)) {
						builderStream =doProcessResourceStream(rowFilter, pstm, propertyFilter);
					} else {
						builderStream = doProcessResourceStream(rowFilter, pstm);
					}
				}
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resources", e);
			return Stream.empty();
		}

		return builderStream
				.map(r->r.build());
	}

	/**
	 * True exactly when addFilters leaves the property filter out of the SQL, so each property
	 * filter is applied in one place only.
	 */
	private boolean postPropertyFilter(ResourceFilter.PropertyResourceFilter propertyFilter) {
		return (propertyFilter != null) &&
				(getCompressionMode() != Database.CompressionMode.NONE);
	}

	/**
	 * Example: a two-id filter and an uncompressed property filter give " AND id IN ('a','b') AND
	 * properties LIKE '%x%'"; with eleven ids the IN clause is left out.
	 */
	private String addFilters(ResourceFilter.ResourceIdFilter resourceIdFilter,
			ResourceFilter.PropertyResourceFilter propertyFilter) {
		String statement = "";

		if (resourceIdFilter != null && resourceIdFilter.shouldFilter() && resourceIdFilter.getIds().size()
				<= 10) {
			statement += " AND " + getIdsFilterExpression(resourceIdFilter);
		}

		if (propertyFilter != null && (getCompressionMode() == Database.CompressionMode.NONE)) {
			statement += " AND " + this.getPropertyFilterExpression(propertyFilter);
		}

		return statement;
	}

	/**
	 * Walks the result set lazily through the iterator, using the filtering iterator when a row
	 * predicate exists, and collects the builders before the try block closes the result set.
	 */
	private Stream<ResourceBuilder<R>> doProcessResourceStream(Predicate<ResultSet> rowFilter, PreparedStatement pstm)
			throws SQLException {
		try (ResultSet res = pstm.executeQuery()) {
			List<ResourceBuilder<R>> result = StreamSupport
					.stream(Spliterators.spliteratorUnknownSize(
							(rowFilter == null ) ?
									new ResultSetIterator<>(res, this::getResourceBuilder) :
									new ResourceResultSetIterator<>(res, this::getResourceBuilder, rowFilter),
							Spliterator.ORDERED),
						false) //
					.onClose(() -> {
						try {
							res.close();
						} catch (Exception e) {
							this.log.log(Level.SEVERE, "Failed to close resource stream", e);
						}
					}) //
					.collect(Collectors.toList());

			return result.stream();
		}
	}

	/**
	 * The returned function reads the properties column of whatever row the cursor is on when it
	 * is called; in the sequential pipeline below each builder is tested before the iterator
	 * advances, so that is the row it came from. A read error yields false.
	 */
	protected static final Function<String,Boolean> hasPropertiesLike(ResultSet res) {
		return (pattern) -> {
			try {
				String encoding = SQLDatabase.getDecompressed(res.getString("properties"));
				return encoding.contains(pattern);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return false;
		};
	}

	private final ResourceBuilderPropertyFilter<R> getResourceBuilderPropertyLike(ResultSet res) throws SQLException {
		return new ResourceBuilderPropertyFilter<R>(getResourceBuilder(res), hasPropertiesLike(res));
	}

	/**
	 * Wraps each builder with a check on its decompressed properties and keeps only rows
	 * containing the filter's property text.
	 */
	private Stream<ResourceBuilder<R>> doProcessResourceStream(Predicate<ResultSet> rowFilter, PreparedStatement pstm, ResourceFilter.PropertyResourceFilter propertyFilter )
			throws SQLException {
		try (ResultSet res = pstm.executeQuery()) {
			List<ResourceBuilder<R>> result = StreamSupport
					.stream(Spliterators.spliteratorUnknownSize(
							(rowFilter == null ) ?
									new ResultSetIterator<>(res, this::getResourceBuilderPropertyLike) :
									new ResourceResultSetIterator<>(res, this::getResourceBuilderPropertyLike, rowFilter),
							Spliterator.ORDERED),
						false) //
					.filter(r -> r.propertiesLike(propertyFilter.getProperty())) //
					.map(r->r) //
					.onClose(() -> {
						try {
							res.close();
						} catch (Exception e) {
							this.log.log(Level.SEVERE, "Failed to close resource stream", e);
						}
					}) //
					.collect(Collectors.toList());

			return result.stream();
		}
	}



	/**
	 * Unlike getResourcesAsStream, reads the history table whenever history is enabled and history
	 * streaming is on, regardless of the date, and always filters properties in SQL.
	 */
	@Override
	public List<R> getResources(Date sinceVersion, int limit, ResourceFilter.PropertyResourceFilter propertyFilter) {
		this.log.finer("getResources: Since=" + sinceVersion + ", limit=" + limit);
		List<ResourceBuilder<R>> result = new LinkedList<>();
		String table = this.isHistoryEnabled() && this.useHistoryInResourceStream ? tableNameHistory : this.tableName;
		try (Connection conn = this.connection.getConnection()) {
			long t = (sinceVersion != null) ? sinceVersion.getTime() : 0;
			if (limit <= 0) {
				String statement = SELECT_STAR_FROM + table + WHERE + getSinceVersionColumnName() + " > ?";
				if (propertyFilter != null) {
					statement += " AND " + this.getPropertyFilterExpression(propertyFilter);
				}
				try (PreparedStatement pstm = conn.prepareStatement(statement)) {
					setSinceVersion(pstm, 1, t);
					try (ResultSet res = pstm.executeQuery()) {
						while (res.next()) {
							result.add(getResourceBuilder(res));
						}
					}
				}
			} else {
				String statement = SELECT_STAR_FROM + table + WHERE + getSinceVersionColumnName()+ " > ?";
				if (propertyFilter != null) {
					statement += " AND " + this.getPropertyFilterExpression(propertyFilter);
				}
				if (this.connection.isOracle()) {
					statement = "SELECT * FROM (" + statement + " ORDER BY " + getSinceVersionColumnName()
							+ ") WHERE rownum <= ?";
				} else {
					statement += " ORDER BY " + getSinceVersionColumnName() +" LIMIT ?";
				}
				try (PreparedStatement pstm = conn.prepareStatement(statement)) {
					setSinceVersion(pstm,  1, t);
					pstm.setInt(2, limit);
					try (ResultSet res = pstm.executeQuery()) {
						while (res.next()) {
							result.add(getResourceBuilder(res));
						}
					}
				}
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resources", e);
		}

		return result //
				.stream() //
				.map(ResourceBuilder::build)//
				.collect(Collectors.toList());
	}

	/**
	 * Polling query: rows with a version above versionId, ordered by version and limited when
	 * limit is positive, each paired with its id and version; on failure the rows read so far are
	 * returned.
	 */
	public List<ResourceBuilderVersioned<R>> getResources(long versionId, int limit) {
		this.log.finer("getResources: versionId=" + versionId + ", limit=" + limit);
		List<ResourceBuilderVersioned<R>> result = new LinkedList<>();
		PreparedStatement pstm = null;
		try (Connection conn = this.connection.getConnection()) {
			if (limit <= 0) {
				pstm = conn.prepareStatement(SELECT_STAR_FROM + this.tableName + WHERE + getVersionIdColumnName() + " > ?");
				pstm.setLong(1, versionId);
			} else {
				String statement = SELECT_STAR_FROM + this.tableName + WHERE + getVersionIdColumnName() + " > ?" + " ORDER BY "
						+ getVersionIdColumnName();
				if (this.connection.getDBType().equals(DBType.ORACLE)) {
					statement = "SELECT * FROM  (" + statement + ") WHERE rownum <= ?";
				} else {
					statement += " LIMIT ?";
				}
				pstm = conn.prepareStatement(statement);
				pstm.setLong(1, versionId);
				pstm.setInt(2, limit);
			}
			try (ResultSet res = pstm.executeQuery();) {
				while (res.next()) {
					result.add(new ResourceBuilderVersioned<>(getId(res), getResourceBuilder(res), getVersion(res)));
				}
			} finally {
				pstm.close();
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resources", e);
		}

		return result;
	}

	/**
	 * Both bounds are inclusive and the rows come back in no set order.
	 */
	public List<ResourceBuilderVersioned<R>> getResourceIdsByVersionIds(long versionIdFrom, long versionIdTo) {
		this.log.finer("getResourceIdsByVersion: from=" + versionIdFrom + ", versionIdTo=" + versionIdTo);
		List<ResourceBuilderVersioned<R>> result = new LinkedList<>();
		PreparedStatement pstm = null;
		try (Connection conn = this.connection.getConnection()) {
			String statement = SELECT_STAR_FROM + this.tableName + WHERE + "? <= " + getVersionIdColumnName()  + " AND "
					+ getVersionIdColumnName() + " <= ? ";
			pstm = conn.prepareStatement(statement);
			pstm.setLong(1, versionIdFrom);
			pstm.setLong(2, versionIdTo);
			try (ResultSet res = pstm.executeQuery()) {
				while (res.next()) {
					result.add(new ResourceBuilderVersioned<>(getId(res), getResourceBuilder(res), getVersion(res)));
				}
			} finally {
				pstm.close();
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resources", e);
		}

		return result;
	}


	/**
	 * A null source type makes the id column the source column, and a null source id adds no
	 * source filter, so every row in the date range of the trunk branch is returned.
	 */
	@Override
	public List<R> getResources(LocalDate from, LocalDate to) {
		return getResourcesBySource(null, null, from, to, ResourceBranchFilter.trunk);
	}

	/**
	 * Selects rows whose date interval overlaps [from, to]: last date on or after from and first
	 * date on or before to. A null from becomes epoch day 0, and a null or too late to is clamped.
	 * A date midnightDate rejects is logged and turned into an SQLException, so the result is an
	 * empty list.
	 */
	@Override
	public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from,
			LocalDate to, ResourceBranchFilter branch) {
		this.log.finer("getResources: from =" + from + ", to =" + to);

		if (from == null) {
			from = TimeUtility.asLocalDate(0L);
		}

		if (to == null || to.isAfter(this.defaultToDate)) {
			to = this.defaultToDate;
		}

		List<ResourceBuilder<R>> result = new LinkedList<>();
		// With no source type, sourceId is matched against the resource id column.
		String sourceColumn = (sourceType != null) ? getSourceColumnName(sourceType) : getIdColumnName();
		if (sourceColumn != null) {
			try (Connection conn = this.connection.getConnection()) {
				String sourceFilter = (sourceId != null) ? sourceColumn + " = ?" : null;
				String branchFilter = getBranchFilter(branch);
				try (PreparedStatement pstm = conn
						.prepareStatement(SELECT_STAR_FROM + this.tableName + WHERE + "? <= " + getLastDateColumnName()
								+ " AND " + getFirstDateColumnName() + " <= ?" + appendFilter(sourceFilter)
								+ appendFilter(branchFilter))) {
					int i = 1;
					try {
						pstm.setDate(i++, this.connection.midnightDate(from, 0));
					} catch (IllegalArgumentException e) {
						this.log.log(Level.WARNING, "Invalid from date: " + from.toString());
						throw new SQLException("Invalid argument.", e);
					}
					try {
						pstm.setDate(i++, this.connection.midnightDate(to, 0));
					} catch (IllegalArgumentException e) {
						this.log.log(Level.WARNING, "Invalid to date: " + to.toString());
						throw new SQLException("Invalid argument.", e);
					}
					if (sourceFilter != null) {
						pstm.setString(i++, sourceId);
					}
					try (ResultSet res = pstm.executeQuery()) {
						while (res.next()) {
							ResourceBuilder<R> ic = getResourceBuilder(res);
							result.add(ic);
						}
					}
				}
			} catch (SQLException e) {
				this.log.log(Level.SEVERE, "Failed to get resource by source", e);
			}
		}
		return result.stream() //
				.map(ResourceBuilder::build) //
				.filter(r -> isSourceTypeIncluded(sourceType, r)) //
				.collect(Collectors.toList());
	}

	protected Version getVersion(ResultSet res) throws SQLException {
		return getVersion(res, false);
	}

	/**
	 * Missing columns get defaults: an empty editor, the current time as version date and the
	 * Created state.
	 */
	protected final Version getVersion(ResultSet res, boolean tentative) throws SQLException {
		String editor = (res.getString(EDITOR) == null) ? "" : res.getString(EDITOR);
		Date date = ((res.getTimestamp(VERSION_DATE) == null) ? new Date()
				: new Date(res.getTimestamp(VERSION_DATE).getTime()));
		Version.State state = ((res.getString(VERSION_STATE) == null) ? Version.State.Created
				: Version.State.valueOf(res.getString(VERSION_STATE)));
		Version version = new Version(res.getLong(VERSION), date, editor, state, tentative);
		return version;
	}

	/**
	 * Returns the newest history row of each id with the given source, joining each row with its
	 * id's maximum version; Oracle's derived table alias is written without AS.
	 */
	@Override
	public List<R> getResourceHistoryBySource(Class<? extends AbstractResource> sourceType, String sourceId,
			ResourceBranchFilter branch) {
		List<ResourceBuilder<R>> result = new LinkedList<>();
		String sourceColumn = getSourceColumnName(sourceType);
		if (sourceColumn != null) {
			try {
				String sourceFilter = (sourceId != null) ? sourceColumn + " = ?" : "";
				String branchFilter = getBranchFilter(branch);
				try (Connection conn = this.connection.getConnection();
					PreparedStatement pstm = this.connection.isOracle()
							? conn.prepareStatement("SELECT s1.*" + FROM + this.tableNameHistory
									+ " s1 INNER JOIN (SELECT id,max(" + VERSION + ") AS " + VERSION + " FROM "
									+ this.tableNameHistory + WHERE + sourceFilter + appendFilter(branchFilter)
									+ " group by id) s2 on s1.id = s2.id and s1." + VERSION + " = s2." + VERSION)
							: conn.prepareStatement("SELECT s1.*" + FROM + this.tableNameHistory
									+ " s1 INNER JOIN (SELECT id,max(" + VERSION + ") AS " + VERSION + " FROM "
									+ this.tableNameHistory + WHERE + sourceFilter + appendFilter(branchFilter)
									+ " group by id) as s2 on s1.id = s2.id and s1." + VERSION + " = s2." + VERSION)) {
					pstm.setString(1, sourceId);
					try (ResultSet res = pstm.executeQuery()) {
						while (res.next()) {
							ResourceBuilder<R> visit = getResourceBuilder(res);
							if (visit != null) {
								result.add(visit);
							}
						}
					}
				}
			} catch (SQLException e) {
				this.log.severe("Unable to get RotaVisit with route (" + sourceId + "): " + e);
			}
		}

		return result.stream() //
				.map(ResourceBuilder::build) //
				.collect(Collectors.toList());
	}


	/**
	 * Returns, per id, the newest history row whose date interval overlaps [from, to]; Oracle and
	 * PostgreSQL number rows per id by descending version and keep number 1, other databases join
	 * against the maximum version per id.
	 */
	@Override
	public List<R> getResourceHistoryBySource(Class<? extends AbstractResource> sourceType, String sourceId,
											  LocalDate from,
											  LocalDate to, ResourceBranchFilter branch) {
		List<ResourceBuilder<R>> result = new LinkedList<>();
		if (to == null || to.isAfter(this.defaultToDate)) {
			to = this.defaultToDate;
		}

		String sourceColumn = getSourceColumnName(sourceType);
		if (sourceColumn != null) {
			try {
				String sourceFilter = (sourceId != null) ? sourceColumn + " = ?" : null;
				String branchFilter = getBranchFilter(branch);

				String sql = "";

				if (this.connection.isOracle()) {
					sql = "SELECT * FROM ( SELECT s.*, ROW_NUMBER() OVER (PARTITION BY id ORDER BY version DESC) AS rn FROM "
							+ this.tableNameHistory + " s" + WHERE + "? <= " + getLastDateColumnName() + " AND "
							+ getFirstDateColumnName() + " <= ?" + appendFilter(sourceFilter) + appendFilter(branchFilter)
							+ ") WHERE rn=1";

				} else if (this.connection.isPostgreSQL()) {
					sql = "SELECT * FROM ( SELECT s.*, ROW_NUMBER() OVER (PARTITION BY id ORDER BY version DESC) AS rn FROM "
							+ this.tableNameHistory + " s" + WHERE + "? <= " + getLastDateColumnName() + " AND "
							+ getFirstDateColumnName() + " <= ?" + appendFilter(sourceFilter) + appendFilter(branchFilter)
							+ ") as sq WHERE rn=1";

				} else {
					sql = "SELECT s1.*" + FROM + this.tableNameHistory
							+ " s1 INNER JOIN (SELECT id, max(" + VERSION + ") AS " + VERSION + " FROM  " +
							this.tableNameHistory + WHERE + "? <= " + getLastDateColumnName() + " AND "
							+ getFirstDateColumnName() + " <= ?" + appendFilter(sourceFilter) + appendFilter(branchFilter)
							+ " group by id) as s2 on s1.id = s2.id and s1." + VERSION + " = s2." + VERSION;
				}

				try (Connection conn = this.connection.getConnection();
					PreparedStatement pstm = conn.prepareStatement(sql)) {
					int i = 1;
					pstm.setDate(i++, this.connection.midnightDate(from, 0));
					pstm.setDate(i++, this.connection.midnightDate(to, 0));
					if (sourceFilter != null) {
						pstm.setString(i++, sourceId);
					}
					try (ResultSet res = pstm.executeQuery()) {
						while (res.next()) {
							ResourceBuilder<R> ic = getResourceBuilder(res);
							result.add(ic);
						}
					}
				}

			} catch (SQLException e) {
				this.log.log(Level.SEVERE, "Unable to get resource history by source=" + sourceId, e);
			}
		}

		return result.stream() //
				.map(ResourceBuilder::build) //
				.collect(Collectors.toList());
	}

	/**
	 * Matches the resourceid column twice, once inside the per-id maximum and once on the outer
	 * row, and returns the version of the first row in descending version order, or the null
	 * version when nothing matches or the query fails.
	 */
	@Override
	public Version getResourceVersionBySource(String resourceId) {
		this.log.finer("getResourceBySource: " + resourceId);
		try {
			try (Connection conn = this.connection.getConnection();
					PreparedStatement pstm = conn.prepareStatement("SELECT s1." + VERSION + ", " +
							" s1." + VERSION_DATE + ", s1." + EDITOR + ", s1." + VERSION_STATE + FROM +
							tableName + " s1 INNER JOIN (SELECT id,MAX(" + VERSION + ") AS " + VERSION +
							FROM + tableName + WHERE +
							"resourceid = ? GROUP BY id) " + (this.connection.isOracle() ? "" : "AS ") +
							"s2 ON s1.id = s2.id AND s1." + VERSION + " = s2." + VERSION +
							" AND s1.resourceid = ? ORDER BY s1." + VERSION + " DESC")) {
				pstm.setString(1, resourceId);
				pstm.setString(2, resourceId);
				try (ResultSet res = pstm.executeQuery()) {
					if (res.next()) {
						Version version = getVersion(res);
						return version;
					}
				}
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resource version by source", e);
		}

		return Version.getNullVersion();
	}

	/**
	 * Each delete runs on its own auto-committed connection, so a failing history delete returns
	 * false after the main row is already gone.
	 */
	@Override
	public boolean removeResource(String resourceId) {
		this.log.finer("removeResource: " + resourceId);
		checkReadyOnly();
		try (Connection conn = this.connection.getConnection();
				PreparedStatement preparedStatement = conn
						.prepareStatement(DELETE_FROM + this.tableName + WHERE + getIdFilter())) {
			setIdFilter(preparedStatement, 1, resourceId);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to remove resource", e);
			return false;
		}

		if (this.keepHistory) {
			try (Connection conn = this.connection.getConnection();
					PreparedStatement preparedStatement = conn
							.prepareStatement(DELETE_FROM + this.tableNameHistory + WHERE + getIdFilter())) {
				setIdFilter(preparedStatement, 1, resourceId);
				preparedStatement.executeUpdate();
			} catch (SQLException e) {
				this.log.log(Level.SEVERE, "Failed to remove resource", e);
				return false;
			}
		}
		return true;
	}

	@Override
	public List<R> getResourceHistory(String id) {
		this.log.finer("getResourceHistory: id =" + id);
		List<ResourceBuilder<R>> result = new LinkedList<>();
		try (Connection conn = this.connection.getConnection();
				PreparedStatement pstm = conn
						.prepareStatement(SELECT_STAR_FROM + this.tableNameHistory + WHERE + getIdFilter())) {
			setIdFilter(pstm, 1, id);
			try (ResultSet res = pstm.executeQuery()) {
				while (res.next()) {
					ResourceBuilder<R> ic = getResourceBuilder(res);
					result.add(ic);
				}
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to get resource history", e);
		}

		return result.stream() //
				.map(ResourceBuilder::build) //
				.collect(Collectors.toList());
	}

	protected boolean cleanupByDateColumn() {
		return false;
	}

	/**
	 * Both deletes identify rows by the text "version@id" built in SQL. The first removes
	 * superseded history versions older than the midnight cutoff; the second removes a resource's
	 * newest history row only when it is older than the cutoff and in the Deleted state. Example:
	 * id A with versions 3 and 7, both older, loses 3 and keeps 7 unless 7 is Deleted. The state
	 * column is cast to text per dialect, and SQLite is vacuumed afterwards.
	 */
	@Override
	public void cleanupHistory(Date until) {
		if (!this.keepHistory) {
			return;
		}
		try (Connection conn = this.connection.getConnection()) {
			long t = this.connection.midnightDate(until, 0).getTime();
			String as = this.connection.isOracle() ? "" : " AS ";
			String state;
			if (this.connection.isOracle()) {
				state = "to_char(s1." + VERSION_STATE + ")";
			} else if (this.connection.isPostgreSQL()) {
				state = "s1." + VERSION_STATE + "::text";
			} else {
				state = "s1." + VERSION_STATE;
			}
			String statement = DELETE_FROM + this.tableNameHistory + WHERE + "(" + VERSION + " || '@' || " + getIdColumnName()
					+ ") IN (SELECT (s1."+ VERSION + " || '@' || " + "s1." + getIdColumnName() + ")" + FROM + this.tableNameHistory + " s1 INNER JOIN " + "(SELECT "
					+ getIdColumnName() + ", MAX(" + VERSION + ") ";
			statement += as + VERSION + " FROM " + this.tableNameHistory + " GROUP BY " + getIdColumnName() + ")" + as + "s2 ON s1."
					+ getIdColumnName() + " = s2." + getIdColumnName();
			// The cutoff is compared with the resource's date column when the hook says so,
			// otherwise with the version date.
			String dateCondition = "s1." + (cleanupByDateColumn() ? getDateColumnName() : VERSION_DATE);
			try (PreparedStatement pstm = conn
					.prepareStatement(statement + " AND s1." + VERSION + " < s2." + VERSION
							+ " AND " + dateCondition + " < ?)")) {
				pstm.setTimestamp(1, new Timestamp(t));
				pstm.execute();
			}
			try (PreparedStatement pstm = conn
					.prepareStatement(statement + " AND s1." + VERSION + " = s2." + VERSION
							+ " AND " + dateCondition + " < ?" + " AND "
							+ state + " = 'Deleted')")) {
				pstm.setTimestamp(1, new Timestamp(t));
				pstm.execute();
			}
			if (this.connection.isSQLite()) {
				try (PreparedStatement pstm = conn.prepareStatement("VACUUM")) {
					pstm.execute();
				}
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Unable to clean up " + this.tableName + " history: ", e);
		}
	}

	/**
	 * Removes every history row of the id except the one with the newest version, whatever its
	 * age.
	 */
	@Override
	public void deleteResourceHistory(String id) {
		if (!this.keepHistory) {
			return;
		}
		try (Connection conn = this.connection.getConnection()) {
			String as = this.connection.isOracle() ? "" : " AS ";
			String statement = DELETE_FROM + this.tableNameHistory + WHERE + getIdColumnName() + "= ?" + " AND "
					+ VERSION +" IN (SELECT s1."+ VERSION + FROM + this.tableNameHistory + " s1 INNER JOIN " +
					"(SELECT " + getIdColumnName() + ", MAX(" + VERSION + ") ";
			statement += "AS " + VERSION + " FROM " + this.tableNameHistory + " GROUP BY " + getIdColumnName() + ")" + as + "s2 ON s1."
					+ getIdColumnName() + " = s2." + getIdColumnName() + " AND s1." + VERSION + " < s2." + VERSION + ")";
			try (PreparedStatement pstm = conn.prepareStatement(statement)) {
				pstm.setString(1, id);
				pstm.execute();
			}
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Unable to clean up " + this.tableName + " history: ", e);
		}
	}

	/**
	 * Does nothing without history; otherwise the history row of the resource's own version is set
	 * to processing 0, which lets the next normal update of that resource match.
	 */
	@Override
	public void markResourceProcessed(R r) {
		if (this.keepHistory) {
			try (Connection conn = this.connection.getConnection()) {
				myMarkResourceProcessed(r.getId(), r.getVersion(), conn);
			} catch (SQLException e) {
				this.log.log(Level.SEVERE, "Failed to mark resource as processed", e);
			}
		}
	}

	private void myMarkResourceProcessed(String id, Version version, Connection conn) {
		checkReadyOnly();
		try (PreparedStatement pstm = conn.prepareStatement(
				"UPDATE " + this.tableNameHistory + " SET " + getProcessingColumnName() + " = 0" + WHERE
						+ getIdAndVersionFilter())) {
			int i = setIdFilter(pstm, 1, id);
			pstm.setLong(i, version.getId());
			pstm.executeUpdate();
		} catch (SQLException e) {
			this.log.log(Level.SEVERE, "Failed to mark resource as processed", e);
		}
	}

	/**
	 * Returns history rows still holding one of this node's processor ids, or an empty list when
	 * history is not kept.
	 */
	@Override
	public List<R> getUnprocessedResources() {
		List<ResourceBuilder<R>> result = new LinkedList<>();
		if (this.keepHistory) {
			try (Connection conn = this.connection.getConnection();
					PreparedStatement pstm = conn
							.prepareStatement(SELECT_STAR_FROM + this.tableNameHistory + WHERE + this.processingFilter);
					ResultSet res = pstm.executeQuery()) {
				while (res.next()) {
					ResourceBuilder<R> ic = getResourceBuilder(res);
					result.add(ic);
				}
			} catch (SQLException e) {
				this.log.log(Level.SEVERE, "Failed to get resource history", e);
			}
		}
		return result.stream() //
				.map(ResourceBuilder::build) //
				.collect(Collectors.toList());
	}

	/**
	 * SQLite gets an empty string in place of the statement; SQLite writes number versions with
	 * MAX+1, not with a sequence.
	 */
	public String getDBSpecificStatement(String statement) {
		if (this.connection.isSQLite()) {
			return "";
		}
		return statement;
	}

	/**
	 * Main and history tables share columns, but history is keyed by id and version so each
	 * version is its own row; the dollar-delimited type placeholders are left as they are here,
	 * and the processing column is added by migration step 1.
	 */
	@Override
	public String[] getTableCreationStatements() {
		String[] tables = { //
				// Main
				"CREATE TABLE " + this.tableName + "(" + getIdColumnName() + " $VARCHAR128$ NOT NULL, "
						+ getSourceColumnName(null) + " $VARCHAR128$ NOT NULL, " + getDateColumnName() + " $DATE$, "
						+ "properties $CLOB$, " + VERSION + " INTEGER, " + VERSION_DATE + " $TIMESTAMP$, "
						+ "editor $VARCHAR1024$, " + VERSION_STATE + " $VARCHAR32$, PRIMARY KEY (" + getIdColumnName() + ") )",
				// History
				"CREATE TABLE "  + this.tableNameHistory + "(" + getIdColumnName() + " $VARCHAR128$ NOT NULL, "
						+ getSourceColumnName(null) + " $VARCHAR128$ NOT NULL, " + getDateColumnName() + " $DATE$, "
						+ "properties $CLOB$, " + VERSION + " INTEGER, " + VERSION_DATE + " $TIMESTAMP$, "
						+ "editor $VARCHAR1024$, " + VERSION_STATE + " $VARCHAR32$, PRIMARY KEY (" + getIdColumnName() + ", " +
						VERSION + ") )",
				// indices
				"CREATE INDEX " + this.tableName + "_index ON " + this.tableName + "(" + getSourceColumnName(null) + ")", //
				getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 1 INCREMENT BY 1") }; //
		return tables;
	}

	protected String[] getAddProcessingColumn() {
		return getAddProcessingColumn(keepHistory);
	}

	/**
	 * The processing column defaults to 0, so existing history rows count as processed once it is
	 * added.
	 */
	protected String[] getAddProcessingColumn(boolean keepHistory) {
		if (keepHistory) {
			String[] sql = { //
					"ALTER TABLE " + this.tableNameHistory + " $ADD COLUMN$ "
							+ getProcessingColumnName() + " INTEGER DEFAULT 0",
					"CREATE INDEX " + this.tableName + "_vi ON " + this.tableName + " (" + VERSION + ")",
					"CREATE INDEX " + this.tableNameHistory + "_vi ON " + this.tableNameHistory + " (" + VERSION + ")", };
			return sql;
		} else {
			return new String[] { "CREATE INDEX " + this.tableName + "_vi ON " + this.tableName + " (" + VERSION + ")" };
		}
	}

	protected String[] getAddTimestampIndex() {
		return getAddTimestampIndex(keepHistory);
	}

	protected String[] getAddTimestampIndex(boolean keepHistory) {
		if (keepHistory) {
			String[] sql = { //
					"CREATE INDEX " + this.tableName + "_ti ON " + this.tableName + " (" + VERSION_DATE + ")",
					"CREATE INDEX " + this.tableNameHistory + "_ti ON " + this.tableNameHistory + " (" + VERSION_DATE
							+ ")", };
			return sql;
		} else {
			return new String[] {
					"CREATE INDEX " + this.tableName + "_ti ON " + this.tableName + " (" + VERSION_DATE + ")"
			};
		}
	}

	protected String[] getAddProcessingIndex() {
		return getAddProcessingIndex(keepHistory);
	}

	protected String[] getAddProcessingIndex(boolean keepHistory) {
		if (keepHistory) {
			String[] sql = { //
					"CREATE INDEX " + this.tableNameHistory + "_pr ON " + this.tableNameHistory + " (processing)" };
			return sql;
		} else {
			return new String[] { };
		}
	}
	
	/**
	 * Only SQLite with history kept gets the combined index; any other database logs a warning and
	 * gets no statements.
	 */
	protected String[] getAddCombinedVersionProcessingIndex() {
		if (!this.connection.isSQLite()) {
			this.log.warning("Attempting to apply (" + VERSION + ",processing) index to non SQLITE database - ignoring");
		}
		boolean appliable = this.connection.isSQLite() && this.keepHistory;
		if (appliable) {
			String[] sql = { //
					"CREATE INDEX " + this.tableNameHistory + "_vp ON " + this.tableNameHistory + " ("
							+ VERSION + ",processing)" };
			return sql;
		} else {
			return new String[] { };
		}
		
	}
	
	/**
	 * Migration steps are keyed by number in ascending order; step 4 exists only on SQLite.
	 */
	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, getAddProcessingColumn());
		map.put(2, getAddTimestampIndex());
		map.put(3, getAddProcessingIndex());
		if (this.connection.isSQLite()) {
			map.put(4, this.getAddCombinedVersionProcessingIndex());
		}
		return map;
	}

	/**
	 * shutdownNow stops the polling task and any pending syncMissing task before the connection is
	 * deactivated.
	 */
	@Override
	public void closeConnection() {
		this.executor.shutdownNow();
		try {
			this.connection.deactivate();
		} catch (Exception e) {
			this.log.log(Level.SEVERE, "Failed to deactivate connection", e);
		}
	}
}
