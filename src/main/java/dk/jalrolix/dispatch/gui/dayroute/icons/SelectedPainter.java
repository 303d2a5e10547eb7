/*
 * Draws a checkbox-like selection box for a day route and changes the route's selection mode when
 * it is clicked. The current mode comes from the visit controller that ServiceManager holds for
 * the route and date, and it picks the character drawn inside the box. A click works out the next
 * mode from the button, the 'a' key and the current mode, then sets it on that controller or on
 * every controller. While the planning filter is on, the box is drawn grey and clicks are ignored.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.panel.VisitPanelMouseAdapter;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Map;

public class SelectedPainter extends AbstractIconPainter<DayRouteHeader> {

    /**
     * Maps each selection mode to the single character drawn inside the box: "x", a blank or "-".
     */
    private static Map<DisplayedVisitDayController.SelectionMode,String> options = Map.of(DisplayedVisitDayController.SelectionMode.Selected, "x", DisplayedVisitDayController.SelectionMode.UnSelected, " ", DisplayedVisitDayController.SelectionMode.PartlySelected, "-");


    public SelectedPainter(ServiceManager serviceManager) {
        super(serviceManager, ResourceTooltip.Type.Selection);
    }

    @Override
    public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
        // The box is shown whenever the map is visible or the assistant filter is on, whatever the
        // route.
        return serviceManager.getViewConfiguration().isMapVisible() || serviceManager.isFilterEnabled("showAssistent");
    }

    @Override
    public String getTooltipText(DayRouteHeader r) {
        // With help off, null is returned rather than an empty string.
        if (serviceManager.isFilterEnabled("showHelp")) return "<html><p> 'x' ("+GuiConstants.leftClick()+"): "+HelpConstants.getHelpText("ASSISTANT","ROUTEINCLUDED")+" ("+GuiConstants.leftClick()+")<p> '-' ("+GuiConstants.rightClick()+"): "+HelpConstants.getHelpText("ASSISTANT","ROUTEPARTLY")+" ("+GuiConstants.rightClick()+")<p> ' ': "+
          HelpConstants.getHelpText("ASSISTANT","ROUTEEXCLUDED")+"</html>";
        return null;
    }
    @Override
    protected Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader r, Rectangle size, int iconOffset) {
        Composite old = g2.getComposite();
        // Asks ServiceManager for this route and date's controller on every paint, so the box
        // always reflects its current mode.
        DisplayedVisitDayController<?,?> controller = serviceManager.getVisitController(r.getRouteId(), r.getDate());
        Rectangle rectangle = paintSymbol(g2, size, iconOffset, controller.getSelectionMode());
        g2.setComposite(old);
        return rectangle;
    }

    private boolean isEnabled() {
        // Disable (grey out) assistant pane if planning is running
        return !serviceManager.isFilterEnabled("planningRunning");
    }
    /**
     * Draws a 20-pixel box at iconOffset to the right of size.x and returns its 20x20 bounds for
     * hit testing.
     */
    protected Rectangle paintSymbol(Graphics2D g2, Rectangle size, int iconOffset, DisplayedVisitDayController.SelectionMode mode) {
        int dim=20;
        int x = iconOffset + size.x + 1;
        // Aligns the box's bottom with the row's bottom when the row is at least 20 high; for a
        // 16-high row dh is -4, so the box starts 4 pixels above size.y. The floor of -17 keeps
        // the box at most 17 pixels above the row.
        int dh= Math.max(size.height-dim,-dim+3); // match text height if possible
        int y = size.y+dh;

        g2.setColor(Color.white);
        // The fill and border are inset 2 pixels on each side, leaving a 16-pixel square inside
        // the 20-pixel area.
        g2.fillRect(x + 2, y + 2, dim -4, dim -4);
        g2.setColor(isEnabled() ? Color.black : Color.gray);
        g2.drawRect(x + 2, y + 2, dim -4, dim -4);

        Font f = g2.getFont();
        g2.setFont(f.deriveFont(Font.PLAIN, 18));
        // Draws the mode's character in an 18-point plain font with its baseline 4 pixels above
        // the area's bottom, then restores the caller's font.
        g2.drawString(options.get(mode),x + 5,y+dim-4);
        g2.setFont(f);

        return new Rectangle(x,y, dim, dim);
    }

    @Override
    public boolean isClicked(MouseEvent event, DayRouteHeader drh) {
        if (!isEnabled()) {
            // Returning true even while disabled keeps the click from being handled elsewhere, as
            // every path here does.
            return true; // Do nothing
        }

        DisplayedVisitDayController<?,?> controller = serviceManager.getVisitController(drh.getRouteId(), drh.getDate());
        DisplayedVisitDayController.SelectionMode currentMode = controller.getSelectionMode();
        DisplayedVisitDayController.SelectionMode newMode;

        // The popup button toggles between PartlySelected and UnSelected; from Selected it goes to
        // PartlySelected.
        if (VisitPanelMouseAdapter.popupButtons(event)) {
            newMode = (currentMode != DisplayedVisitDayController.SelectionMode.PartlySelected) ?
                    DisplayedVisitDayController.SelectionMode.PartlySelected : DisplayedVisitDayController.SelectionMode.UnSelected;
        }
        else if (KeyboardUtil.isCharPressed('a')) {
            // force select instead of toggling
            newMode = DisplayedVisitDayController.SelectionMode.Selected;
        }
        else if (currentMode != DisplayedVisitDayController.SelectionMode.Selected) {
            // UnSelected and PartlySelected both go to Selected on a plain click.
            newMode = DisplayedVisitDayController.SelectionMode.Selected;
        }
        else {
            newMode = DisplayedVisitDayController.SelectionMode.UnSelected;
        }

        // Holding 'a' or Alt applies the mode to every controller, but the mode was still worked
        // out from this route's current mode; with Alt alone, clicking a Selected route unselects
        // all routes.
        boolean all = KeyboardUtil.isCharPressed('a') || KeyboardUtil.isAltPressed();
        if (all) {
            serviceManager.getVisitControllers().stream().forEach(c -> c.setSelectionMode(newMode));
        }
        else {
            controller.setSelectionMode(newMode);
        }
        return true;
    }

}
