/*
 * Resolves configuration values by name from four sources in turn: a key/value table read from a
 * database, environment variables, JVM system properties, and finally a caller-supplied default.
 * Within each source, a tenant-prefixed key is tried before the plain key. There are three kinds
 * of instance: global (database read, no tenant), client (no database read, no tenant) and per
 * tenant. Per-tenant instances are cached in a static map, so every caller of
 * getTenantPropertyUtils for one tenant shares the same instance and its logging state. The tenant
 * list, the cache scale factor and tenant output paths are all derived through this same lookup.
 */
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

public final class PropertyUtils {
  /**
   * Holds the key for each tenant's size, read by getTenantSize; a value of 0 or an unset key
   * leaves the tenant out of cache scaling.
   */
  private static final String DK_ALEXANDRA_DISPATCH_TENANTSIZE = "dk.jalrolix.dispatch.tenantsize";
  /**
   * A key tenants.activate.<id> activates tenant <id>; only the presence of the key matters, and
   * its value is never read.
   */
  private static final String singleTenantPrefix = "tenants.activate";
  /**
   * Each tenant id must consist entirely of these characters, because loadTenants anchors the
   * pattern with ^ and $.
   */
  private static final String tenantIdPattern = "[a-zA-Z0-9_-]+";
  private static final Logger log = Logger.getLogger(PropertyUtils.class.getName());
  /**
   * Filled on the first getTenants call and reused for the life of this instance.
   */
  private List<String> tenants;
  /**
   * Holds the rows of the environment database table, read once in the one-argument constructor;
   * it stays empty for the client instance.
   */
  final private Map<String, String> dbDefinedProperties = new HashMap<>();
  /**
   * Keeps one instance per tenant id, created on the first request and never removed.
   */
  private static final Map<String, PropertyUtils> tenantProperties = new ConcurrentHashMap<>();

  public static PropertyUtils getGlobalEnvironmentPropertyUtils() {
    // Creates a fresh global instance on each call, so the database table is read again every
    // time.
    return new PropertyUtils(null);
  }

  public static PropertyUtils getClientPropertyUtils() {
    // The client instance skips the database read and resolves only from environment variables,
    // system properties and defaults.
    return new PropertyUtils();
  }

  public static synchronized PropertyUtils getTenantPropertyUtils(String tenantId) {
    Preconditions.checkNotNull(tenantId);
    // Runs the one-argument constructor only for a new id, so the database table is read once per
    // tenant.
    return tenantProperties.computeIfAbsent(tenantId, PropertyUtils::new);
  }

  /**
   * Records keys already looked up through getString, getStringSecret or isDefined, because those
   * methods log only the first lookup of each key.
   */
  final private Set<String> keyLogged = Collections.synchronizedSet(new HashSet<>());
  final private String tenantId;

  private PropertyUtils() {
    this.tenantId = null;
  }

  private PropertyUtils(String tenantId) {
    this.tenantId = tenantId;
    // Runs while dbDefinedProperties is still empty, so the table name can only come from
    // environment variables, system properties or the default.
    dbDefinedProperties.putAll(getEnvironmentFromDB(this));
  }

