/*
 * Imports transport visits from spreadsheet or tab-separated exports into customers and service
 * agreements. Rows are paired per customer: the first row of a customer is parked as pending, and
 * the next row of that customer becomes the second leg. createTransport then stores any
 * still-unversioned customer, locations and both agreements, linking the second leg to the first
 * by a transport time relation. loadKorsel reads an xlsx named after a route and date and records
 * each row's calculated departure in the agreement's originalPlanning property. The customers map
 * is shared with a cache-refresh handler that is registered at construction and removed by
 * close().
 */
package dk.jalrolix.dispatch.planning.migration;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationType;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionRefreshIdEvent;
import dk.au.perpos.core.events.EventHandler;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Import route data given in an undocumented, but fixed excel export format. In general we expect
 * the file name to designate a route and a date. Each row is one visit with a
 * given time interval for the week.
 */
public class ImporterKorselskontoret implements Closeable {
  private ResourceGroupService resourceGroupService;
  private CustomerService customerService;
  private GeoLocationService locationService;
  private ServiceAgreementService serviceAgreementService;

  /**
   * Customers keyed by external reference. It is filled at construction, extended with new
   * customers during import, and refreshed by customerHandler.
   */
  private Map<String, Customer> customers;
  /**
   * Known locations keyed by written address. An address found here reuses the stored location
   * instead of an unknown one.
   */
  private Map<Object, GeoLocation> geoLocationMap;

  /**
   * Parses the date part of a file name such as "Route-05.03.2021".
   */
  private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");

  public ImporterKorselskontoret(
      ResourceGroupService resourceGroupService,
      CustomerService customerService,
      GeoLocationService locationService,
      ServiceAgreementService serviceAgreementService) {
    this.resourceGroupService = resourceGroupService;
    this.customerService = customerService;
    this.locationService = locationService;
    this.serviceAgreementService = serviceAgreementService;

    // toMap throws if two customers share an external reference.
    this.customers =
        customerService
            .getResources()
            .stream()
            .filter(ExternalResource::hasExternalReference)
            .collect(
                Collectors.toMap(ExternalResource::getExternalReference, Function.identity()));
    // customerHandler is already set here, because Java runs field initializers before the
    // constructor body.
    customerService.resourceUpdated().addCacheRefreshHandler(customerHandler);

    // On duplicate written addresses the first location is kept.
    this.geoLocationMap =
        locationService
            .getResources()
            .stream()
            .collect(Collectors.toMap(GeoLocation::getWrittenAddress, Function.identity(), (a, b) -> a));
  }

  @Override
  public void close() throws IOException {
    // Detaches the refresh handler; without this call the service keeps this importer referenced
    // and keeps updating its map.
    customerService.resourceUpdated().removeCacheRefreshHandler(customerHandler);
  }

  /**
   * Returns the id of the first active group with exactly this name. The final get throws
   * NoSuchElementException if none matches, which aborts the import.
   */
  private String getResourceGroup(String name) {
    return resourceGroupService
        .getResources()
        .stream()
        .filter(ActiveResourceUtil::isActive)
        .filter(rg -> rg.getName().equals(name))
        .findFirst()
        .map(ResourceGroup::getId)
        .get();
  }

