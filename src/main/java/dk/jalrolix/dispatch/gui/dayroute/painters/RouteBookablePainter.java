/*
 * Paints a 20-pixel, half-transparent green strip at the left edge of the day panel for each
 * bookable interval of the route. Where an interval step is known, darker tick marks are added
 * along each strip. Nothing is drawn without a day route header, and the caller's composite is
 * restored afterwards.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayPanel;
import dk.jalrolix.dispatch.route.BookableRouteUtil;
import dk.jalrolix.dispatch.time.When;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.List;

public class RouteBookablePainter {

    private final DayPanel dayPanel;
    private final DayRouteService dayRouteService;

    public RouteBookablePainter(DayPanel dayPanel, DayRouteService dayRouteService){
        this.dayPanel = dayPanel;
        this.dayRouteService = dayRouteService;
    }

    public void paintWorkingHours(Graphics2D g2) {

        DayRouteHeader drh = dayPanel.getDayRouteHeader();
        if (drh == null) {
            return;
        }

        List<When> worktime = DayRouteUtil.getRouteBookableFinal(drh, dayRouteService);
        // When null, only the strips are drawn, without ticks.
        Integer bookableIntervals = BookableRouteUtil.getBookableIntervals(drh);

        Composite c = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        int y1;
        int y2;

        int width = 20;

        for (When when : worktime) {
            g2.setColor(Color.GREEN);
            int t = when.getFrom();
            y1 = dayPanel.getYfromTime(t);
            y2 = dayPanel.getYfromTime(when.getTo());
            g2.fillRect(0, y1, width, y2-y1);
            if(bookableIntervals != null) {
                g2.setColor(Color.GREEN.darker());
                // Ticks start at the interval's start and step by bookableIntervals while below
                // its end; e.g. from 480 to 600 with a step of 30 gives ticks at 480, 510, 540 and
                // 570, none at 600.
                for(; t < when.getTo(); t += bookableIntervals) {
                    g2.fillRect(0, dayPanel.getYfromTime(t), 10, 3);
                }
            }
        }
        g2.setColor(Color.BLACK);
        // Restored so later painting on the same Graphics2D is not half transparent.
        g2.setComposite(c);
    }
}
