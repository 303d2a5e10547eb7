/*
 * Turns mouse presses on a day-route panel into actions: a header popup or click, marking a visit
 * and preparing a drag, or showing a visit's context menu. mousePressed tries headerPressed, then
 * visitPressed, then routePressed, and stops at the first one that reports the press as handled.
 * The protected fields hold drag state that movedTo reads later. markedPoint must come from a
 * plain left press on a regular visit, because movedTo dereferences it. The marked visit itself
 * lives on the shared DisplayedVisitPanelPainter.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AlternativeRouteType;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.gui.dayroute.painters.ClipboardTool;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitPopup;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class VisitPanelMouseAdapter extends MouseAdapter {
    /**
     * Set to true once a press has opened a visit popup, and reset to false by every press that
     * lands on a visit.
     */
    protected boolean shownPopup = false;
    protected boolean markedMoved = false;
    /**
     * Displayed bounds of the visit pressed with the left button, in panel coordinates, used as
     * the starting rectangle of a drag.
     */
    protected Rectangle markedVisitRect;
    /**
     * Panel point of that press; set to null when the press hit an alternative-route visit.
     */
    protected Point markedPoint;
    private DisplayedVisitPanelPainter<?> routePanel;
    private ServiceManager serviceManager;


    public VisitPanelMouseAdapter(DisplayedVisitPanelPainter<?> routePanel, ServiceManager serviceManager) {
        this.routePanel = routePanel;
        this.serviceManager = serviceManager;
    }

    /**
     * Moves the panel-relative rectangle by the pointer's distance from markedPoint and converts
     * it to screen coordinates. Example: where at (10,20), panel on screen at (100,200), press at
     * (15,25), pointer now at (45,30) gives dx 30 and dy 5, so the result is at (140,225) with the
     * same size.
     */
    protected Rectangle movedTo(Rectangle where, MouseEvent e) {
        var dx = e.getX() - markedPoint.x;
        var dy = e.getY() - markedPoint.y;
        var b = routePanel.getLocationOnScreen();
        var movedTo = new Rectangle(where.x + b.x + dx, where.y + b.y + dy, where.width, where.height);
        return movedTo;
    }


    /**
     * Treats the right button, or the left button with Control held, as a popup request.
     */
    public static boolean popupButtons(MouseEvent e) {
        return e.getButton() == MouseEvent.BUTTON3
        || e.isControlDown() && e.getButton() == MouseEvent.BUTTON1;
    }

    protected boolean headerPressed(MouseEvent e) {
        DayRouteHeader drh = routePanel.getDayRouteHeader();
        // Needs a header; the press then counts as a header press when no visit lies under the
        // pointer or the panel's timespan starts at 25 or later.
        if (drh != null && (routePanel.getVisit(e) == null || routePanel.timespan.getFrom() >= 25)) {
            ClipboardTool.writeToClipboard(e, routePanel.getDayRouteHeader());
            boolean selected;
            if (popupButtons(e) && routePanel.headerRectangle.contains(e.getPoint())) {
                var tooltip = routePanel.getDayRouteToolTip(e);
                // orElse evaluates getPopupOnHeader eagerly, so it is called even when the tooltip
                // supplies its own popup; a tooltip whose popup is null also falls back to it.
                var popup = tooltip
                        .map(ResourceTooltip::getPopup)
                        .filter(Objects::nonNull)
                        .orElse(routePanel.getPopupOnHeader());
                popup.show(routePanel, e.getX(), e.getY());
                selected = true;
            } else {
                var tooltip = routePanel.getDayRouteToolTip(e);
                // Other presses go to the tooltip's clicked supplier. A missing tooltip or a
                // missing supplier counts as not handled, and a handled press is consumed.
                selected = tooltip.map(ResourceTooltip::clicked)
                    .filter(Objects::nonNull)
                    .map(b -> b.get())
                    .orElse(false);
                if (selected) {
                    e.consume();
                }
            }
            return selected;
        }
        return false;
    }

    protected boolean visitPressed(MouseEvent e) {
        // A regular visit under the pointer wins; an alternative-route visit is tried only when
        // there is none.
        ServiceVisit v = routePanel.getVisit(e);
        boolean alternativeRoute = false;
        if (v == null) {
            var mv = routePanel.getAlternativeVisit(e);
            if (mv != null) {
                alternativeRoute = true;
                v = mv.getVisit();
            }
        }
        if (v != null) {
            routePanel.setMarkedVisit(v);
            shownPopup = false;
            ClipboardTool.writeToClipboard(e, v);
            // Drag preparation covers every press that is not a popup request, plus popup requests
            // on alternative visits whenever the alternative route type is not Rota.
            if ((alternativeRoute && routePanel.getAlternativeRouteType() != AlternativeRouteType.Rota)
                    || !popupButtons(e))
                    {
                if (e.getButton() == MouseEvent.BUTTON1) { // prepare moving visit
                    markedMoved = false;
                    markedVisitRect = routePanel.getDisplayedRectangle(v.getId(), alternativeRoute);
                    // Alternative visits are marked but get no drag start point.
                    markedPoint = alternativeRoute ? null : e.getPoint();
                    routePanel.repaint();
                }
            } else { // on button 3 or with control pressed on left button, show popup
                var tooltip = routePanel.getServiceVisitTooltip(e);
                if (tooltip.isPresent()) {
                    // A placeholder menu is passed to WebClient.requestSwingAsync together with
                    // the loader. When the loader runs off the event thread, the real popup is
                    // shown later on the event thread only if the placeholder is still visible,
                    // and the placeholder is then hidden.
                    var pending = new JPopupMenu();
                    JMenu menu = new JMenu("henter...");
                    pending.add(menu);
                    var popup = WebClient.requestSwingAsync(() -> {
                        JPopupMenu p = tooltip.get().getPopup();
                        if (!SwingUtilities.isEventDispatchThread()) {
                            SwingUtilities.invokeLater(() -> {
                                if (p != null && pending.isVisible()) {
                                    p.show(routePanel, e.getX(), e.getY());
                                }
                                pending.setVisible(false);
                            });
                        }
                        return p;
                    }, pending);
                    if (popup != null) {
                        popup.show(routePanel, e.getX(), e.getY());
                    }
                } else {
                    JPopupMenu popup = VisitPopup.showPopupOnVisit(routePanel, v, serviceManager);
                    popup.show(routePanel, e.getX(), e.getY());
                }
                // A press that opens a popup leaves no marked visit behind, unlike a drag press.
                routePanel.setMarkedVisit(null);
                shownPopup = true;
            }
        } else {
            routePanel.setMarkedVisit(null);
        }
        return v != null;
    }

    protected void routePressed(MouseEvent e) {
        // Every press that reaches this point first clears the listener's selection.
        routePanel.listener.visitDeselected(null);
        var mv = routePanel.getAlternativeVisit(e);
        if (mv != null && popupButtons(e)) {
            var v = mv.getVisit();
            ClipboardTool.writeToClipboard(e, v);
                JPopupMenu popup = VisitPopup.showPopupOnVisit(routePanel, mv.getVisit(), serviceManager);
                popup.show(routePanel, e.getX(), e.getY());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Header handling comes first, so a press that qualifies for both the header and a visit
        // is decided by headerPressed's conditions.
        if (headerPressed(e)) return;
        if (visitPressed(e)) return;
        routePressed(e);
    }

}
