/*
 * Shades the parts of the day panel outside the route's working intervals with half-transparent
 * black, leaving the worked intervals clear; the caller's composite is restored afterwards.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayPanel;
import dk.jalrolix.dispatch.time.When;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.List;

public class RouteTimePainter {
    private final DayPanel dayPanel;

    public RouteTimePainter(DayPanel dayPanel){
        this.dayPanel = dayPanel;
    }
    /**
     * Use transparence to highlight time intervals not worked
     *
     * @param g2
     */
    public void paintWorkingHours(Graphics2D g2) {
        if (dayPanel.getDayRouteHeader() == null) {
            return;
        }
        
        List<When> worktime = DayRouteUtil.getRouteWhen(dayPanel.getDayRouteHeader());

        Dimension d = dayPanel.getSize();
        Composite c = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        int y1;
        int y2 = 0;

        g2.setColor(Color.BLACK);

        // Each pass fills the gap from the previous interval's end, or the panel top, down to this
        // interval's start, so intervals are expected in time order; a gap with negative height
        // draws nothing.
        for (When when : worktime) {
            // paint top section
            y1 = y2;
            y2 = dayPanel.getYfromTime(when.getFrom());
            g2.fillRect(0, y1, d.width, y2-y1);
            
            y2 = dayPanel.getYfromTime(when.getTo());
        }
        // Shades from the last interval's end to the panel bottom; with no intervals y2 is still 0
        // and the whole panel is shaded.
        g2.fillRect(0, y2, d.width, d.height - y2);

        g2.setColor(Color.BLACK);
        g2.setComposite(c);
    }
}
