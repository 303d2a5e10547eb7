/*
 * Draws a red circle with a white horizontal bar at the bottom right of a service visit while that
 * visit's version is processing.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

public class ProcessingPainter extends AbstractIconPainter<ServiceVisit> {

	public ProcessingPainter(ServiceManager serviceManager) {
		super(serviceManager, ResourceTooltip.Type.Processing);
	}
	
	@Override
	public boolean isVisible(ServiceVisit r, boolean selected) {
		return r.getVersion().isProcessing();
	}

	@Override
	public Rectangle myPaintIcon(Graphics2D g2, ServiceVisit r, Rectangle size,
			int iconOffset) {
		int dim = 14;
		// The 14-pixel circle sits 2 pixels in from the right edge after skipping iconOffset
		// pixels, and 2 pixels above the bottom. For example, with x 0, width 100 and offset 10,
		// mailx is 74.
		int mailx = size.x + size.width - iconOffset - dim - 2;
		int maily = size.y + size.height - (dim + 2);
		Color oldc = g2.getColor();
		int type = AlphaComposite.SRC_OVER;
		AlphaComposite composite = AlphaComposite.getInstance(type,0.8f);
		Composite old = g2.getComposite();
		// Only the red fill is drawn at 80 percent opacity; the composite is restored before the
		// bar and the outline are drawn.
		g2.setComposite(composite);
		g2.setColor(Color.red);
		g2.fillArc(mailx, maily, dim, dim, 0, 360);
		g2.setComposite(old);
		g2.setColor(Color.white);
		// The bar is 3 pixels high and centred on row dim/2 of the circle.
		g2.fillRect(mailx+2, maily+dim/2-1, dim-4, 3);
		g2.setColor(oldc);
		
		g2.setColor(Color.black);
		Stroke s = g2.getStroke();
		g2.setStroke(new BasicStroke(1));
		g2.drawArc(mailx, maily, dim, dim, 0, 360);
		g2.setStroke(s);
		// The returned area adds 2 pixels on each side horizontally.
		return new Rectangle(mailx-2, maily, dim+4, dim);
	}
}