  public List<String> loadTenants() {
    // Whether "tenants" is defined decides if an empty result counts as an error; when it is
    // absent, tenants.activate keys alone may yield an empty list without error.
    final boolean multiTenants = isDefined("tenants");
    // tenants come from two sources: the one line "tenants" property and single tenants.activate.XXX keys. Never null.
    List<String> tenantsLine = !multiTenants ? Collections.emptyList() : Optional.ofNullable(getString("tenants", null))
            .map(s -> s.isEmpty() ? new String[0] : s.split(","))
            .map(Arrays::asList).stream()
            .flatMap(Collection::stream)
            .map(String::trim)
            .toList();
    // Strips the prefix and its dot, so tenants.activate.north yields "north". A key found in more
    // than one source appears once per source, and the duplicate check below then rejects it.
    List<String> singleLines = getPropertyKeys("^" + singleTenantPrefix + "\\..*").stream().map(key -> key.substring(singleTenantPrefix.length() + 1)).toList();
    // Example: tenants=" a, b" plus the key tenants.activate.c gives [a, b, c], while "a,,b"
    // leaves an empty entry that fails the id check.
    List<String> tenants = Stream.concat(tenantsLine.stream(), singleLines.stream()).collect(Collectors.toList());
    // validate
    if (multiTenants && tenants.isEmpty()) {
      // Reached when "tenants" is defined but empty and no tenants.activate keys exist.
      String msg = "Illegal tenants configuration, shutting down. Property 'tenants' defined, but no tenants are specified";
      log.severe(msg);
      throw new IllegalStateException(msg);
    }
    // Only the first invalid id is logged, because findAny stops the stream there; the full list
    // still goes into the exception message.
    if (tenants.stream()
            .filter(s -> !s.matches("^" + tenantIdPattern + "$"))
            .peek(tenant -> log.severe("Illegal tenantId=" + tenant))
            .findAny()
            .isPresent()) {
      String msg = "Illegal tenants configuration, shutting down. tenants=" + String.join(",", tenants);
      log.severe(msg);
      throw new IllegalStateException(msg);
    }
    // Example: "a,b" plus the key tenants.activate.a gives three entries but only two distinct
    // ones, so this check fails.
    if (tenants.stream().distinct().count() != tenants.size()) {
      String msg = "Duplicate tenants configuration, shutting down. tenants=" + String.join(",", tenants);
      log.severe(msg);
      throw new IllegalStateException(msg);
    }
    log.info("Correct tenants configuration, tenants=" + String.join(",", tenants));
    return tenants;
  }

