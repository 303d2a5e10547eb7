/*
 * Ranks distance quality from Unknown (0) to RoadMap (3); lessAccurateThan compares ranks, so
 * BeeLine is less accurate than RoadMap.
 */
package dk.jalrolix.dispatch.location;

public enum GeoDistanceQuality {
    Unknown(0), BeeLine(1), Approximated(2), RoadMap(3);

    private int order;

    private GeoDistanceQuality(int order) {
        this.order = order;
    }

    public boolean lessAccurateThan(GeoDistanceQuality other) {
        return order < other.order;
    }
}
