/*
 * Draws an orange arrow on a service visit when a requested time is known and differs from the
 * visit's own time. The arrow points one way or the other depending on which of the two times is
 * earlier. paintRequestedTimeIcon stores the requested time in a field just before delegating to
 * the parent's paintIcon, so isVisible and myPaintIcon both read the value from the latest call.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.When;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class RequestedTimePainter extends AbstractIconPainter<ServiceVisit> {
	private When requestedTime;

	public RequestedTimePainter(ServiceManager sm) {
		super(sm, ResourceTooltip.Type.RequestedTime);
	}

	public int paintRequestedTimeIcon(Graphics2D g2, ServiceVisit r, When requestedTime, Rectangle size, int iconOffset) {
		// This field must be set before painting, because isVisible reads it rather than anything
		// on the visit.
		this.requestedTime = requestedTime;
		return super.paintIcon(g2, r, size, iconOffset, true);
	}

	@Override
	public boolean isVisible(ServiceVisit visit, boolean selected) {
		// Hidden when no requested time is set or when it equals the visit's time.
		return requestedTime != null && !requestedTime.equals(visit.when());
	}

	@Override
	protected Rectangle myPaintIcon(Graphics2D g2, ServiceVisit r, Rectangle size,
			int iconOffset) {
		return paintRequestedTime(g2, r, requestedTime, size, iconOffset);
	}

	private Rectangle paintRequestedTime(Graphics2D g2, ServiceVisit visit, When requestedTime, Rectangle size, int iconOffset) {

		double rotate = 0;
		// arrow points the other way when the requested time lies before the visit
		rotate = visit.when().before(requestedTime) ? 0 : Math.PI;
		// Places the arrow 16 pixels further left than the given offset, so its left edge is at
		// size.x + size.width - (iconOffset + 16).
		iconOffset+=16;
		int dim = 12;
		int arrowx = size.x + size.width - iconOffset;
		int arrowy = size.y + size.height - (dim+3);

		// Four points form a 12-pixel arrowhead pointing down, with a notch 3 pixels below the top
		// centre and the tip at the bottom centre.
		int[] xPoints = new int[]{arrowx,arrowx+dim/2,arrowx+dim,arrowx+dim/2};
		int[] yPoints = new int[]{arrowy,arrowy+3,arrowy,arrowy+dim};
		Polygon p = new Polygon(xPoints, yPoints, 4);
		AffineTransform affineTransform = new AffineTransform();
		// Rotating about the arrow's centre rather than the origin flips the arrow in place when
		// rotate is pi.
		affineTransform.translate(arrowx + dim / 2, arrowy + dim / 2);
		affineTransform.rotate(rotate);
		affineTransform.translate(-(arrowx + dim / 2), -(arrowy + dim / 2));
		AffineTransform t = g2.getTransform();
		g2.transform(affineTransform);
		Color color = g2.getColor();
		
			g2.setColor(Color.orange);
			g2.fillPolygon(p);
			g2.setColor(Color.black);
			g2.drawPolygon(p);
			g2.setColor(color);
		// Restores the caller's transform so the rotation does not affect later painting.
		g2.setTransform(t);
		// The returned area is a fixed 10-by-10 square at the arrow's top-left corner.
		return new Rectangle(arrowx, arrowy, 10, 10);
	}

}
