/*
 * Paints the day-column background behind a route row, in this order: grey weekend columns, grid
 * lines at each day start, then a red marker for today on top. Days from showFrom to showTo
 * inclusive share the width to the right of the stored header width. getXfromDate and
 * getDateOnScreen convert between dates and x positions.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.swing.JComponent;

public class RouteSummaryBackgroundPanel extends JComponent {

	protected LocalDate showFrom = LocalDate.now();
	protected LocalDate showTo = LocalDate.now();
	
	public void setPeriod(LocalDate from, LocalDate to) {
		// If either end is null, the previous period is kept; it starts as today..today.
		if (from == null || to == null) {
			return;
		}
		showFrom = from;
		showTo = to;
	}
	
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		paintWeekdays(g2);
		paintGrid(g2);
		paintNow(g2);

	}
	
	protected LocalDate getDateOnScreen(int xOnScreen) {
	   // Needs the component to be showing, since getLocationOnScreen throws otherwise. With the
	   // example in getXfromDate, frame x 450 gives (450-200)/100 = 2.5, which is truncated to
	   // showFrom+2.
	   int xOnFrame = xOnScreen-(int)getLocationOnScreen().getX();
	   double dayWidth = (double)(getWidth()-RouteSummary.getHeaderWidth())/(1+ChronoUnit.DAYS.between(showFrom, showTo));
	   LocalDate t = showFrom.plusDays((long)((xOnFrame-RouteSummary.getHeaderWidth())/dayWidth));
	   return t;
	}
	
	/**
	 * Column width is the width after the header divided by the inclusive day count; add 0 gives a
	 * day's left edge and add 1 its right edge. E.g. width 900, header 200 and 7 days give a
	 * column width of 100, so showFrom+2 maps to 400, or 500 with add 1.
	 */
	protected int getXfromDate(LocalDate day, int add) {
		double dayWidth = (double) (getWidth() - RouteSummary.getHeaderWidth())
				/ (1 + ChronoUnit.DAYS.between(showFrom, showTo));
		long diff = ChronoUnit.DAYS.between(showFrom, day);
		return (int) ((diff + add) * dayWidth) + RouteSummary.getHeaderWidth();
	}
	
	private void paintWeekdays(Graphics2D g2) {
		Color c = g2.getColor();	
		g2.setColor(new Color(225,225,225));
		//through all days in view
		for (LocalDate day=showFrom; !day.isAfter(showTo); day = day.plusDays(1)) {
			//get end and start for fill -> paint header and panel
			DayOfWeek dayOfWeek = day.getDayOfWeek();
			if (dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY) {
				int x1 = getXfromDate(day, 0);
				int x2 = getXfromDate(day, 1);
				// One pixel wider than the column, so the fill reaches the next column's edge.
				Rectangle r = new Rectangle(x1, 0, x2 - x1 + 1, getHeight());
				g2.fill(r);								
			}
		}
		g2.setColor(c);
	}
	
	private void paintNow(Graphics2D g2) {
		Color c = g2.getColor();	
		g2.setColor(Color.RED);
		int x1 = getXfromDate(LocalDate.now(),0);
		Rectangle r = new Rectangle(x1,0,2, getHeight());
		g2.fill(r);		
		g2.setColor(c);
	}

	
	private void paintGrid(Graphics2D g2) {
		Color c = g2.getColor();	
		g2.setColor(new Color(200,200,200));
		// A 2-pixel line across the full width marks the top of the row.
		Rectangle r = new Rectangle(0,0, (int)(getSize().getWidth()),2);
		g2.fill(r);		
		for (LocalDate day=showFrom; !day.isAfter(showTo); day = day.plusDays(1)) {										
			int x1 = getXfromDate(day,0);
			r = new Rectangle(x1,0,2, getHeight());
			g2.fill(r);			
		}
		g2.setColor(c);
	}
	
}
