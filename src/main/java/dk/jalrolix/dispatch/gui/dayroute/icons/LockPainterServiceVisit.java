/*
 * Shows a padlock on service visits that the visit-family helper reports as locked. The lock is
 * coloured by whether the visit breaks any of its locks, and the tooltip lists the lock details.
 * The helper is fetched from its supplier again on every call.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Locked;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.JPopupMenu;

public class LockPainterServiceVisit extends LockPainterAbstract<ServiceVisit> {

	private Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil;

	public LockPainterServiceVisit(ServiceManager serviceManager, Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil) {
		super(serviceManager);
		this.serviceVisitFamilyUtil = serviceVisitFamilyUtil;
	}
	
	@Override
	public boolean isVisible(ServiceVisit r, boolean selected) {
		return serviceVisitFamilyUtil.get().isLocked(r);
	}
	
	@Override
	protected Rectangle myPaintIcon(Graphics2D g2, ServiceVisit r, Rectangle size, int iconOffset) {
		List<Locked> locks = serviceVisitFamilyUtil.get().getLocks(r);
		// Red when the visit's start breaks any lock's time or the visit's route breaks any lock's
		// route. Drawn at 0.30 opacity when every lock is a default lock, which also holds for an
		// empty lock list.
		return myPaintLock(g2, size, iconOffset, 
				locks.stream().anyMatch(locked -> locked.violatesTime(r.when().getFrom()) || locked.violatesRoute(r.getRouteId())),
				locks.stream().allMatch(Locked::isLockedByDefault) ? 0.30 : 1.0);
	}

	@Override
	public String getTooltipText(ServiceVisit v) {
		List<Locked> locks = serviceVisitFamilyUtil.get().getLocks(v);
		String m = "";
		if (locks.stream().anyMatch(Locked::isLockedByDefault)) { 
			m += "<p>Låst på " + GuiConstants.serviceAgreement().toLowerCase();
		}
		// Each section keeps distinct values only. Times and lockers print in List form with
		// square brackets, while route names are joined with commas. Route and employee ids that
		// do not resolve are skipped.
		List<String> lokedTTime = locks.stream().map(Locked::getTime).filter(Objects::nonNull).map(When::toHourString).distinct().toList();
		if (!lokedTTime.isEmpty()) {
			m += "<p>Låst til tidspunkt: <b>" + lokedTTime + "</b>"; 
		}
		List<String> lokedToRoute = locks.stream().map(Locked::getRoute).filter(Objects::nonNull).distinct().map(serviceManager.getRouteService()::getResource).filter(Objects::nonNull).map(Route::getName).toList();
		if (!lokedToRoute.isEmpty()) {
			m += "<p>Låst til rute: <b>" + String.join(",", lokedToRoute) + "</b>"; 
		}
		List<String> lokedBy = locks.stream().map(Locked::getLockedBy).filter(Objects::nonNull).distinct().map(serviceManager.getEmployeeService()::getResource).filter(Objects::nonNull).map(EmployeeFactory::getNameWithLogin).toList();
		if (!lokedBy.isEmpty()) {
			m += "<p>Låst af: <b>" + lokedBy + "</b>"; 
		}
		// With no lock details the tooltip is null rather than an empty HTML string.
		return m.isBlank() ? null : "<html>" + m + "</html>";
	}
	
	@Override
	public JPopupMenu getPopup(ServiceVisit r) {
		return null;
	}
}
