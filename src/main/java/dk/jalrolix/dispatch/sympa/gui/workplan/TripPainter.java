/*
 * Draws trips onto a Graphics2D as filled, outlined boxes, built from one six-point polygon, with
 * an optional acknowledgement badge and a text label clipped to the box. paintTrip builds the
 * polygon, fills it with a translucent vertical gradient, strokes a border in the visit color,
 * adds a dark inner border when selected, then hands the label to the text painter created in the
 * constructor. paintInsertion draws a dashed white placeholder instead. The painting methods put
 * back the graphics state they change, though paintTrip leaves the color set.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.dayroute.icons.ViolationPainterServiceVisit;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitPainter;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitTitleMode;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementAcknowledged;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;

/**
 * Paints trips as arrow shaped boxes.
 */
public class TripPainter {

	
	private static final int BORDER_CORNER = 4;
	public static final int BORDER_WIDTH = 3;
	private static final int BORDER_SELECTED_WIDTH = 2;

	public enum TimeMode {Planned, Actual, Measured};

	private static Color BORDER_COLOR = new Color(30, 30, 30);
	
	/**
	 * Moves each channel halfway toward the average of the three, then lightens by 15: (200, 100,
	 * 0) has average 100, becomes (150, 100, 50), then (165, 115, 65).
	 */
	private static Color getColorGrey(Color color) {
		double f = 2;
		double avg = (color.getRed() + color.getGreen() + color.getBlue()) / 3.0d;
		return getColorLighter(new Color(
			(int)(color.getRed() - (color.getRed() - avg) / f),
			(int)(color.getGreen() - (color.getGreen() - avg) / f), 
			(int)(color.getBlue() - (color.getBlue() - avg)  / f)));
	}

	/**
	 * Adds 15 to each channel and caps it at 255, so 250 becomes 255.
	 */
	private static Color getColorLighter(Color color) {

		int f = 15;
		return new Color(Math.min(255, color.getRed() + f),Math.min(255, color.getGreen() + f),Math.min(255, color.getBlue() + f));
	}

	/**
	 * Darker color
	 */
	private static Color getColorDarker(Color color) {
		// Subtracts 25 from each channel and floors it at 0, so 10 becomes 0.
		int g = 25;
		return new Color(Math.max(0, color.getRed() - g),Math.max(0, color.getGreen() - g),Math.max(0, color.getBlue() - g));
	}

	/**
	 * Draws the trip label in paintTrip; it is built from the activity type service.
	 */
	private ServiceAgreementTextPainter visitTextPainter;

	private ViolationPainterServiceVisit violationPainter;

	public TripPainter(ServiceManager serviceManager, VisitTitleMode visitTitleMode) {
		visitTextPainter =  new ServiceAgreementTextPainter(serviceManager.getActivityTypeService());
		ServiceVisitFamilyUtil familyUtil = new ServiceVisitFamilyUtil(serviceManager.getRouteCalendar());
		violationPainter = new ViolationPainterServiceVisit(serviceManager, () -> serviceManager.getValidationService(), () -> familyUtil, VisitPainter.Mode.Main);
	}

