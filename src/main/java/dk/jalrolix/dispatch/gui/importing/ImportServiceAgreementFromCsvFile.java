/*
 * Turns each row of a service-agreement CSV import into a created, updated, ignored or rejected
 * service agreement and returns a status message for that row. The base importer first rewrites
 * column values through mapProperty, so the customer number has already become a customer id when
 * handleLine runs. handleLine then parses the duration, weekday mask, frequency and time window,
 * and looks up any agreement already registered under the row's unique key. It compares that
 * agreement with the row to decide between an update and an ignore. When the existing agreement
 * has no rota entries yet, it also creates a rota visit, looking up or creating the named route on
 * the way.
 */
package dk.jalrolix.dispatch.gui.importing;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

public class ImportServiceAgreementFromCsvFile extends ImportResourceFromCsvFile<ServiceAgreement> {

    public static final String DATEFORMAT = "dd/MM/yy";
    private ServiceAgreementService serviceAgreementService;
    private DebtorService debtorService;
    private CustomerService customerService;
    private RouteService routeService;
    /**
     * Receives the rota visits that handleLine creates for existing agreements that have no rota
     * entries yet.
     */
    private Rota rota;

    public ImportServiceAgreementFromCsvFile(ResourceGroupService resourceGroupService, ServiceAgreementService serviceAgreementService, CustomerService customerService, DebtorService debtorService, RouteService routeService, Rota rota) {
        // The agreement service is cast so the base importer can use it for key lookup and
        // registration.
        super(resourceGroupService, (ResourceService) serviceAgreementService);
        this.serviceAgreementService = serviceAgreementService;
        this.customerService = customerService;
        this.debtorService = debtorService;
        this.routeService = routeService;
        this.rota = rota;
    }

    @Override
    protected boolean accepts(Map<String, String> lineElements) {
        // A row is handled only if every check passes: a non-empty description, a frequency that
        // is empty or one digit, seven word characters for the days, an "hh:mm - hh:mm" window and
        // an "hh:mm" duration, where a dot may replace either colon.
        return true
                && matches(lineElements, "description", ".+")
                && matches(lineElements, "frequency", "|\\d")
                && matches(lineElements, "days", "\\w{7}")
                && matches(lineElements, "when", "\\d+[:\\.]\\d+\\s*-\\s*\\d+[:\\.]\\d+")
                && matches(lineElements, "duration", "\\d+[:\\.]\\d+");
    }

    /**
     * Converts "08:30 - 10:00" into a start of 510 minutes and a length of 90. A window whose end
     * is before its start gets length 0 instead of a negative one.
     */
    private When getWhen(String encoding) {
        String t = encoding.split("-")[0].trim();
        String[] tokens = t.split("\\:|\\.");
        int from = Integer.parseInt(tokens[0].trim()) * 60 + Integer.parseInt(tokens[1].trim());
        t = encoding.split("-")[1].trim();
        tokens = t.split("\\:|\\.");
        int to = Integer.parseInt(tokens[0].trim()) * 60 + Integer.parseInt(tokens[1].trim());
        return new When(from, Math.max(0, to - from));
    }

    /**
     * Returns null for a blank name, so the visit gets no route. Otherwise the name is upper-cased
     * before matching, so "north" finds a route named "NORTH".
     */
    public String getRouteId(String routeName) {
        if (routeName.trim().length() == 0) {
            return null;
        }
        routeName = routeName.toUpperCase();
        for (Route r : routeService.getResources()) {
            if (r.getName().equals(routeName)) {
                return r.getId();
            }
        }
        // No route has that name, so one is created with the upper-cased name, a fixed color and
        // the "autoload" group, and stored as a migration change.
        Map<String, String> prop = new TreeMap<String, String>();
        prop.put("name", routeName);
        prop.put("color", "-39322");
        prop.put("groups", "autoload");
        Route r = RouteFactory.createRoute(null, prop);
        routeService.setResource(r, routeService.getVersionModifierFactory().getVersionModifier(r, Version.Users.migration));
        return r.getId();
    }

