/*
 * Draws violation icons for one service visit and picks which owner's view the violations are
 * looked up under. paintViolation first stores that choice in a field and then hands off to the
 * inherited paintIcon. The overridden getViolations reads the stored choice, so it only reflects
 * the context of the latest paintViolation call.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitPainter;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationVisitUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ViolationPainterServiceVisit extends ViolationPainterAbstract<ServiceVisit> {

    protected ViolationVisitUtil util;
    /**
     * Set on each paintViolation call and read by getViolations; it stays null until
     * paintViolation has run once.
     */
    protected ServiceVisit.Origin adjustedContext;
    private VisitPainter.Mode mode;

    public ViolationPainterServiceVisit(ServiceManager sm, Supplier<ResourceByDateProvider<Violation>> violationProvider, Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil, VisitPainter.Mode mode) {
        super(sm);
        util = new ViolationVisitUtil(violationProvider, serviceVisitFamilyUtil);
        this.mode = mode;
    }

    public int paintViolation(Graphics2D g2, ServiceVisit visit, Rectangle size, int iconOffset, ServiceVisit.Origin context) {
        // If not displaying in the main panel, the visit's current owner is used as context
        adjustedContext = mode == VisitPainter.Mode.Main ? context : visit.getCurrentOwner();
        return super.paintIcon(g2, visit, size, iconOffset, false);
    }

    @Override
    public Map<String, List<Violation>> getViolations(ServiceVisit visit) {
        return util.getViolations(visit, adjustedContext);
    }
}
