package dk.jalrolix.dispatch.util;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;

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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class for handling properties from database, Environment Variables, and System Properties.
 * Obtain a tenant-specific instance to access tenant-specific configuration
 */
public final class PropertyUtils {
    private static final String DK_ALEXANDRA_DISPATCH_TENANTSIZE = "dk.jalrolix.dispatch.tenantsize";
    private static final String singleTenantPrefix = "tenants.activate";
    private static final String tenantIdPattern = "[a-zA-Z0-9_-]+";
    private final static Logger log = Logger.getLogger(PropertyUtils.class.getName());
    private final List<String> tenants;
    private final Map<String,String> dbDefinedProperties = new HashMap<>();
    /**
     * One cached instance per tenant id, so each tenant's database table is read only once, on
     * first request.
     */
    private final static Map<String, PropertyUtils> tenantProperties = new ConcurrentHashMap<>();

    /**
     *
     * @return global environment PropertyUtils
     */
    public static PropertyUtils getGlobalEnvironmentPropertyUtils() {
        // Not cached: every call builds a new instance and reads the database table again.
        return new PropertyUtils(null);
    }

    public static PropertyUtils getClientPropertyUtils() {
        return new PropertyUtils();
    }

    public static synchronized PropertyUtils getTenantPropertyUtils(String tenantId) {
        Preconditions.checkNotNull(tenantId);
        // Synchronized together with computeIfAbsent, so concurrent first requests for a tenant
        // still construct it only once.
        return tenantProperties.computeIfAbsent(tenantId, PropertyUtils::new);
    }

    // to ensure that once a key is logged, it will only be printed once
    private final Set<String> keyLogged = Collections.synchronizedSet(new HashSet<>());
    private final String tenantId;

    /**
     * Private constructor, client PropertyUtils does not have any or tenant-specific environment data
     */
    private PropertyUtils() {
        this.tenantId = null;
        this.tenants = List.of();
    }


    /**
     *
     * @param tenantId may be null, in which there is no tenant specific data
     *                 please use either of the above getTenantPropertyUtils or getGlobalEnvironmentPropertyUtils to access your environment data
     */
    private PropertyUtils(String tenantId) {
        this.tenantId = tenantId;
        // Must run before any lookup below. While it runs the map is still empty, so the table
        // name comes only from environment or system properties.
        dbDefinedProperties.putAll(getEnvironmentFromDB(this));

        // parse and validate tenants registration
        boolean multiTenants = isDefined("tenants");
        // "tenants" is a comma-separated list with entries trimmed, e.g. "a, b" gives [a, b]. A
        // defined but empty value gives no entries and is rejected below.
        List<String> tenantsLine = !multiTenants ? Collections.emptyList() :
                Optional.ofNullable(getString("tenants",null)).map(s -> s.isEmpty() ? new String[0] : s.split(",")).map(Arrays::asList).stream()
                        .flatMap(Collection::stream).map(String::trim).toList();

        // Any key such as "tenants.activate.acme" adds "acme" and its value is ignored. Keys come
        // from the database, environment and system properties, so one tenant set in two sources
        // appears twice.
        List<String> singleLines = getPropertyKeys("^" + singleTenantPrefix + "\\..*").stream().map(
                key -> key.substring(singleTenantPrefix.length()+1)
        ).toList();
        tenants = Stream.concat(tenantsLine.stream(), singleLines.stream()).collect(Collectors.toList());

        // The property "tenants" is present but lists nothing; construction fails rather than
        // running with zero tenants.
        if (multiTenants && tenants.isEmpty()) {
            String msg = "Illegal tenants configuration, shutting down. Property 'tenants' defined, but no tenants are specified";
            log.severe(msg);
            throw new IllegalStateException(msg);
        }
        // Ids may contain only letters, digits, '_' and '-'; "a.b" or an empty entry from "a,,b"
        // fails.
        if (tenants.stream().filter(s -> !s.matches("^" + tenantIdPattern + "$")).peek(tenant ->
                log.severe("Illegal tenantId=" + tenant)).findAny().isPresent()) {
            String msg = "Illegal tenants configuration, shutting down. tenants=" + String.join(",", tenants);
            log.severe(msg);
            throw new IllegalStateException(msg);
        }
        // Duplicates are rejected whether they come from the list, the activate keys, or both.
        if (tenants.stream().distinct().count() != tenants.size()) {
            String msg = "Duplicate tenants configuration, shutting down. tenants=" + String.join(",", tenants);
            log.severe(msg);
            throw new IllegalStateException(msg);
        }
        log.info("Correct tenants configuration, tenants=" + String.join(",", tenants));
    }

