/*
 * Paints a round badge with the first character of the room booked for a day-route header's route,
 * and names the room in the tooltip. The room is looked up again through the route service on each
 * call. The badge is visible only when a room is returned.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.BookableRouteUtil;
import dk.jalrolix.dispatch.route.Route;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Optional;

public class LocationRoomPainter extends AbstractIconPainter<DayRouteHeader> {

	public LocationRoomPainter(ServiceManager serviceManager) {
		super(serviceManager, ResourceTooltip.Type.LocationRoom);
	}

	private Route getRoute(DayRouteHeader dayRouteHeader) {
		return serviceManager.getRouteService().getResource(dayRouteHeader.getRouteId());
	}
	
	private String getRoom(DayRouteHeader dayRouteHeader) {
		return BookableRouteUtil.getRoom(getRoute(dayRouteHeader));
	}
	
	@Override
	public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
		return getRoom(dayRouteHeader) != null;
	}

	@Override
	protected Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader drh, Rectangle size, int iconOffset) {
		// Restore the caller's composite after painting
		Composite old = g2.getComposite();
		Rectangle rectangle  = paintRoom(g2, drh, size, iconOffset);
		g2.setComposite(old);
		return rectangle;
	}

	/**
	 * Draws a 16-pixel circle, iconOffset pixels in from the cell's left edge and 2 pixels below
	 * its top, and returns that square as the icon's bounds.
	 */
	protected Rectangle paintRoom(Graphics2D g2, DayRouteHeader drh, Rectangle size, int iconOffset) {
		final int dim = 16;

		int mailx = iconOffset + (int) size.getX();
		int maily = size.y + 2;
		// A blank room is non-null, so it passes isVisible and is drawn as "?". Only the room's
		// first character fits in the badge.
		String room = Optional.ofNullable(getRoom(drh)).filter(r -> !r.isBlank()).orElse("?").substring(0, 1);
		// The white fill is drawn at 80% opacity over what lies beneath. The previous composite is
		// put back before the opaque black outline is drawn.
		AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.80F);
		Composite old = g2.getComposite();
		g2.setComposite(composite);
		g2.setColor(Color.white);
		g2.fillArc(mailx, maily, dim, dim, 0, 360);
		g2.setComposite(old);
		g2.setColor(Color.black);
		Stroke s = g2.getStroke();
		g2.setStroke(new BasicStroke(2));
		g2.drawArc(mailx, maily, dim, dim, 0, 360);
		g2.setStroke(s);
		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD, 13));
		// The letter's baseline sits 3 pixels above the circle's bottom and 4 pixels left of its
		// centre, which suits the 13-point bold font set just above.
		g2.drawString(room, mailx + dim/2 - 4, maily + dim - 3);
		g2.setFont(f);
		return new Rectangle(mailx, maily, dim, dim);
	}


	@Override
	public String getTooltipText(DayRouteHeader dayRouteHeader) {
		return GuiConstants.room() + " " + getRoom(dayRouteHeader);
	}
}