	public void paintInsertion(Graphics2D g2, Rectangle size) {
		Color c = g2.getColor();
		g2.setColor(Color.white);
		// Width and height are reduced by one so the outline's right and bottom edges fall inside
		// the rectangle.
		g2.fillRoundRect(size.x, size.y, size.width - 1, size.height - 1, BORDER_CORNER, BORDER_CORNER);
		Stroke s = g2.getStroke();
		// Dashes of 9 pixels with 2-pixel gaps.
		float[] dash1 = {9.0f, 2.0f};
		BasicStroke dashed =  new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 3f, dash1, 0.0f);
		g2.setStroke(dashed);
		g2.setColor(Color.black);
		g2.drawRoundRect(size.x, size.y, size.width - 1, size.height - 1, BORDER_CORNER, BORDER_CORNER);
		g2.setColor(c);
		g2.setStroke(s);
	}

	/**
	 * Draws a small badge in the bottom-right corner of r, filled green, white or red by state,
	 * with a black frame and a V from the two top corners; an unacknowledged state draws nothing.
	 */
	public void paintAcknowledgementStatus(Graphics2D g2, Rectangle r, ServiceAgreementAcknowledged.States state) {
		if (state == ServiceAgreementAcknowledged.States.unacknowledged) {
			return;
		}

		// The badge is at most 14 wide and three quarters as high, shrunk to fit r less 6; for a
		// 100x30 rectangle w = 14 and h = min(10, 24) = 10, placed 3 px from the right edge and 2
		// px from the bottom.
		int w = (int) Math.min(14.0, r.getWidth() - 6);
		int h = (int) Math.min((int)(w * 0.75), r.getHeight() - 6);
		int x = (int) (r.getMaxX()  - w - 3);
		int y = (int) (r.getMaxY() - h - 2);

		Color o = g2.getColor();
		Color c;
		switch (state) {
			case acknowledged:
				c = Color.green;
				break;
			case pending:
				c = Color.white;
				break;
			case rejected:
				c = Color.red;
				break;
			default:
				c = Color.white;
		}

        g2.setColor(c);
		g2.fillRect(x, y, w, h);
		g2.setColor(Color.black);
		g2.drawRect(x, y, w, h);

		// Both strokes meet at (x + w/2, y + w/2), so the V's depth follows the width, not the
		// height.
		g2.drawLine(x, y, x + w / 2, y + w / 2);
		g2.drawLine(x + w / 2, y + w / 2, x + w, y);
		g2.setColor(o);
	}

    public void paintTrip(Graphics2D g2, Rectangle size, Color visitcolor, boolean selected, Trip visit, boolean movedOutsideRoute, boolean hideAcknowledged) {


		// Shrinks the caller's own rectangle by one pixel each way, and the text painter later
		// receives the shrunk size; height is kept at least 2.
		size.setSize(size.width - 1, Math.max(size.height - 1, 2));

		int y =  size.y;
		int h =  size.height;


		Polygon p = new Polygon();

		// All six points lie on the edges of the shrunk rectangle, with extra vertices 14 px from
		// the right edge at top and bottom.
		p.addPoint(size.x, size.y);
		p.addPoint(size.x + size.width - 14, size.y);
		p.addPoint(size.x + size.width, y);
		p.addPoint(size.x + size.width, y + h);
		p.addPoint(size.x + size.width - 14, size.y + size.height);
		p.addPoint(size.x, size.y + size.height);

		Font font = g2.getFont();

		// Gradient on backgroud
		int gradient_size = 20;

		var sa = visit.getServiceAgreement();
		// The visit color fills the trip only when the agreement carries this property with a
		// value other than "tripExpected"; no agreement, no property or "tripExpected" gives
		// white.
		var state = sa != null ? sa.getProperty("tripPlannedProperty") : null;
		final Color fillColor;
		if (state != null && !state.equals("tripExpected")) {
			fillColor = visitcolor;
		}
		else {
			fillColor = Color.white;
		}
		// Lighter fill color at the top fading to a darker one 20 px lower; as a non-cyclic
		// gradient, everything further down stays the darker color.
		GradientPaint gradient = new GradientPaint(size.x, size.y, getColorLighter(fillColor), size.x, size.y + gradient_size, getColorDarker(fillColor));

		Paint paint = g2.getPaint();
		Composite comp = g2.getComposite();
		// The 80% opacity covers both the fill and the visit-color border; the composite is put
		// back before the selection border, so that border is opaque.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
		g2.setPaint(gradient);
		g2.fill(p);

		g2.setPaint(paint);

		// Line around the trip shape
		Stroke stroke = g2.getStroke();
		g2.setStroke(new BasicStroke(BORDER_WIDTH));
		g2.setColor(visitcolor);
		g2.draw(p);

		g2.setComposite(comp);

		if (selected) {
			g2.setStroke(new BasicStroke(BORDER_SELECTED_WIDTH));
            g2.setColor(BORDER_COLOR);
			g2.draw(p);
		}
		g2.setStroke(stroke);

		if (!hideAcknowledged && sa != null) {
			ServiceAgreementAcknowledged.States status = ServiceAgreementAcknowledged.getState(sa);
			// The badge is placed against the polygon's bounds, which match the shrunk rectangle.
			paintAcknowledgementStatus(g2, p.getBounds(), status);
		}

		// Clipping to the intersection of the current clip and the polygon keeps the label inside
		// the shape; the old clip is put back afterwards.
		Shape clip = g2.getClip();
		Area a = new Area(clip);
		a.intersect(new Area(p));
		g2.setClip(a);
		visitTextPainter.paintText(g2, fillColor, visit, size);
		g2.setClip(clip);

		g2.setFont(font);

	}

}
