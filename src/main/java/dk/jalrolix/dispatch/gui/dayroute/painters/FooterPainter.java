/*
 * Fills a fixed-height strip along the bottom of a route's area with the route color, outlines it
 * in black, then draws four planning icons onto it. Each painter's paintIcon returns an offset
 * that is passed to the next one, so the call order in paint sets where each icon lands. The same
 * four painters are also held in a PainterGroup, which answers tooltip lookups and clearing.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.dayroute.icons.PlanningApplyPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.PlanningCompactPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.PlanningReplanPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.gui.dayroute.icons.SelectedPainter;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.logging.Logger;

/**
 * FooterPainter is responsible for drawing the planning buttons for a single day route.
 */
public class FooterPainter {
    
    protected final Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * Strip height in pixels; the strip is anchored to the bottom of the given dimension.
     */
    private static final int HEIGHT = 21;

    private PlanningReplanPainter replanPainter;
    private PlanningCompactPainter compactPainter;
    private PlanningApplyPainter applyPainter;
    private SelectedPainter selectionPainter;
    /**
     * Holds the same painter instances as the fields, so tooltips come from the objects that were
     * painted; the order they are added differs from the paint order.
     */
    private final PainterGroup<DayRouteHeader> painters = new PainterGroup<>();

    private ServiceManager serviceManager;

    public FooterPainter(
            ServiceManager serviceManager,
            ServiceVisitFamilyUtil serviceVisitFamilyUtil,
            DisplayedVisitDayController<?, DisplayedVisit> visitController) {

        this.serviceManager = serviceManager;
        this.compactPainter = new PlanningCompactPainter(serviceManager);
        this.replanPainter = new PlanningReplanPainter(serviceManager);
        this.applyPainter = new PlanningApplyPainter(serviceManager);
        this.selectionPainter = new SelectedPainter(serviceManager);

        painters.addPainter(this.compactPainter);
        painters.addPainter(this.replanPainter);
        painters.addPainter(this.applyPainter);
        painters.addPainter(this.selectionPainter);
    }

    /**
     * The result depends only on the showAssistent filter; the header argument is not consulted.
     */
    public boolean isVisible(DayRouteHeader dayRouteHeader) {
        return serviceManager.isFilterEnabled("showAssistent");
    }

    public Rectangle paint(Graphics2D g2, DayRouteHeader dayRouteHeader, Color routeColor, 
            Dimension dimension, boolean showInfo, LocalDate currentDay, ControlPanel.ControlPanelMode mode) {

        g2.setColor(routeColor);
        int width = (int) dimension.getWidth();

        // For example, a dimension of height 500 gives a strip covering y = 479 to 500 across the
        // full width.
        Rectangle rectangle = new Rectangle(0, (int) dimension.getHeight() - HEIGHT, width, HEIGHT);

        g2.setColor(routeColor);
        g2.fill(rectangle);
        g2.setColor(Color.BLACK);
        g2.draw(rectangle);

        // With no header, only the empty colored strip is drawn.
        if (dayRouteHeader != null) {
            int iconOffset = 0;

            iconOffset = 0;

            // The order selection, compact, replan, apply sets where each icon lands, since each
            // painter starts at the offset the previous one returned.
            iconOffset = this.selectionPainter.paintIcon(g2, dayRouteHeader, rectangle, iconOffset, showInfo);
            iconOffset = this.compactPainter.paintIcon(g2, dayRouteHeader, rectangle, iconOffset, showInfo);

            iconOffset = this.replanPainter.paintIcon(g2, dayRouteHeader, rectangle, iconOffset, showInfo);
            iconOffset = this.applyPainter.paintIcon(g2, dayRouteHeader, rectangle, iconOffset, showInfo);
        }

        // The whole strip rectangle is returned, however many icons were drawn.
        return rectangle;
    }

    public ResourceTooltip<DayRouteHeader> getTooltip(MouseEvent event) {
        return painters.getTooltip(event);
    }

    public ResourceTooltip<DayRouteHeader> getTooltip(MouseEvent event, ResourceTooltip.Type type) {
        return this.painters.getTooltip(event, type);
    }

    public void clear() {
        this.painters.clear();
    }

}