  private DayOfWeek getDayOfWeek(String filename) {
    try {
      // Only a name with exactly one dash yields a day. "Route-05.03.2021" gives the weekday of
      // that date, while "Route" or "A-B-C" give null.
      String[] tokens = filename.split("-");
      if (tokens.length != 2) {
        return null;
      }
      // Parse failures are printed and turned into null, which later only disables the
      // originalPlanning update.
      return DayOfWeek.getDayOfWeek(TimeUtility.asLocalDate(dateFormatter.parse(tokens[1])).getDayOfWeek());
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public void loadKorsel(File file) throws Exception {
    String filename = file.getName().replace(".xlsx", "");
    // The text before the first dash names both the route and the resource group of everything
    // created.
    String routeName = filename.split("-")[0];
    DayOfWeek dayOfWeek = getDayOfWeek(filename);
    String resourceGroup = getResourceGroup(routeName);

    // Fallback window used when a row gives neither a desired earliest time nor a late time.
    When allWhen = new When(5 * 60, 13 * 60);
    Hours allHours = new Hours();
    for (DayOfWeek day : DayOfWeek.values()) {
      allHours.addHour(day, allWhen);
    }

    try (Workbook workbook = new XSSFWorkbook(file)) {
      Sheet sheet = workbook.getSheetAt(0);

      // The first row is taken as headers. Each string header maps to its column index.
      Row headers = sheet.getRow(sheet.getFirstRowNum());
      Map<String, Integer> headerMap = new HashMap();
      int i = 0;
      for (Cell cell : headers) {
        if (cell.getCellType() == CellType.STRING) {
          // putIfAbsent keeps the first column when a header name repeats.
          headerMap.putIfAbsent(cell.getStringCellValue(), i);
        }
        i++;
      }

      // Agreements waiting for their partner row, keyed by the customer external id. It lives for
      // one file, so pairing never spans files.
      Map<String, ServiceAgreement> pending = new HashMap<>();
      for (int j = sheet.getFirstRowNum() + 1; j <= sheet.getLastRowNum(); j++) {
        // A missing row yields an empty map and is skipped by the next check.
        Map<String, String> values = parseRow(sheet.getRow(j), headerMap);

        // Rows without a customer name, or whose activity is anything but "0" or "1", are ignored.
        if (!values.containsKey("Kundenavn")
            || !values.getOrDefault("Aktivitet", "").matches("0|1")) {
          continue;
        }

        String customerExternalId = values.get("Kundenavn");
        String name = customerExternalId.split(" - ")[0];

        // Helper variables
        boolean on = values.get("Aktivitet").matches("0");
        // Removes a leading "hh:mm " and any whitespace before commas. For example, "08:30 Street
        // 4 , Town" becomes "Street 4, Town".
        String address = values.get("Address").replaceFirst("\\d\\d:\\d\\d ", "").replaceAll("\\s+,",",");
        // Null unless the cell holds a time such as "8.30" or "+08:30".
        Integer calcDeparture = getTime("Beregnet afgang", values);

        // Compute "When" for the day
        Integer from = getTime("\u00d8nsket tidligst", values);
        Integer to = getTime("ReqLate", values);
        // A single bound gets a one-hour window: from 510 alone gives to 570, and to 570 alone
        // gives from 510.
        if (from == null && to == null) {
          from = allWhen.getFrom();
          to = allWhen.getTo();
        } else if (from == null) {
          from = to - 60;
        } else if (to == null) {
          to = from + 60;
        }
        // The window length is to minus from, but at least 10. From 510 to 555 gives 45, and 510
        // to 515 gives 10.
        When when = new When(from, Math.max(10, to - from));
        Hours hours = new Hours();
        for (DayOfWeek day : DayOfWeek.values()) {
          hours.addHour(day, when);
        }

        // An address without a leading time is the customer's home
        boolean home = !values.get("Address").matches("\\d\\d:\\d\\d.*");

        // A customer not yet known is created without a version and is only stored by
        // createTransport once a pair is complete.
        Customer customer =
            customers.computeIfAbsent(
                customerExternalId,
                x -> {
                  Map<String, String> properties = new HashMap<>();
                  properties.put("curaId", customerExternalId);
                  ResourceGroupUtil.setGroupIds(properties, resourceGroup);
                  return CustomerFactory.createCustomer(
                      name, Collections.emptyList(), properties);
                });

        // Rebuilt for each row from the customer's active agreements that carry an external
        // reference, so a stored agreement with the same key is reused instead of duplicated.
        Map<String, ServiceAgreement> serviceAgreements =
            serviceAgreementService
                .getResourcesBySource(Customer.class, customer.getId())
                .stream()
                .filter(ActiveResourceUtil::isActive)
                .filter(ExternalResource::hasExternalReference)
                .collect(
                    Collectors.toMap(
                        ExternalResource::getExternalReference, Function.identity()));

        List<String> tokens = Arrays.asList(address.split(",")[0].split(" "));
        // Drops the last two tokens of the first comma part, e.g. "A B 4 C" gives "A B". Two or
        // fewer tokens give "".
        String description = String.join(" ", tokens.subList(0, Math.max(0, tokens.size() - 2)));
        // The key distinguishes pick-up ("on", activity 0) from drop-off ("off", activity 1) at
        // the same cleaned address.
        String saExternalId = (on ? "on" : "off") + ":" + address;
        ServiceAgreement me =
            serviceAgreements.computeIfAbsent(
                saExternalId,
                x -> {
                  String id = UUID.randomUUID().toString();
                  Map<String, String> properties = new HashMap<>();
                  properties.put("curaId", saExternalId);
                  ResourceGroupUtil.setGroupIds(properties, resourceGroup);
                  // Uses a known location for the exact cleaned address, otherwise an unknown
                  // location that createTransport stores and sends for geocoding.
                  List<GeoLocation> geoLocations =
                      Arrays.asList(
                          geoLocationMap.getOrDefault(
                              address, new UnknownGeoLocation(address)));
                  ServiceAgreement sa =
                      ServiceAgreementFactory.createServiceAgreement(
                          id,
                          LocalDate.now(),
                          null,
                          customer,
                          (on ? "P\u00e5" : "Af") + ":" + description,
                          new VisitFrequencyImpl(VisitFrequency.Kind.Daily, 1),
                          hours,
                          2, // durationOfVisit
                          1, // numberOfEmployees
                          geoLocations, // Location
                          properties,
                          null, // relations
                          Version.getNullVersion());
                  return sa;
                });

        // Pending agreements link 'from' and 'to'
        ServiceAgreement partner = pending.remove(customerExternalId);
        if (partner != null) {
          // With no own description, the partner's text after its first colon is used, e.g.
          // "På:School" gives "School".
          String d =
              description.isBlank()
                  ? partner
                      .getDescription()
                      .substring(partner.getDescription().indexOf(":") + 1)
                  : description;
          createTransport(customer, partner, me, d, home);
        } else {
          pending.put(customerExternalId, me);
        }

        // Always take planned = calculated departure as truth
        if (dayOfWeek == null || routeName == null || calcDeparture == null) {
          // Rows that lack a weekday, route or calculated departure still take part in pairing but
          // leave originalPlanning unchanged.
          continue;
        }

        // The stored agreement is preferred, so its existing originalPlanning is extended rather
        // than replaced.
        try {
          // Current 'when' for day of week from original planning
          ServiceAgreement sa =
                  Optional.ofNullable(serviceAgreementService.getResource(me.getId())).orElse(me);
          String json = sa.getProperty("originalPlanning");
          JSONObject plan = json != null ? new JSONObject(json) : new JSONObject();
          // originalPlanning is a JSON object keyed by weekday name, each value holding the route
          // name and the departure in minutes as a string.
          String prevDay = plan.has(dayOfWeek.name()) ? plan.get(dayOfWeek.name()).toString() : null;
          JSONObject newDay =
                  new JSONObject(Map.of("routeName", routeName, "when", Integer.toString(calcDeparture)));

          // Update
          if (!Objects.equals(newDay.toString(), prevDay)) {
            // Written only when the day's entry text differs, so re-importing the same file makes
            // no new version.
            plan.put(dayOfWeek.name(), newDay);
            serviceAgreementService.setResourceProperty(me.getId(), "originalPlanning", plan.toString(),
                        serviceAgreementService.getVersionModifierFactory().getVersionModifier(sa, Version.Users.migration));
          }
        } catch(JSONException e) {
          // Malformed stored JSON is printed and the row is otherwise kept.
          e.printStackTrace();
        }
      }
    }
  }

  private Integer getTime(String key, Map<String, String> values) {
    // Accepts an optional plus, hours, a dot or colon, and two-digit minutes. A missing key is
    // matched as "" and gives null.
    final Pattern away = Pattern.compile("(\\+|)(\\d+)[.:](\\d\\d)");
    String when = values.get(key);
    Matcher m = away.matcher(when == null ? "" : when);
    Integer t = null;
    if (m.matches()) {
      t = When.inMinutes(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }
    return t;
  }

  private Map<String, String> parseRow(Row row, Map<String, Integer> headerMap) {
    // Numeric cells are printed rounded with no decimals and blank cells as "". Cells of other
    // types are left out of the row map.
    Map<CellType, Function<Cell, String>> mapper =
        Map.of(
            CellType.STRING,
            Cell::getStringCellValue,
            CellType.NUMERIC,
            cell -> String.format("%.0f", cell.getNumericCellValue()),
            CellType.BLANK,
            cell -> "");
    return headerMap
        .entrySet()
        .stream()
        .filter(
            e ->
                row != null
                    && row.getCell(e.getValue()) != null
                    && mapper.containsKey(
                    row.getCell(e.getValue()).getCellType())) // filter cell types we ignore
        .collect(
            Collectors.toMap(
                e -> e.getKey(),
                e -> {
                  Cell cell = row.getCell(e.getValue());
                  return mapper.get(cell.getCellType()).apply(cell);
                }));
  }

  /**
   * Import route data given in an undocumented, but well know format. In general we expect each row
   * to represent either <i>from</i> or <i>to</i> an address for a single location (unique customer
   * order).
   */
  public void loadKorselOriginal(File file) throws Exception {
    // Local map, so this import neither sees nor adds to the shared customer cache, and customers
    // repeat across calls.
    Map<String, Customer> customers = new HashMap<>();
    Pattern away = Pattern.compile("(\\+|)(\\d+)[.:](\\d\\d)");

    Map<String, ServiceAgreement> pending = new HashMap<>();

    When allWhen = new When(5 * 60, 13 * 60);
    Hours allHours = new Hours();
    for (DayOfWeek day : DayOfWeek.values()) {
      allHours.addHour(day, allWhen);
    }

    // This format carries no route name, so every record goes into the group named "Kolding".
    String resourceGroup = getResourceGroup("Kolding");

    try (BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
      reader
          .lines()
          .forEach(
              l -> {
                // Columns are tab-separated. The first column's first two characters choose the
                // action, and only "Af" and "På" rows produce anything.
                String[] tokens = l.split("\t");
                int i = 0;
                // i walks the fixed column order: action, key, name, address, from, to, planned,
                // actual, description.
                String action = (tokens[i++]).substring(0, 2);

                if (action.equals("Af") || action.equals("P\u00e5")) {
                  String id = UUID.randomUUID().toString();
                  String key = tokens[i++];
                  String navn = tokens[i++];
                  String address = tokens[i++].replace("\\W+", " ").replaceAll("\\W+,", ",");
                  String from = tokens[i++]; // from
                  String to = tokens[i++]; // to
                  String planned = tokens[i++];
                  String actual = tokens[i++];
                  String description = tokens[i++];

                  // Real location
                  boolean leader = away.matcher(address.subSequence(0, 5)).matches();
                  // An address starting with a time such as "08:30 " has those six characters
                  // stripped. The flag is passed on as toHome for naming.
                  if (leader) {
                    address = address.substring(6);
                  }

                  // Customer
                  Map<String, String> properties = new HashMap<>();
                  // Every row builds these properties, but they are used only when the key creates
                  // a new customer.
                  properties.put("curaId", key);
                  ResourceGroupUtil.setGroupIds(properties, resourceGroup);
                  Customer customer =
                      customers.computeIfAbsent(
                          key,
                          x ->
                              CustomerFactory.createCustomer(
                                  navn, Collections.emptyList(), properties));

                  // When - depending on if both endpoints exist
                  Matcher m1 = away.matcher(from);
                  Matcher m2 = away.matcher(to);
                  When when;
                  // A window is used only when both times parse. Otherwise the row gets the fixed
                  // window starting at 5*60.
                  if (m1.matches() && m2.matches()) {
                    int f =
                        When.inMinutes(
                            Integer.parseInt(m1.group(2)), Integer.parseInt(m1.group(3)));
                    int t =
                        When.inMinutes(
                            Integer.parseInt(m2.group(2)), Integer.parseInt(m2.group(3)));
                    when = new When(f, Math.max(10, t - f));
                  } else {
                    when = allWhen;
                  }

                  Hours hours = new Hours();
                  for (DayOfWeek day : DayOfWeek.values()) {
                    hours.addHour(day, when);
                  }

                  Map<String, String> saProperties = new HashMap<>();
                  ResourceGroupUtil.setGroupIds(saProperties, resourceGroup);
                  List<GeoLocation> geoLocations =
                      Arrays.asList(new UnknownGeoLocation(address));
                  // Each row gets a new agreement with a random id; this format never reuses a
                  // stored agreement.
                  ServiceAgreement me =
                      ServiceAgreementFactory.createServiceAgreement(
                          id,
                          LocalDate.now(),
                          null,
                          customer,
                          action + ":" + description,
                          new VisitFrequencyImpl(VisitFrequency.Kind.Daily, 1),
                          hours,
                          2, // durationOfVisit
                          1, // numberOfEmployees
                          geoLocations, // Location
                          saProperties,
                          null, // relations
                          Version.getNullVersion());

                  ServiceAgreement partner = pending.remove(key);
                  if (partner != null) {
                    if (description.isBlank()) {
                      description =
                          partner
                              .getDescription()
                              .substring(partner.getDescription().indexOf(":") + 1);
                    }

                    // The partner row is the 'from' leg and the current row the 'to' leg, as in
                    // loadKorsel.
                    createTransport(customer, partner, me, description, leader);
                  } else {
                    pending.put(key, me);
                  }
                }
              });
    }
  }

  private void createTransport(
      Customer customer,
      ServiceAgreement from,
      ServiceAgreement to,
      String description,
      boolean toHome) {
    // A null version marks an object created during this import. Stored ones are left untouched,
    // so re-running does not overwrite them.
    if (customer.getVersion().isNull()) {
      Map<String, String> customerProperties = new HashMap<>(customer.getProperties());
      customerProperties.put("origin", "korselskontoret");
      Customer myCustomer =
          CustomerFactory.createCustomer(
              customer.getId(),
              customer.getFullName(),
              customer.getGeoLocations(),
              customerProperties,
              customer.getVersion());
      customerService.setResource(
          myCustomer,
          customerService.getVersionModifierFactory()
              .getVersionModifier(myCustomer, Version.Users.migration));
    }

    // Both legs' locations are stored if new and queued for geocoding if not yet located. Stored
    // but ungeocoded locations are queued again.
    GeoLocation gl = from.getGeoLocation();
    if (gl.getVersion().isNull()) {
      locationService.setResource(
          gl,
          locationService
              .getVersionModifierFactory()
              .getVersionModifier(gl, Version.Users.migration));
    }
    if (!gl.isGeoLocated()) {
      locationService.requestGeoEncoding(gl.getId(), gl.getWrittenAddress());
    }

    gl = to.getGeoLocation();
    if (gl.getVersion().isNull()) {
      locationService.setResource(
          gl,
          locationService
              .getVersionModifierFactory()
              .getVersionModifier(gl, Version.Users.migration));
    }
    if (!gl.isGeoLocated()) {
      locationService.requestGeoEncoding(gl.getId(), gl.getWrittenAddress());
    }

    // Keeps the first three characters of the old text, such as "På:", and adds the route: "På:
    // Hjem→School" when not toHome, "Af: School→Hjem" when toHome.
    Function<String, String> direction =
        !toHome
            ? (x -> x.substring(0, 3) + " Hjem\u2192" + description)
            : (x -> x.substring(0, 3) + " " + description + "\u2192Hjem");

    // Rebuilt from the same fields with a new description and an origin marker. The same id is
    // kept, so the 'to' leg's reference below still matches.
    if (from.getVersion().isNull()) {
      // Transport (from => customer)
      Map<String, String> myProperties = new HashMap<>(from.getProperties());
      myProperties.put("origin", "korselskontoret");
      from =
          ServiceAgreementFactory.createServiceAgreement(
              from.getId(),
              from.getStartDate(),
              from.getEndDate(),
              from.getCustomer(),
              direction.apply(from.getDescription()),
              from.getVisitFrequency(),
              from.getVisitHours(),
              from.getDuration(),
              from.getRequiredEmployees(),
              from.getGeoLocations(),
              myProperties,
              from.getRelations(),
              from.getVersion());
      serviceAgreementService.setResource(
          from,
          serviceAgreementService
              .getVersionModifierFactory()
              .getVersionModifier(from, Version.Users.migration));
    }

    if (to.getVersion().isNull()) {
      Map<String, String> partnerProperties = new HashMap<>(to.getProperties());
      partnerProperties.put("origin", "korselskontoret");
      // Ties this leg to the end of the 'from' agreement with offsets -60 and 0 as a transport
      // relation, and is stored encoded in the timerelationconstraint property.
      TimeRelationConstraint c =
          new TimeRelationConstraint(
              UUID.randomUUID().toString(),
              "",
              TimeRelationConstraint.RelativeTo.End,
              TimeRelationConstraint.RequiredState.Initiated,
              -60,
              0,
              TimeRelationConstraint.ReferenceType.ServiceAgreement,
              "k\u00f8rsel",
              TimeRelationType.Transport);
      partnerProperties.put(
          "timerelationconstraint",
          ResourceReferenceUtil.encodeResourceReference(
              new ResourceReference(from.getId(), c.getProperties())));

      to =
          ServiceAgreementFactory.createServiceAgreement(
              to.getId(),
              to.getStartDate(),
              to.getEndDate(),
              to.getCustomer(),
              direction.apply(to.getDescription()),
              to.getVisitFrequency(),
              to.getVisitHours(),
              to.getDuration(),
              to.getRequiredEmployees(),
              to.getGeoLocations(),
              partnerProperties,
              to.getRelations(),
              to.getVersion());
      serviceAgreementService.setResource(
          to,
          serviceAgreementService
              .getVersionModifierFactory()
              .getVersionModifier(to, Version.Users.migration));
    }
  }

  /**
   * Keeps the shared customer map current when the service refreshes a customer. Customers without
   * an external reference are not added.
   */
  private EventHandler<VersionRefreshIdEvent<Customer>> customerHandler =
      (s, e) -> {
        Customer c = customerService.getResource(e.getUpdatedId());
        if (ExternalResource.hasExternalReference(c)) {
          customers.put(ExternalResource.getExternalReference(c), c);
        }
      };
}
