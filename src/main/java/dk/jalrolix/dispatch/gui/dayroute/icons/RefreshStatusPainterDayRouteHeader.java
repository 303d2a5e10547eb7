/*
 * Shows a red X in a white circle on a day-route header whenever its visit controller holds an
 * error message. That message is used as the tooltip, and the popup offers a retry item that asks
 * the controller to refresh the day route. The painter is tied to the single controller given at
 * construction, not to the header it is asked about, so every check and action goes through that
 * controller.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class RefreshStatusPainterDayRouteHeader extends AbstractIconPainter<DayRouteHeader> {
	private DisplayedVisitDayController<?, DisplayedVisit> visitController;

	public RefreshStatusPainterDayRouteHeader(ServiceManager serviceManager, DisplayedVisitDayController<?, DisplayedVisit> visitController) {
		super(serviceManager, ResourceTooltip.Type.RefreshStatus);
		this.visitController = visitController;
	}
	
	@Override
	public boolean isVisible(DayRouteHeader r, boolean selected) {
		// The header argument is ignored; visibility follows only the controller's error state.
		return visitController.getErrorMessage() != null;
	}

	@Override
	public Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader r, Rectangle size, int iconOffset) {
		int dim = 15;
		// The 15-pixel circle sits 2 pixels in from the right edge after skipping iconOffset
		// pixels, and 2 pixels above the bottom.
		int mailx = size.x + size.width - iconOffset - dim - 2;
		int maily = size.y + size.height - (dim + 2);
		Color oldc = g2.getColor();
		int type = AlphaComposite.SRC_OVER;
		AlphaComposite composite = AlphaComposite.getInstance(type,0.8f);
		Composite old = g2.getComposite();
		// Only the white fill is translucent, at 80 percent opacity; the X and the outline are
		// drawn opaque.
		g2.setComposite(composite);
		g2.setColor(Color.white);
		g2.fillArc(mailx, maily, dim, dim, 0, 360);
		g2.setComposite(old);
		g2.setColor(Color.red);
		g2.drawString("X", mailx+4, maily+dim-3);
		Stroke s = g2.getStroke();
		g2.setStroke(new BasicStroke(1));
		g2.drawArc(mailx, maily, dim, dim, 0, 360);
		g2.setStroke(s);
		// The caller's colour is restored only after the outline is drawn, so the outline comes
		// out red like the X.
		g2.setColor(oldc);
		return new Rectangle(mailx-2, maily, dim+4, dim);
	}

	@Override
    public String getTooltipText(DayRouteHeader r) {
        return visitController.getErrorMessage();
    }
	
	@Override
    public JPopupMenu getPopup(DayRouteHeader r) {
        // The JMenu only serves as a holder; the popup menu carrying the retry item is what gets
        // returned.
        JMenu popup = new JMenu();
        JMenuItem item = new JMenuItem(GuiConstants.tryAgain());
        item.addActionListener(e -> {
            visitController.refreshDayRoute();
        });
        popup.add(item);
        return popup.getPopupMenu();
    }
}
