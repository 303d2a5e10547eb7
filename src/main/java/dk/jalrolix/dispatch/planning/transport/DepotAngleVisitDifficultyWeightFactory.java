/*
 * Builds the comparator Timefold uses to rank visit difficulty: the geolocated depots are averaged
 * into one centre point, and each visit is compared by whether it lacks a position, by its angle
 * around that centre, by its distance from it and finally by id, which makes the order total.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.domain.common.ComparatorFactory;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.track.position.WGS84Position;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Orders visits for their first placement by their angle around the centre of the depots, then by
 * their distance from it, so visits in the same direction from the depots are placed together.
 * Visits without a geolocation come last.
 */
public class DepotAngleVisitDifficultyWeightFactory implements ComparatorFactory<TransportSolution, TransportVisit> {

    @Override
    public Comparator<TransportVisit> createComparator(TransportSolution solution) {
        // Depots without a location, not geolocated or without a position are left out of the
        // centre.
        List<WGS84Position> depots = solution.getDepotList().stream().map(Depot::getLocation)
                .filter(gl -> gl != null && gl.isGeoLocated()).map(GeoLocation::getPosition)
                .filter(Objects::nonNull).toList();
        // With no usable depot the averages are empty and orElse puts the centre at 0, 0.
        double latitude = depots.stream().mapToDouble(WGS84Position::getLatitude).average().orElse(0);
        double longitude = depots.stream().mapToDouble(WGS84Position::getLongitude).average().orElse(0);
        // false sorts before true, so visits without a position come after all positioned ones.
        // atan2 of the latitude and longitude offsets gives the angle counterclockwise from east
        // in -π..π: a visit due north scores π/2, one due south -π/2. The distance is in raw
        // degrees and only breaks ties between equal angles.
        return Comparator
                .comparing((TransportVisit v) -> position(v) == null)
                .thenComparingDouble(v -> position(v) == null ? 0
                        : Math.atan2(position(v).getLatitude() - latitude, position(v).getLongitude() - longitude))
                .thenComparingDouble(v -> position(v) == null ? 0
                        : Math.hypot(position(v).getLatitude() - latitude, position(v).getLongitude() - longitude))
                .thenComparing(TransportVisit::getId);
    }

    private static WGS84Position position(TransportVisit visit) {
        GeoLocation location = visit.getLocation();
        return location != null && location.isGeoLocated() ? location.getPosition() : null;
    }
}
