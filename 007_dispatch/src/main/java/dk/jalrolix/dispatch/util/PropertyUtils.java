package dk.jalrolix.dispatch.util;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.planning.PlanningServiceMode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Property lookup bound to an optional tenant id. Database-table values are loaded once, when an
 * instance is built.
 */
public final class PropertyUtils {

	private static final String DK_ALEXANDRA_DISPATCH_TENANTSIZE = "dk.jalrolix.dispatch.tenantsize";
	private static final String singleTenantPrefix = "tenants.activate";
	private static final String tenantIdPattern = "[a-zA-Z0-9_-]+";
	private final static Logger log = Logger.getLogger(PropertyUtils.class.getName());
	private List<String> tenants;
	private final Map<String, String> dbDefinedProperties = new HashMap<>();

    public static PropertyUtils getGlobalEnvironmentPropertyUtils() {
        return new PropertyUtils(null);
    }

    /**
     * Uses the no-argument constructor, so no database properties are loaded and only environment
     * variables and system properties apply.
     */
    public static PropertyUtils getClientPropertyUtils() {
        return new PropertyUtils();
    }

	private static final Map<String, PropertyUtils> tenantProperties = new ConcurrentHashMap<>();
	/**
	 * One shared instance per tenant id, built on first request and reused afterwards. A null id
	 * is rejected.
	 */
	public synchronized static PropertyUtils getTenantPropertyUtils(String tenantId) {
		Preconditions.checkNotNull(tenantId);
		return tenantProperties.computeIfAbsent(tenantId, PropertyUtils::new);
	}


	private final Set<String> keyLogged = Collections.synchronizedSet(new HashSet<>());
	private final String tenantId;

	private PropertyUtils() {
		this.tenantId = null;
	}

    /**
     * The table name is read through this instance before its map is filled, so it can only come
     * from environment variables or system properties.
     */
    private PropertyUtils(String tenantId) {
        this.tenantId = tenantId;
		dbDefinedProperties.putAll(getEnvironmentFromDB(this));
	}

	/**
	 * Combines the comma-separated "tenants" value with the suffix of every
	 * "tenants.activate.<id>" key. For example, tenants="a, b" plus tenants.activate.c gives [a,
	 * b, c]. Throws if "tenants" is defined but yields nothing, if an id is malformed, or if an id
	 * is repeated.
	 */
	public List<String> loadTenants() {
		boolean multiTenants = isDefined("tenants");
		List<String> tenantsLine = !multiTenants ? Collections.emptyList() :
				Optional.ofNullable(getString("tenants", null))
						.map(s -> s.isEmpty() ? new String[0] : s.split(","))
						.map(Arrays::asList).stream().flatMap(Collection::stream)
						.map(String::trim).toList();
		// getPropertyKeys does not merge its sources, so a key present in two sources yields its
		// id twice and fails the duplicate check.
		List<String> singleLines = getPropertyKeys("^" + singleTenantPrefix + "\\..*").stream().map(key -> key.substring(singleTenantPrefix.length()+1)).toList();
		List<String> tenants = Stream.concat(tenantsLine.stream(), singleLines.stream()).collect(Collectors.toList());
		if (multiTenants && tenants.isEmpty()) {
			var msg = "Illegal tenants configuration, shutting down. Property "
					+ "'tenants' defined, but no tenants are specified";
			log.severe(msg);
			throw new IllegalStateException(msg);
		}
		// findAny stops at the first match, so only the first malformed id is logged. An empty
		// entry, as in "a,,b", is also malformed.
		if (tenants.stream().filter(s -> !s.matches("^"+tenantIdPattern+"$"))
				.peek(tenant -> log.severe("Illegal tenantId=" + tenant))
				.findAny().isPresent()) {
			var msg = "Illegal tenants configuration, shutting down. "
					+ "tenants=" + String.join(",", tenants);
			log.severe(msg);
			throw new IllegalStateException(msg);
		}
		if (tenants.stream().distinct().count() != tenants.size()) {
			var msg = "Duplicate tenants configuration, shutting down. "
					+ "tenants=" + String.join(",", tenants);
			log.severe(msg);
			throw new IllegalStateException(msg);
		}
		log.info("Correct tenants configuration, "
				+ "tenants=" + String.join(",", tenants));
		return tenants;
	}

