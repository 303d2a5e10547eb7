/*
 * Describes a small box drawn under the mouse while a visit is dragged. create turns the event's
 * screen position into panel coordinates, centres a 24 by 16 box on it clamped inside the panel,
 * colours it by the visit's route and borders it unless the visit is owned by the rota.
 * paintDragGhost then draws that box and restores the graphics colour.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

public record DragGhost(Point dragGhostPoint, Color dragGhostColor, boolean dragGhostBordered) {
    private static final int DRAG_GHOST_WIDTH = 24;
    private static final int DRAG_GHOST_HEIGHT = 16;

    public static DragGhost create(MouseEvent e, Component c, ServiceVisit dragged, ServiceManager serviceManager) {
        // Both points are screen coordinates, so their difference gives panel coordinates; for
        // example, a mouse at (500,300) over a panel at (450,250) gives (50,50).
        Point onScreen = e.getLocationOnScreen();
        Point panelOrigin = c.getLocationOnScreen();
        Point localPoint = new Point(onScreen.x - panelOrigin.x, onScreen.y - panelOrigin.y);

        return new DragGhost(
                resolveDragGhostPosition(localPoint, c.getWidth(), c.getHeight()),
                resolveDragGhostColor(dragged, serviceManager),
                dragged.getCurrentOwner() != ServiceVisit.Origin.Rota);
    }

    private static Color resolveDragGhostColor(ServiceVisit visit, ServiceManager serviceManager) {
        // The origin route, when found, takes precedence over the visit's own route; a missing
        // route id, route or route colour falls back to white.
        String originRouteId = new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar()).getOriginRoute(visit);
        String routeId = originRouteId != null ? originRouteId : visit.getRouteId();
        if (routeId == null) {
            return Color.WHITE;
        }

        Route route = serviceManager.getRouteService().getResource(routeId);
        if (route == null) {
            return Color.WHITE;
        }

        Color routeColor = RouteUtil.getRouteColor(route);
        return routeColor != null ? routeColor : Color.WHITE;
    }

    private static Point resolveDragGhostPosition(Point localPoint, int width, int height) {
        // Example in a 200-wide panel: local x 5 gives 5 - 12 = -7, clamped to 0; local x 198
        // gives 186, clamped to 176.
        int x = clampGhostCoordinate(localPoint.x - (DRAG_GHOST_WIDTH / 2), DRAG_GHOST_WIDTH, width);
        int y = clampGhostCoordinate(localPoint.y - (DRAG_GHOST_HEIGHT / 2), DRAG_GHOST_HEIGHT, height);
        return new Point(x, y);
    }

    private static int clampGhostCoordinate(int coordinate, int ghostSize, int panelSize) {
        // A panel smaller than the ghost leaves the coordinate unclamped, since no position would
        // fit.
        if (panelSize < ghostSize) {
            return coordinate;
        }

        return Math.max(0, Math.min(coordinate, panelSize - ghostSize));
    }

    public void paintDragGhost(Graphics2D g2) {
        Color old = g2.getColor();
        g2.setColor(dragGhostColor);
        g2.fillRect(dragGhostPoint.x, dragGhostPoint.y, DRAG_GHOST_WIDTH, DRAG_GHOST_HEIGHT);
        if (dragGhostBordered) {
            g2.setColor(Color.BLACK);
            // drawRect covers one pixel more than fillRect in each direction, so the border
            // extends one pixel past the fill at the right and bottom.
            g2.drawRect(dragGhostPoint.x, dragGhostPoint.y, DRAG_GHOST_WIDTH, DRAG_GHOST_HEIGHT);
        }
        g2.setColor(old);
    }
}
