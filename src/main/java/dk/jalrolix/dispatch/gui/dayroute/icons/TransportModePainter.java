/*
 * Shows an icon for the transport mode a day route uses. The mode comes from DayRouteUtil, given
 * the day route header and the route's own mode, and is worked out the same way in isVisible and
 * when painting. The mode picks an image, a size and an opacity; car and bike icons are larger and
 * more opaque than walking and stationary ones. The caller's composite is restored after the icon
 * is drawn.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.gui.image.ImageUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public class TransportModePainter extends AbstractIconPainter<DayRouteHeader> {

	/**
	 * Loaded once for all instances; a null image leaves the area for its mode blank.
	 */
	private static Image bicycle= ImageUtil.readImage("bicycle.png");
    private static Image walking= ImageUtil.readImage("walking.png");
    private static Image car= ImageUtil.readImage("car.png");
    private static Image stationary= ImageUtil.readImage("stationary.png");

    
    public TransportModePainter(ServiceManager serviceManager) {
        super(serviceManager, ResourceTooltip.Type.TransportMode);
    }

    @Override
    public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
        Route route = serviceManager.getRouteService().getResource(dayRouteHeader.getRouteId());
        TransportMode transportMode=DayRouteUtil.getTransportMode(dayRouteHeader, RouteUtil.getTransportMode(route));
        // Routes whose day-level mode resolves to None get no icon and no space.
        return (transportMode!=TransportMode.None);
    }

    @Override
    protected Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader r, Rectangle size, int iconOffset) {
        Composite old = g2.getComposite();
        Rectangle rectangle = paintTransportMode(g2, r, size, iconOffset);
        g2.setComposite(old);
        return rectangle;
    }

	private Rectangle paintTransportMode(Graphics2D g2, DayRouteHeader dayRouteHeader, Rectangle rectangle, int iconOffset) {
		Route route = serviceManager.getRouteService().getResource(dayRouteHeader.getRouteId());
		TransportMode transportMode=DayRouteUtil.getTransportMode(dayRouteHeader, RouteUtil.getTransportMode(route));
		Image m = null;
		int size=0;
		// Any mode without a case keeps a null image and size 0, so nothing is drawn and a
		// zero-size rectangle at the row's bottom edge is returned.
		float alpha=0.0f;
		// Icon, size and transparency per transport mode.
		switch (transportMode)
		{
		case Car	:m=car;   size=24;alpha=0.5f;break;
		case Bike	:m=bicycle; size=24;alpha=0.5f;break;
		case Walking:m=walking;size=20;alpha=0.3f;break;
		case Stationary:m=stationary;size=20;alpha=0.3f;break;
		default:break;
		}
		// The square's bottom lines up with the row's bottom and it is shifted right by
		// iconOffset; its side is the size chosen above.
		Rectangle r = new Rectangle(iconOffset + (int) rectangle.getX(), (int) rectangle.getMaxY() - size,	size, size);
		if (m != null) {
			paintTransportIcon(g2, m, r, alpha);
		}
		return r;
	}

	private void paintTransportIcon(Graphics2D g2, Image transportImage, Rectangle r, float alpha) {
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		// Unlike the stash icon, the image fills the whole area with no inset.
		g2.drawImage(transportImage, (int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight(), null);
	}

}