    /**
     * Creates a visit dated today at the given clock time, for example "7.15" gives 435 minutes,
     * lasting the agreement's own duration.
     */
    private void createRotaBaseVisit(ServiceAgreement sa, String routeName, String visitWhenStr) {
        String routeId = getRouteId(routeName);
        String[] tokens = visitWhenStr.split("\\:|\\.");
        int t = Integer.parseInt(tokens[0].trim()) * 60 + Integer.parseInt(tokens[1].trim());
        When when = new When(t, sa.getDuration());
        String id = UUID.randomUUID().toString();
        Map<String, String> properties = Collections.emptyMap();
        RotaVisit rv = RotaVisitFactory.createRotaVisit(id, sa, LocalDate.now(), routeId, when, properties);
        rota.setResource(rv, rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.migration));
    }

    /**
     * Same as createRotaBaseVisit, except that the visit is placed on the date taken from the row.
     */
    private void createRotaVisit(ServiceAgreement sa, String routeName, String visitWhenStr, LocalDate date) {
        String routeId = getRouteId(routeName);
        String[] tokens = visitWhenStr.split("\\:|\\.");
        int t = Integer.parseInt(tokens[0].trim()) * 60 + Integer.parseInt(tokens[1].trim());
        When when = new When(t, sa.getDuration());
        String id = UUID.randomUUID().toString();
        Map<String, String> properties = Collections.emptyMap();
        RotaVisit rv = RotaVisitFactory.createRotaVisit(id, sa, date, routeId, when, properties);
        rota.setResource(rv, rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.migration));
    }

    @Override
    protected String handleLine(Map<String, String> lineElements, Map<String, String> propertyUpdate) {
        String uniqueId = lineElements.get("p@" + uniqueIdPropertyId);
        // Removing "kundenr" keeps the customer reference out of the properties stored on the
        // agreement; mapProperty has already replaced its value with a customer id, or null.
        String customerId = propertyUpdate.remove("kundenr");

        String description = lineElements.get("description");
        String frequency = lineElements.get("frequency");
        String days = lineElements.get("days");
        String whenStr = lineElements.get("when");
        String varighedStr = lineElements.get("duration");

        // "1:30" or "1.30" gives a duration of 90 minutes.
        String[] tokens = varighedStr.split("\\:|\\.");
        int duration = Integer.parseInt(tokens[0].trim()) * 60 + Integer.parseInt(tokens[1].trim());

        List<DayOfWeek> visitdays = new LinkedList<DayOfWeek>();
        // An 'x' or 'X' at position i marks day i as having no visit; any other character marks a
        // visit day, so "axxbxxx" keeps days 0 and 3.
        for (int i = 0; i < 7; i++) {
            if (!(days.charAt(i) == 'x' || days.charAt(i) == 'X')) {
                visitdays.add(DayOfWeek.getDayOfWeek(i));
            }
        }
        // A digit above zero builds the first frequency with that digit. An empty field or "0"
        // builds the second, whose third argument is the number of visit days.
        int f = frequency.matches("\\d") ? Integer.parseInt(frequency) : 0;
        VisitFrequency freq = (f > 0) ?
                new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, f, 1, 0) :
                new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1, visitdays.size(), 0);
        When when = getWhen(whenStr);

        Hours hours = new Hours(visitdays);
        for (DayOfWeek d : hours.getDays()) {
            hours.setHour(d, when);
        }

        // Look for an existing ServiceAgreement
        String cid = lookupResourceKey(uniqueId);
        // The row's unique id maps to an agreement id only if an earlier row or registration
        // stored it; otherwise the row is treated as new.
        ServiceAgreement resource = cid != null ? getResource(cid) : null;
        // An existing agreement keeps its own customer; only for a new agreement is the customer
        // id from the row looked up.
        Customer customer = Optional.ofNullable(resource)
                .map(ServiceAgreement::getCustomer)
                .or(() -> Optional.ofNullable(customerId)
                        .map(customerService::getResource))
                .orElse(null);

        // Starts true and is AND-ed with each comparison, so a single difference in description,
        // duration, hours, frequency or any imported property makes the row an update.
        boolean resourceNotChanged = true;
        if (resource != null) {
            // The resourceAgreement already exists.
            // Check for updated properties in the import file.
            resourceNotChanged &= resource.getDescription().equals(description);
            resourceNotChanged &= resource.getDuration() == duration;
            resourceNotChanged &= resource.getVisitHours().equals(hours);
            resourceNotChanged &= resource.getVisitFrequency().equals(freq);
            for (Map.Entry<String, String> e : propertyUpdate.entrySet()) {
                resourceNotChanged &= compateProperies(e.getValue(), resource.getProperty(e.getKey()));
            }
        }

        // If the serviceAgreement has no rota entries yet, create them.
        // Only possible, if import file contains a route and a when information.
        try {
            // Rota visits are only added to an agreement that already exists, so an agreement
            // created by this row gets its visit on a later import of the same file.
            if (resource != null && rota.getResourcesBySource(ServiceAgreement.class, resource.getId()).size() == 0) {
                switch (freq.getKind()) {
                    case Daily: {
                        String routeName = lineElements.get("routeName");
                        String rotaWhen = lineElements.get("rotaWhen");
                        if (routeName != null && rotaWhen != null) {
                            createRotaBaseVisit(resource, routeName, rotaWhen);
                        }
                    } break;
                    case EveryNthWeek: {
                        String routeName = lineElements.get("routeName");
                        String rotaWhen = lineElements.get("rotaWhen");
                        String rotaDate = lineElements.get("rotaDate");
                        if (routeName != null && rotaWhen != null && rotaDate != null) {
                            // A date that cannot be parsed throws before any visit is created; the
                            // trace is printed and the row is still handled as an update, ignore
                            // or create.
                            LocalDate d = DateFormatter.parseDateOnly(rotaDate);
                            createRotaVisit(resource, routeName, rotaWhen, d);
                        }
                    } break;
                    default:
                        break;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String message = description + ": ";
        // Each outcome increments one counter and adds a status text in the application's
        // language: ignored, updated, created, or rejected because no customer was found.
        if (resource != null) {
            if (resourceNotChanged) {
                message += "ignoreret - finde allerede, men ingen ændringer";
                ignored++;
            } else {
                message += "opdateret - finde allerede, men forskel mellem PlanA og importfil";
                updated++;
                updateResourceAction(resource, description, freq, hours, duration, propertyUpdate);
            }
        } else if (customer != null) {
            // no existing serviceAgreement, but customer found, so create serviceAgreement
            message += "oprettet";
            created++;
            createResourceAction(customer, description, freq, hours, duration, propertyUpdate);
        } else {
            message += "afvist - kunde ikke fundet";
            rejected++;
        }
        return message;
    }

    @Override
    protected String mapProperty(String k, String v) {
        // Converts a raw column value into what is stored. Customer and debtor references become
        // record ids, and allottedTime becomes minutes. If no customer or debtor matches, the
        // method falls through and returns null.
        if (k.equals("kundenr")) {
            // Look for 'kundenr'
            for (Customer c : customerService.getResources()) {
                if (!c.getVersion().isDeleted()) {
                    String customerNr = c.getProperty("kundenr");
                    // Removes the first "O" from both numbers before comparing, so "O1234" matches
                    // a customer numbered "1234". Deleted customers are skipped, and the first
                    // match wins.
                    if (customerNr != null && customerNr.replaceFirst("O", "").equals(v.replaceFirst("O", ""))) {
                        return c.getId();
                    }
                }
            }
        } else if (k.equals("invoice.std-deptor")) {
            // Look for a debtor, that matches the beginning of the string
            for (Debtor d : debtorService.getResources()) {
                if (!d.getVersion().isDeleted()) {
                    // Only the part of the debtor name before " :" is used as the prefix, so a
                    // debtor named "ACME : Main" matches the value "ACME Ltd".
                    String pre = d.getName().split(" :")[0];
                    if (v.startsWith(pre)) {
                        return d.getId();
                    }
                }
            }
        } else if (k.equals("allottedTime")) {
            // "2:15" is stored as "135".
            String[] tokens = v.split("\\:|\\.");
            int t = Integer.parseInt(tokens[0].trim()) * 60 + Integer.parseInt(tokens[1].trim());
            return Integer.toString(t);
        } else {
            return super.mapProperty(k, v);
        }
        return null;
    }

    protected boolean updateResourceAction(ServiceAgreement sa, String description, VisitFrequency freq, Hours hours, int duration, Map<String, String> propertyUpdate) {
        boolean errorOccured = false;
        // Builds a replacement with the same id, customer and version, dated today, from the row's
        // values. Its properties are the mapped values from this row only.
        ServiceAgreement updated = ServiceAgreementFactory.createServiceAgreement(sa.getId(), LocalDate.now(), null,
                sa.getCustomer(), description, freq, hours, duration, 1, new LinkedList<>(),
                propertyUpdate, new LinkedList<>(), sa.getVersion());
        serviceAgreementService.setResource(updated,
                serviceAgreementService.getVersionModifierFactory().getVersionModifier(updated, Version.Users.migration));
        registerResource(updated);
        return !errorOccured;
    }

    protected boolean createResourceAction(Customer c, String description, VisitFrequency freq, Hours hours, int duration, Map<String, String> propertyUpdate) {
        boolean errorOccured = false;
        String id = UUID.randomUUID().toString();
        // A new agreement gets a random id and the null version, so the version modifier treats it
        // as a first version.
        ServiceAgreement updated = ServiceAgreementFactory.createServiceAgreement(id, LocalDate.now(), null,
                c, description, freq, hours, duration, 1, new LinkedList<>(),
                propertyUpdate, new LinkedList<>(), Version.getNullVersion());
        serviceAgreementService.setResource(updated,
                serviceAgreementService.getVersionModifierFactory().getVersionModifier(updated, Version.Users.migration));
        registerResource(updated);
        return !errorOccured;
    }
}
