/*
 * Marks stash routes with a fixed, semi-transparent icon and explains them in a tooltip.
 * Visibility is the reverse of RouteSketchPainter's stash check, so a stash route shows this icon
 * and not the sketch.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.image.ImageUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public class StashModePainter extends AbstractIconPainter<DayRouteHeader> {
	/**
	 * Loaded once for all instances; when loading gives null, nothing is drawn but the icon's area
	 * is still returned.
	 */
	private static Image icon = ImageUtil.readImage("stash.png");
	
    public StashModePainter(ServiceManager serviceManager) {
        super(serviceManager, ResourceTooltip.Type.StashMode);
    }

    @Override
    public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
        Route route = serviceManager.getRouteService().getResource(dayRouteHeader.getRouteId());
        return RouteUtil.isStash(route);
    }

    @Override
    protected Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader r, Rectangle size, int iconOffset) {
        Composite old = g2.getComposite();
        Rectangle rectangle = paintStashMode(g2, r, size, iconOffset);
        g2.setComposite(old);
        return rectangle;
    }

	private Rectangle paintStashMode(Graphics2D g2, DayRouteHeader dayRouteHeader, Rectangle rectangle, int iconOffset) {
		int size=24;
		float alpha=0.9f;

 
		// A 24-pixel square whose bottom lines up with the row's bottom, shifted right by
		// iconOffset.
		Rectangle r = new Rectangle(iconOffset + (int) rectangle.getX(), (int) rectangle.getMaxY() - size, size,	size);

		if (icon != null) {
			paintStashIcon(g2, icon, r, alpha);
		}
		return r;
	}

	private void paintStashIcon(Graphics2D g2, Image transportImage, Rectangle r, float alpha) {
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		// The image is inset 2 pixels on each side, so it is drawn at 20x20 inside the 24-pixel
		// area, at 0.9 opacity.
		g2.drawImage(transportImage, (int) r.getX()+2, (int) r.getY()+2, (int) r.getWidth()-4, (int) r.getHeight()-4, null);
	}

    @Override
    public String getTooltipText(DayRouteHeader dayRouteHeader) {
        return "<html>Den automatiske planlægning lægger besøg her,<br/>hvis den ellers ikke kan finde et lovligt forslag.<br/>";
    }
}