	/**
	 * An unset table name gives an empty map. An SQL failure aborts construction of the instance.
	 * A repeated key keeps the last row read.
	 */
	private Map<String, String> getEnvironmentFromDB(PropertyUtils util) {

		var table = util.getString("planaEnvironmentDBTable", null);
		Map<String, String> valueMap = new HashMap<>();
		if (table != null) {
			try (Connection conn = SQLDatabaseFactory.getEnvironmentConnection(util);
					PreparedStatement pstm = conn
							.prepareStatement("SELECT environmentKey, environmentValue FROM " + table);
					ResultSet res = pstm.executeQuery();) {
				while (res.next()) {
					valueMap.put(res.getString(1), res.getString(2));
				}
			} catch (SQLException e) {
				String msg = "Could not access database environment properties table";
				log.log(Level.SEVERE, msg, e);
				throw new IllegalStateException(msg, e);
			}
		}
		return valueMap;
	}

	public String getTenantId() {
		return tenantId;
	}

	// Tenants are loaded lazily on first access and cached
	public List<String> getTenants() {
		if (tenants == null) {
			tenants = loadTenants();
		}
		return tenants;
	}

	// each entry is the name of a modifier property, followed by maps of values for that property and respective associations from property name to modified value.
	private static Map<String, Map<String, Map<String, String>>> conditionalParameterGroups = Map.of(
			"dk.jalrolix.dispatch.planning.mode", Map.of(
					PlanningServiceMode.only.name(), myMapOf(
							"dk.jalrolix.dispatch.invoice", "false",
							"dk.jalrolix.dispatch.cura", "false",
							"dk.jalrolix.plana.webservice.enabled", "false",
							"dk.jalrolix.plana.webservice.monitor.health.enabled", "true",
							"dk.jalrolix.dispatch.activitylog.removeduplicates", "false",
							"dk.jalrolix.dispatch.location.handlepre2locationFormat", "false",
							"dk.jalrolix.dispatch.command.enabled", "false",
							"dk.jalrolix.dispatch.command.distributePlanning.enabled", "true",
							"dk.jalrolix.dispatch.clustering.neverleader", "true",
							"dk.jalrolix.dispatch.database.readonly", "true",
							"dk.jalrolix.dispatch.database.readonly.activities", "false",
							"dk.jalrolix.dispatch.database.readonly.commands", "false",
							"dk.jalrolix.dispatch.database.readonly.geodistances", "false")
					)
			);

	/**
	 * Arguments alternate between key and value, so an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> myMapOf(String... keyValues) {
		Map<String, String> map = new HashMap<>();
		for (int i=0; i<keyValues.length; i+=2) {
			map.put(keyValues[i], keyValues[i+1]);
		}
		return map;
	}

	/**
	 * An explicit value always wins. A group applies only when its modifier is set in the same
	 * source. For example, with the planning mode set to "only", an unset
	 * "dk.jalrolix.dispatch.command.enabled" reads as "false".
	 */
	private static String getPropertyConditional(Function<String,String> getFromPropertySource, String propertyName) {
		String value = getFromPropertySource.apply(propertyName);
		if (value == null) {
			value = conditionalParameterGroups.entrySet().stream()      // for each group
					.filter(e -> getFromPropertySource.apply(e.getKey()) != null) // if its modifier property is defined
					.map(e -> e.getValue().get(getFromPropertySource.apply(e.getKey()))) // then take the map associated with the defined value
					.filter(Objects::nonNull) // and
					.map(m -> m.get(propertyName)) // get the property value for this property name
					.filter(Objects::nonNull).findFirst().orElse(null);
		}
		return value;
	}

	/**
	 * Looks up a property in the database environment table first (tenant
	 * specific before global), then in environment variables, then in command
	 * line properties, and otherwise returns the default value.
	 */
	private String getSystemProperty(String propertyName, String defaultValue) {
		// First, look for property defined in the PlanaEnvironment table for tenant
		if (tenantId != null) {
			String tenantSpecificId = tenantId + "." + propertyName;
			if (dbDefinedProperties.containsKey(tenantSpecificId)) {
				return dbDefinedProperties.get(tenantSpecificId);
			}
		}
		if (dbDefinedProperties.containsKey(propertyName)) {
			return getPropertyConditional(dbDefinedProperties::get, propertyName);
	    }

		// Then, look for property defined in env variables
		String value = Optional.ofNullable(tenantId).map(id -> System.getenv(id+"."+propertyName)).orElse(null);
		if (value == null)
			value = getPropertyConditional(System::getenv, propertyName);
		// Then, look for property defined using command line arguments
		if (value == null)
			value = Optional.ofNullable(tenantId).map(id -> System.getProperty(id+"."+propertyName)).orElse(null);
		if (value == null)
			value = getPropertyConditional(System::getProperty, propertyName);
		// Otherwise, return default value
		if(value == null)
			value = defaultValue;
		return value;
	}

