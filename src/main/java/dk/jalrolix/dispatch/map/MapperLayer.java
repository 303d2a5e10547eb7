/*
 * An overlay drawn onto a map with the map's graphics context.
 */
package dk.jalrolix.dispatch.map;

import java.awt.Graphics;

public interface MapperLayer {
    public void paintComponent(Graphics graphics);
}
