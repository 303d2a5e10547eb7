/*
 * Map view contract: converts latitude, longitude and meters to screen pixels, changes zoom and
 * the visible area, and exposes mouse listeners and repaint so layers can work with the view.
 */
package dk.jalrolix.dispatch.map;

import java.awt.event.MouseListener;

public interface Mapper {
    public int lonToDisplayX(double lon);
    public int latToDisplayY(double lat);
    public double metersToDisplay(double meters);

    public void zoomOut();
    public void zoomIn();
    public int getCurrentZoomLevel();

    public void scroll(int dx, int k);
    public void show(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude);

    public void update(double latitude, double longitude, double width, double height);

    public void addMouseListener(MouseListener mouseListener);
    public void repaint();
}
