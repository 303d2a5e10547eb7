/*
 * Shows a padlock on day-route headers that are locked to the calendar, unless the "Locks_visible"
 * GUI property switches locks off.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class LockPainterDayRouteHeader extends LockPainterAbstract<DayRouteHeader> {

	private boolean showLocks;

	public LockPainterDayRouteHeader(ServiceManager serviceManager) {
		super(serviceManager);
		// Read once at construction, with "true" passed as the default. Any value other than
		// "true" in any letter case hides the locks.
		String s = serviceManager.getGuiProperty("Locks_visible", Boolean.TRUE.toString());
		showLocks = Boolean.parseBoolean(s);
	}
	
	@Override
	public boolean isVisible(DayRouteHeader r, boolean selected) {
		return showLocks && r.isLockToCalendar();
	}
	
	@Override
	public Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader r, Rectangle size, int iconOffset) {
		// Red when the header is locked to the calendar but DayRouteUtil does not report it as
		// marked so. The lock is always drawn fully opaque.
		return myPaintLock(g2, size, iconOffset, !DayRouteUtil.isMarkedLockToCalendar(r), 1.0);
	}
}