	/**
	 * asPredicate matches anywhere in the key, so anchor the pattern if needed. Keys are
	 * concatenated from the database map, environment variables and system properties, with
	 * duplicates kept.
	 */
	public List<String> getPropertyKeys(String regexPattern) {
		Predicate<String> p = Pattern.compile(regexPattern).asPredicate();
		return Stream.of(dbDefinedProperties.keySet(),
				System.getenv().keySet(),
				System.getProperties().stringPropertyNames())
				.flatMap(Collection::stream).filter(p).collect(Collectors.toList());
	}

	/**
	 * Returns the property as an int, or the default value if it is undefined
	 * or cannot be parsed.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public int getInt(String propertyName, int defaultValue) {
		// A value that cannot be parsed falls back to the default and is logged as a default.
		int result = defaultValue;
		String propertyString = getSystemProperty(propertyName, "" + defaultValue);
		try {
			result = Integer.parseInt(propertyString);
			log(propertyName, result + "", true);
		} catch (Exception e) {
			log(propertyName, result + "", false);
		}
		return result;
	}

	/**
	 * Same as getInt() except returns boolean.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public boolean getBoolean(String propertyName, boolean defaultValue) {
		boolean result = defaultValue;
		String propertyString = getSystemProperty(propertyName, "" + defaultValue);
		try {
			// parseBoolean never throws. Any text other than "true", ignoring case, reads as
			// false.
			result = Boolean.parseBoolean(propertyString);
			log(propertyName, result + "", true);
		} catch (Exception e) {
			log(propertyName, result + "", false);
		}
		return result;
	}

	public boolean isDefined(String propertyName) {
		String me = "me";
		// Reference comparison is intended here: getString returns this very default object only
		// when no source defines the key.
		return getString(propertyName, me) != me;
	}
	/**
	 * Returns the property as a string, or the default value if it is undefined.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public String getString(String propertyName, String defaultValue) {
		String result = defaultValue;
		String propertyString = getSystemProperty(propertyName, null);
		if (propertyString != null) {
			result = propertyString;
			// Only the first lookup of each key on this instance is logged.
			if (keyLogged.add(propertyName))
				log(propertyName, result + "", true);
		} else {
			if (keyLogged.add(propertyName))
				log(propertyName, result + "", false);
		}
		return result;
	}

	private Map<String, String> logged = new ConcurrentHashMap<>();
	/**
	 * Logs only when the line differs from the last one logged for this key. Rereads stay quiet,
	 * but a changed value is logged again.
	 */
	private void log(String propertyName, String value, boolean specified) {
		String logline = "Using "+(specified ? "specified" : "default")
				+" value for "+propertyName+" = " + value;
			logged.compute(propertyName, (key,v) -> {
			if(!logline.equals(v)) {
				log.info(logline);
				return logline;
			}
			return v;
		});
	}


	/**
	 * Same as getString() but hides the value in the log.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public String getStringSecret(String propertyName, String defaultValue) {
		// The value itself is never written to the log.
		String result = defaultValue;
		String propertyString = getSystemProperty(propertyName, null);
		if (propertyString != null) {
			result = propertyString;
			if (keyLogged.add(propertyName))
				log.info("Using specified secret value for " + propertyName);
		} else {
			if (keyLogged.add(propertyName))
				log.info("Using default secret value for " + propertyName);
		}
		return result;
	}

	private int getTenantSize() {
		return getInt(DK_ALEXANDRA_DISPATCH_TENANTSIZE, 0);
	}

	/**
	 * Ratio of this tenant's size to the average of the positive tenant sizes. For example, sizes
	 * 100 and 300 average 200, so a size of 100 gives 0.5. Returns 1 when no size is known.
	 */
	public double getCacheSizeScaleFactor() {
		List<Integer> sizes = getTenants().stream().map(PropertyUtils::getTenantPropertyUtils)
				.map(PropertyUtils::getTenantSize)
				.filter(n -> n > 0).toList();
		double averageTenantSize = sizes.isEmpty() ?
				0. : (double) sizes.stream().reduce(Integer::sum).get() / sizes.size();
		if (averageTenantSize > 0) {
			int t = getTenantSize();
			if (t > 0) {
				return t / averageTenantSize;
			}
		}
		return 1.;
	}

	/**
	 * Places the result under <prefix>/<tenantId>, so this needs a tenant instance. The joined path
	 * is normalized, so ".." cannot climb out of the prefix.
	 */
	public Path getSafeTenantSpecificDataPath(Path userPath) {
		Path prefixPath = Paths.get(getString("userGeneratedOutputFolderPrefix", "output"), getTenantId());
		Path sanitizedUserPath = userPath.normalize();
		Path safePath = Paths.get(prefixPath.toAbsolutePath().toString(), sanitizedUserPath.toString()).normalize();
		if (!safePath.startsWith(prefixPath.toAbsolutePath().normalize())) {
			throw new IllegalArgumentException("Path traversal attack detected: " + safePath);
		}
		return safePath;
	}
}
