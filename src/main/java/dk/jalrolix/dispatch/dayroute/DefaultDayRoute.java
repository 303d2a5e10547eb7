/*
 * Pairs a day route header with that day's visits, which are sorted once when the route is built.
 * The route id and date come from the header. The visits and their newest version come from the
 * sorted list.
 */
package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TimedResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DefaultDayRoute implements DayRoute {

    private static final Logger log = Logger.getLogger(DefaultDayRoute.class.getName());

    List<ServiceVisit> ordered;
    private DayRouteHeader dayRouteHeader;

    public DefaultDayRoute(DayRouteHeader drh, List<ServiceVisit> visits) {
        this.dayRouteHeader = drh;
        ordered = new LinkedList<>();
        // A null list leaves ordered empty. getVisits then gives an empty list and getVisitVersion
        // gives the null version.
        if (visits != null) { // Leave as empty for no visits
            // The comparator is built from these same visits, so a child sorts under its parent
            // only when that parent is in this list.
            Comparator<TimedResource> comparator = new TimedResourceComparator(visits);
            try {
                ordered = visits.stream().sorted(comparator).collect(Collectors.toList());
            } catch (Exception ex) {
                // If the family-aware sort throws, the error is logged and the visits are ordered
                // by their when alone, so the route is still built.
                log.log(Level.SEVERE, "Unable to order visits", ex);
                ordered = visits.stream().sorted((a,b) -> a.when().compareTo(b.when())).collect(Collectors.toList());
            }
        }
    }

    @Override
    public Version getVisitVersion(){
        // Each pair keeps the later version, so the result is the newest version across all stored
        // visits. This includes visits that getVisits prunes.
        return ordered.stream().map(AbstractResource::getVersion)
            .reduce((a, b) -> a.isBefore(b) ? b : a)
            .orElse(Version.getNullVersion());
    }

    @Override
    public DayRouteHeader getDayRouteHeader() {
        return this.dayRouteHeader;
    }

    @Override
    public List<ServiceVisit> getVisits() {
        // Pruning runs on every call against the full ordered list.
        return ResourceUtil.pruneDeleted(ordered);
    }

    @Override
    public String getRouteId() {
        return dayRouteHeader.getRouteId();
    }

    @Override
    public LocalDate getDate() {
        return dayRouteHeader.getDate();
    }

}
