/*
 * Extends the base map component with a stack of overlay layers and a column of on-map buttons for
 * settings, re-centering and zoom. paintComponent draws the map, then each layer in the order
 * added, then the buttons, and records each button's bounds in a rectangle field. The mouse
 * listener tests clicks against those rectangles, so hit areas match the last painted layout.
 * Before the first paint they are empty and match no click.
 */
package dk.jalrolix.dispatch.map;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JPopupMenu;

public class LayeredMapper extends JMapper {
    private List<MapperLayer> layers = new LinkedList<MapperLayer>();
    private Rectangle configActionRec = new Rectangle(0, 0, 0, 0);
    private Rectangle centerActionRec = new Rectangle(0, 0, 0, 0);
    private Rectangle zoomInActionRec = new Rectangle(0, 0, 0, 0);
    private Rectangle zoomOutActionRec = new Rectangle(0, 0, 0, 0);
    private Runnable centerAction;
    /**
     * Builds the popup menu each time the settings button is clicked; while null, the button is
     * neither drawn nor clickable.
     */
    private Supplier<JPopupMenu> configAction;

    public LayeredMapper(Settings settings){
        super(settings);

        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Negative rotation zooms out, but only while the zoom level is above 7. Positive
                // or zero rotation zooms in with no bound here.
                int clicks = e.getWheelRotation();
                if (clicks < 0) {
                    if (getCurrentZoomLevel() > 7){
                        zoomOut();
                    }
                }else{
                    zoomIn();
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The checks run in this order and only the first matching button acts; center and
                // settings do nothing while their action is unset.
                if (zoomInActionRec.contains(e.getPoint())) {
                    zoomIn();
                }
                else if (zoomOutActionRec.contains(e.getPoint())) {
                    zoomOut();
                }
                else if (centerActionRec.contains(e.getPoint()) && centerAction != null) {
                    centerAction.run();
                }
                else if (configActionRec.contains(e.getPoint()) && configAction != null) {
                    JPopupMenu popMenu = configAction.get();
                    // The menu opens at the click point, shifted 10 pixels up.
                    popMenu.show(e.getComponent(), e.getX(), e.getY() - 10);
                }
            }
        });
    }

    public void setCenterAction(Runnable centerAction) {
        this.centerAction = centerAction;
    }

    public void setConfigAction(Supplier<JPopupMenu> configAction) {
        this.configAction = configAction;
    }

    public void addLayer(MapperLayer layer) {
        layers.add(layer);
    }

    public List<MapperLayer> getLayers() {
        return layers;
    }

    @Override
    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g2 = (Graphics2D) graphics;

        g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        // Layers draw over the base map, and each later layer draws over the earlier ones.
        for (MapperLayer layer : layers) {
            layer.paintComponent(graphics);
        }

        Font f = g2.getFont();
        g2.setFont(f.deriveFont(Font.BOLD, (int) (f.getSize() * 2.0)));

        // Buttons are 23-pixel squares in a column 46 pixels from the right edge. In a
        // 600-pixel-high view the settings button starts at y 480, the center button at 508 and
        // the zoom pair at 536.
        int size = 23;
        int x = (int) (getSize().getWidth() - size * 2);
        int y = (int) (getSize().getHeight() - size * 5 - 5.0);
        if (configAction != null) {
            g2.setColor(Color.white);
            g2.fillRoundRect(x, y, size, size, 15, 15);
            g2.setColor(Color.black);
            g2.drawRoundRect(x, y, size, size, 15, 15);
            g2.drawString("\u2699", x + 1, y + size - 3);
            // Updated only when drawn, so it keeps its last bounds if configAction is later
            // cleared; clicks there still need configAction to be non-null.
            configActionRec = new Rectangle(x, y, size, size);
        }


        g2.setFont(f.deriveFont(Font.BOLD, (int) (f.getSize() * 1.9)));
        x = (int) (getSize().getWidth() - size * 2);
        y = (int) (getSize().getHeight() - size * 4);
        g2.setColor(Color.white);
        g2.fillRoundRect(x, y, size, size, 15, 15);
        g2.setColor(Color.black);
        g2.drawRoundRect(x, y, size, size, 15, 15);
        g2.drawString("\u25ce", x + 1, y + size - 3);
        centerActionRec = new Rectangle(x, y, size, size);


        y += size + 5;
        g2.setColor(Color.white);
        // One rounded box of double height holds both zoom glyphs; its upper half zooms in and its
        // lower half zooms out.
        g2.fillRoundRect(x, y, size, 2 * size, 15, 15);
        g2.setColor(Color.black);
        g2.drawRoundRect(x, y, size, 2 * size, 15, 15);
        g2.drawString("+", x + 4, y + size - 3);
        g2.drawString("-", x + 6, y + 2 * size - 5);
        zoomInActionRec = new Rectangle(x, y, size, size);
        zoomOutActionRec = new Rectangle(x, y + size, size, size);
    }
}