    /**
     * With no table configured, returns an empty map without touching the database. Any SQL
     * failure aborts construction.
     */
    private Map<String, String> getEnvironmentFromDB(PropertyUtils util) {
        String table = util.getString("planaEnvironmentDBTable", null);
        Map<String, String> valueMap = new HashMap<>();
        if (table != null) {
            try (Connection conn = SQLDatabaseFactory.getEnvironmentConnection(util);
                 PreparedStatement pstm = conn.prepareStatement("SELECT environmentKey, environmentValue FROM " + table);
                 ResultSet res = pstm.executeQuery()) {

                while (res.next()) {
                    // On a repeated key the last row wins. A NULL value is stored as present, so
                    // it hides environment and system properties for that key.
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
        return this.tenantId;
    }

    public List<String> getTenants() { return this.tenants; }

    /**
     * Returns the value for a given key, the priority is as follows:
     *   DB
     *     1. tenant-specific DB property, i.e. tenantId.propertyName
     *     2. global DB property, i.e. propertyName
     *   Env
     *     3. system environment property with tenantId as prefix,  i.e. tenantId.propertyName
     *     4. system environment property, i.e. propertyName
     *   System property
     *     5. system property with tenantId as prefix, i.e. -Dtenant.propertyName
     *     6. system property, i.e. -DpropertyName
     *   Default value
     *     7. val (given by parameter)
     * @param propertyName name of the property
     * @param val default value
     * @return the resolved value
     */
    private String getSystemProperty(String propertyName, String val) {
        // The first source that has the key wins. An empty string counts as set and is returned as
        // is.
        if (tenantId != null) {
            String var = tenantId + "." + propertyName;
            if (this.dbDefinedProperties.containsKey(var)) {
                return this.dbDefinedProperties.get(var);
            }
        }
        if (this.dbDefinedProperties.containsKey(propertyName)) {
            return this.dbDefinedProperties.get(propertyName);
        }
        String ret = Optional.ofNullable(tenantId).map(id -> System.getenv(id + "." + propertyName)).orElse(null);
        if (ret == null) {
            ret = System.getenv(propertyName);
        }
        if (ret == null) {
            ret = Optional.ofNullable(tenantId).map(id -> System.getProperty(id + "." + propertyName)).orElse(null);
        }
        if (ret == null) {
            ret = System.getProperty(propertyName);
        }
        if (ret == null) {
            ret = val;
        }
        return ret;
    }

    /**
     * return all property keys matching a regex pattern
     * @param regexPattern pattern the keys are matched against
     * @return matching keys from DB, environment and system properties
     */
    public List<String> getPropertyKeys(String regexPattern) {
        Predicate<String> p = Pattern.compile(regexPattern).asPredicate();
        // Keys from all three sources, duplicates kept. asPredicate matches anywhere in the key,
        // so anchor the pattern if a full match is needed.
        return Stream.of(dbDefinedProperties.keySet(), System.getenv().keySet(), System.getProperties().stringPropertyNames())
                .flatMap(Collection::stream).filter(p).collect(Collectors.toList());
    }

    public int getInt(String propertyName, int defaultValue) {
        int result = defaultValue;
        // An absent property parses back to the default. A non-numeric value such as "abc" also
        // falls back to the default.
        String propertyString = getSystemProperty(propertyName, ""+defaultValue);
        try {
            result = Integer.parseInt(propertyString);
            log.info("Using specified value for " + propertyName + " = " + result);
        } catch (Exception e) {
            log.info("Using default value for " + propertyName + " = " + result);
        }
        return result;
    }

    public boolean getBoolean(String propertyName, boolean defaultValue) {
        boolean result = defaultValue;
        // parseBoolean does not throw. Any value except "true" (any case) gives false, e.g. "yes"
        // gives false.
        String propertyString = getSystemProperty(propertyName, ""+defaultValue);
        try {
            result = Boolean.parseBoolean(propertyString);
            log.info("Using specified value for " + propertyName + " = " + result);
        } catch (Exception e) {
            log.info("Using default value for " + propertyName + " = " + result);
        }
        return result;
    }

    public boolean isDefined(String propertyName) {
        String me = "me";
        // Only the default argument can be this exact instance, so a configured value that happens
        // to equal "me" still counts as defined.
        return getString(propertyName, me) != me; // pointer, not value comparison
    }

    public String getString(String propertyName, String defaultValue) {
        String result = defaultValue;
        String propertyString = getSystemProperty(propertyName, null);
        if (propertyString != null) {
            result = propertyString;
            // The set is shared with getStringSecret, so each key is logged once per instance,
            // whichever source supplied it.
            if (keyLogged.add(propertyName))
                log.info("Using specified value for " + propertyName + " = " + result);
        } else {
            if (keyLogged.add(propertyName))
                log.info("Using default value for " + propertyName + " = " + result);
        }
        return result;
    }

    public String getStringSecret(String propertyName, String defaultValue) {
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
        // 0 means no size is configured; getCacheSizeScaleFactor treats it as unknown.
        return getInt(DK_ALEXANDRA_DISPATCH_TENANTSIZE, 0);
    }

    public double getCacheSizeScaleFactor() {
        // Looks up and caches the instance for every tenant, reading each one's database table on
        // first use. Sizes of 0 or below are left out of the average.
        List<Integer> sizes = this.tenants.stream().map(PropertyUtils::getTenantPropertyUtils).map(PropertyUtils::getTenantSize).filter(n -> n > 0).toList();
        // Example: sizes 10, 30 and 0 give an average of 20. An instance of size 40 then scales by
        // 2.0.
        double averageTenantSize = sizes.isEmpty() ? 0d :  sizes.stream().reduce(Integer::sum).get() / (double) sizes.size();

        // With no known sizes, or no size for this instance, caching is not scaled.
        if (averageTenantSize <= 0.0) return 1.0;
        int t = getTenantSize();
        if (t <= 0) return 1.0;
        return  t / averageTenantSize;
    }

    public Path getSafeTenantSpecificDataPath(Path userPath) {
        // The prefix is "<folder>/<tenantId>", resolved against the working directory below.
        Path prefixPath = Paths.get(getString("userGeneratedOutputFolderPrefix", "output"), getTenantId());
        // The joined path is normalized, so ".." segments are resolved before the check below.
        Path sanitizedUserPath = userPath.normalize();
        Path safePath = Paths.get(prefixPath.toAbsolutePath().toString(), sanitizedUserPath.toString()).normalize();
        // Validate the final path to ensure it starts with the intended prefix
        if (!safePath.startsWith(prefixPath.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("Path traversal attack detected: " + safePath);
        }
        return safePath;
    }

}
