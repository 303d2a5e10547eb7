/*
 * Draws numbered red arrows for the suggested insertion points in a day-route panel, each at the
 * height of its insertion start time. Points are ranked when they are added and kept until
 * cleared.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.gui.dayroute.panel.DayRoutePanel;
import dk.jalrolix.dispatch.gui.utils.SuggestedInsertionPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

public class InsertPointerPainter {

	private List<SuggestedInsertionPoint> suggestedInsertionPoints = new ArrayList<>(1);
	private DayRoutePanel panel;

	public InsertPointerPainter(DayRoutePanel p) {
		panel = p;
	}

	/**
	 * Overwrites the rank stored on the point itself; the list keeps duplicates in the order they
	 * were added.
	 */
	public void addInsertionPoint(SuggestedInsertionPoint point, int rank) {
		point.setRank(rank);
		suggestedInsertionPoints.add(point);
	}

	public void clearInsertionPoints() {
		suggestedInsertionPoints.clear();
	}

	public void paintInsertionPoints(Graphics2D g2, int transportWidth, int xmargin) {

		// A transport width of 20 or more gives a full-size arrow, and a width of 10 gives a scale
		// of 0.5 and a 10-pixel-wide arrow.
		double unit = Math.min(1.0, transportWidth / 20.0);

		Polygon arrow = getArrow(unit);

		Paint p = g2.getPaint();
		Stroke stroke = g2.getStroke();
		Font font = g2.getFont();

		for (SuggestedInsertionPoint point : suggestedInsertionPoints) {
			int y = panel.getYfromTime(point.getInsertionStartTime());
			// One polygon is reused for every point. Because each shift is measured from its
			// current tip, the tip lands on the transport's right edge at the point's y, wherever
			// the previous point left it.
			arrow.translate(xmargin + transportWidth - arrow.xpoints[0], y - arrow.ypoints[0]);

			float alpha = 0.75f;
			Color color = new Color(0.9f, 0.1f, 0.1f, alpha);
			g2.setPaint(color);
			g2.setStroke(new BasicStroke(1.0f)); // always 1.0f (width)
			g2.fillPolygon(arrow);
			g2.setColor(Color.black);
			g2.drawPolygon(arrow);

			g2.setFont(font.deriveFont(font.getSize() / 1.2f));
			g2.setColor(Color.white);

			g2.drawString("" + point.getRank(), arrow.xpoints[0] - (int) (18 * unit), y + 4);

		}

		// Restoring the paint also undoes the colours set inside the loop.
		g2.setPaint(p);
		g2.setStroke(stroke);
		g2.setFont(font);

	}

	/**
	 * The arrow points right and is 20 units wide and 30 pixels tall; only x scales with unit, and
	 * its first vertex is the tip at (20u, 15).
	 */
	private Polygon getArrow(double unit) {

		Polygon arrow = new Polygon();
		arrow.addPoint((int) (20 * unit), 15);
		arrow.addPoint((int) (12 * unit), 30);
		arrow.addPoint((int) (12 * unit), 20);
		arrow.addPoint((int) (0 * unit), 20);
		arrow.addPoint((int) (0 * unit), 10);
		arrow.addPoint((int) (12 * unit), 10);
		arrow.addPoint((int) (12 * unit), 0);
		arrow.addPoint((int) (20 * unit), 15);

		return arrow;

	}

}