  private Map<String, String> getEnvironmentFromDB(PropertyUtils util) {
    // Without this property no query runs and the instance has no database-defined values.
    String table = util.getString("planaEnvironmentDBTable", null);
    Map<String, String> valueMap = new HashMap<>();
    if (table != null) {
      // Any SQLException, including one from opening the connection, aborts construction of the
      // instance with an IllegalStateException.
      try (Connection conn = SQLDatabaseFactory.getEnvironmentConnection(util);
           PreparedStatement pstm = conn.prepareStatement("SELECT environmentKey, environmentValue FROM " + table);
           ResultSet res = pstm.executeQuery()) {
        while (res.next()) {
          // If a key is repeated in the table, the value from the last row read wins.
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

  public List<String> getTenants() {
    // An exception from loadTenants propagates and leaves tenants null, so the next call tries
    // again.
    if (tenants == null) tenants = loadTenants();
    return tenants;
  }

  // Default values for properties, applied when a controlling property has a given value.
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
                          "dk.jalrolix.dispatch.database.readonly.geodistances", "false"
                  )
          )
  );

  /**
   * Accepts any number of alternating key and value arguments, unlike the Map.of overloads, which
   * stop at ten pairs. An odd argument count throws ArrayIndexOutOfBoundsException, and a repeated
   * key keeps the later value.
   */
  private static Map<String, String> myMapOf(String... keyValues) {
    Map<String, String> map = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    return map;
  }

  /**
   * When the property is absent, looks for a controlling property read from the same source.
   * Example: planning mode "only" in the environment makes the environment lookup of
   * "dk.jalrolix.dispatch.cura" return "false".
   */
  private static String getPropertyConditional(Function<String, String> getFromPropertySource, String propertyName) {
    String value = getFromPropertySource.apply(propertyName);
    if (value == null) {
      // Matches the controlling value by exact text, so mode "only" applies the group but "ONLY"
      // does not. Both lookups use the same source, so a mode set as a system property supplies no
      // defaults to environment lookups.
      value = conditionalParameterGroups.entrySet().stream()
              .filter(e -> getFromPropertySource.apply(e.getKey()) != null)
              .map(e -> e.getValue().get(getFromPropertySource.apply(e.getKey())))
              .filter(Objects::nonNull)
              .map(m -> m.get(propertyName))
              .filter(Objects::nonNull)
              .findFirst()
              .orElse(null);
    }
    return value;
  }

  /**
   * Search order for tenant t and key k: database t.k, database k, environment t.k, environment k
   * or its conditional default, system property t.k, system property k or its conditional default,
   * then defaultValue.
   */
  private String getSystemProperty(String propertyName, String defaultValue) {
    // Use in first of environment variables, system properties and defaultValue
    // Check if exists in DB if tenant specific.
    if (tenantId != null) {
      String tenantSpecificId = tenantId + "." + propertyName;
      if (dbDefinedProperties.containsKey(tenantSpecificId)) {
        // A tenant-prefixed database value is returned without any conditional defaults.
        return dbDefinedProperties.get(tenantSpecificId);
      }
    }
    if (dbDefinedProperties.containsKey(propertyName)) {
      // Reached only when the plain key is in the table, so a planning mode stored only in the
      // database never supplies defaults for keys missing from it.
      return getPropertyConditional(dbDefinedProperties::get, propertyName);
    }

    // To override tenant specific configuration define tenantName environment variable
    // <tenantName>.<propertyKey>
    String value = Optional.ofNullable(tenantId).map(id -> System.getenv(id + "." + propertyName)).orElse(null);
    if (value == null) {
      // A conditional default found here beats every system property: with mode "only" in the
      // environment, "false" is returned for dk.jalrolix.dispatch.cura even if a system property
      // sets it to true.
      value = getPropertyConditional(System::getenv, propertyName);
    }
    if (value == null) {
      // see above for general case
      value = Optional.ofNullable(tenantId).map(id -> System.getProperty(id + "." + propertyName)).orElse(null);
    }
    if (value == null) {
      value = getPropertyConditional(System::getProperty, propertyName);
    }
    if (value == null) {
      value = defaultValue;
    }
    return value;
  }
  
  public List<String> getPropertyKeys(String regexPattern) {
    // asPredicate matches anywhere in the key, so callers anchor with ^ as loadTenants does.
    final Predicate<String> p = Pattern.compile(regexPattern).asPredicate();
    // Keys are not deduplicated across the three sources, and tenant prefixes are kept as they
    // are.
    return Stream.of(dbDefinedProperties.keySet(), System.getenv().keySet(), System.getProperties().stringPropertyNames())
      .flatMap(Collection::stream)
      .filter(p).collect(Collectors.toList());
  }

  public List<String> getTenantPropertyKeys(String regexPattern) {
    // Unlike getPropertyKeys, the pattern must match the whole key.
    final Predicate<String> p = Pattern.compile(regexPattern).asMatchPredicate();
    final String prefix = tenantId == null ? null : tenantId + ".";
    // For tenant t1, the key t1.limit is offered both as itself and as limit, so a pattern for the
    // plain name also finds tenant overrides; distinct drops repeats across sources.
    return Stream.of(dbDefinedProperties.keySet(), System.getenv().keySet(), System.getProperties().stringPropertyNames())
            .flatMap(Collection::stream)
            .flatMap(key -> prefix != null && key.startsWith(prefix) ?
                    Stream.of(key, key.substring(prefix.length())) :
                    Stream.of(key))
            .filter(p)
            .distinct()
            .collect(Collectors.toList());
  }

  public int getInt(String propertyName, int defaultValue) {
    int result = defaultValue;
    // The default is passed as text so that an absent property parses back to it. An unparsable
    // value such as "12x" is caught, and the default is returned and logged as the default.
    String propertyString = getSystemProperty(propertyName, "" + defaultValue);
    try {
      result = Integer.parseInt(propertyString);
      log(propertyName, "" + result, true);
    } catch (Exception e) {
      log(propertyName, "" + result, false);
    }
    return result;
  }

  public boolean getBoolean(String propertyName, boolean defaultValue) {
    boolean result = defaultValue;
    String propertyString = getSystemProperty(propertyName, "" + defaultValue);
    try {
      // parseBoolean yields true only for "true" in any letter case, so values such as "yes" or
      // "1" give false and are logged as specified.
      result = Boolean.parseBoolean(propertyString);
      log(propertyName, "" + result, true);
    } catch (Exception e) {
      log(propertyName, "" + result, false);
    }
    return result;
  }

  public boolean isDefined(String propertyName) {
    String me = "me";
    // Compares references, not text: getString returns this exact object only when no source has
    // the property. The call also marks the key as logged.
    return getString(propertyName, me) != me;
  }

  public String getString(String propertyName, String defaultValue) {
    String result = defaultValue;
    String propertyString = getSystemProperty(propertyName, null);
    if (propertyString != null) {
      result = propertyString;
      // Only the first call for a key logs, so the logged default is the one from that call and
      // later calls with other defaults log nothing.
      if (keyLogged.add(propertyName))
        log(propertyName, result, true);
    } else {
      if (keyLogged.add(propertyName))
        log(propertyName, result, false);
    }
    return result;
  }

  /**
   * Keeps the last line logged for each key; log writes again only when the line for that key
   * changes.
   */
  private Map<String, String> logged = new java.util.concurrent.ConcurrentHashMap<>();  
  
  private void log(String propertyName, String value, boolean specified) {
    String logline = "Using " + (specified ? "specified" : "default") + " value for " + propertyName + " = " + value;
    // compute runs atomically per key, so concurrent callers with an identical line log it once.
    logged.compute(propertyName, (key, v) -> {
      if (!logline.equals(v)) {
        log.info(logline);
        return logline;
      }
      return v;
    });
  }

  /**
   * Uses the same lookup as getString, but the log lines never include the value.
   */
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
  
  /**
   * Resolves through getInt on this instance, so a tenant instance also sees its tenant-prefixed
   * key.
   */
  private int getTenantSize() {
    return getInt(DK_ALEXANDRA_DISPATCH_TENANTSIZE, 0);
  }

  public double getCacheSizeScaleFactor() {
    // Each tenant's size comes from its own cached instance, which is created, and reads the
    // database, on first use.
    List<Integer> sizes = getTenants().stream()
            .map(PropertyUtils::getTenantPropertyUtils)
            .map(PropertyUtils::getTenantSize)
            .filter(n -> n > 0)
            .toList();
    // Example: sizes 100 and 300, with a third tenant unset, give an average of 200. An instance
    // with size 100 then returns 0.5, and one with no size returns 1.0.
    double averageTenantSize = sizes.isEmpty() ? 0.0 : sizes.stream().reduce(Integer::sum).get() / (double)sizes.size();

    if (averageTenantSize > 0) {
      int t = getTenantSize();
      if (t > 0) {
        return t/averageTenantSize;
      }
    }
    // Also reached when no tenant has a positive size.
    return 1.0;
  }

  /**
   * Security function making sure a user specified relative path only resolves to somewhere "below" the setup location,
   * preventing the user from using ../../../etc or something like that.
   * @param userPath a user supplied path
   * @return a tenant specific path below the output folder, with no relative parts, nor absolute pointing elsewhere on the file system
   */
  public Path getSafeTenantSpecificDataPath(Path userPath) {
    // Add tenant as sub directory to the output folder prefix.
    final Path prefixPath = Paths.get(getString("userGeneratedOutputFolderPrefix", "output"), getTenantId());
    // Normalizing the joined path resolves ".." steps before it is checked against the
    // prefix.
    Path sanitizedUserPath = userPath.normalize();
    // Joins the two parts as strings rather than with resolve, so on a Unix file system an
    // absolute user path such as /etc/passwd ends up inside the prefix as
    // output/<tenant>/etc/passwd.
    Path safePath = Paths.get(prefixPath.toAbsolutePath().toString(), sanitizedUserPath.toString()).normalize();
    // startsWith compares whole name elements, so "../../etc" normalizes to a path above the
    // prefix and is rejected, and a sibling folder output/t10 does not count as inside output/t1.
    if (!safePath.startsWith(prefixPath.toAbsolutePath().normalize())) {
      throw new IllegalArgumentException("Path traversal attack detected: " + safePath);
    }
    return safePath;
  }
}
