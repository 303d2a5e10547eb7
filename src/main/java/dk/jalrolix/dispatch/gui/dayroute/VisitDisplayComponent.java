/*
 * Describes a component that shows visits for one route and day. Its size, position and repaint
 * methods match those of an AWT component, getTime and getYfromTime convert between y-coordinates
 * and times, and getYfromDuration scales a duration to pixels. It also exposes moved and inserted
 * visits, parent candidates, the work mode and visit rectangles keyed by string.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public interface VisitDisplayComponent {
	
	public Point getLocationOnScreen();
	
	public boolean isShowing();
	
	public Dimension getSize();
	
	public int getWidth();
	
	public int getHeight();
	
	public void repaint();
	
	public int getX();
	
	public int getY();
	
	public String getRoute();
	
	public int getTime(int y);
	
	public int getYfromTime(int time);
	
	public int getYfromDuration(int duration);
	
	public DayRouteHeader getDayRouteHeader();
	
	public LocalDate getCurrentDayLocal();
	
	public List<? extends MovedVisit> getMovedVisits();
	
	public MovedVisit getInsertedVisit();
	
	public MovedVisit getParentCandidate(MovedVisit onVisit);

	public WorkMode getWorkMode();

	public Map<String, Rectangle> calculateVisitRectangles(List<DisplayedVisit> list);
	
}
