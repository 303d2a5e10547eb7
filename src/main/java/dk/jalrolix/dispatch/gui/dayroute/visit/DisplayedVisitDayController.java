/*
 * Contract for the object that owns one day's route for a resource. It covers the resource's
 * visits, their displayed and moved copies, the transport utility, and UI state that painters and
 * mouse handlers share: the marked, moving and hovered visits, the work mode and the selection
 * mode. R is the resource type reported by getSourceType, and V is the displayed visit type
 * returned by the list getters. movedOutsideRoute is the only logic here, and it reads only the
 * inserted and moving visits.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.panel.PositionBoundary;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

public interface DisplayedVisitDayController<R extends AbstractResource,V extends MovedVisit> {

    /**
     * True only while nothing is being inserted and the visit being moved is v itself or v's
     * parent, compared by id. Example: while dragging visit A with no inserted visit, this returns
     * true for A and for a child whose parent id is A; while any visit is inserted, it returns
     * false.
     */
    static boolean movedOutsideRoute(ServiceVisit v, DisplayedVisitDayController<?,?> visitController) {
        return visitController.getInsertedVisit() == null
            && Optional.ofNullable(visitController.getMovingVisit())
            .map(MovedVisit::getVisit)
            .map(mv -> mv.getId().equals(v.getId()) || mv.getId().equals(ServiceVisitFamilyUtil.getParentId(v)))
            .orElse(false);
    }

    String getSourceId();

    WorkMode getWorkMode();

    void setWorkMode(WorkMode workMode);

    void setCurrentDate(LocalDate currentDateTime);

    LocalDate getCurrentDay();

    MovedVisit getInsertedVisit();

    List<V> getMovedVisits();

    List<ServiceVisit> getVisits();

    ServiceVisit getVisit(String visitId, boolean reread);

    GeoDistance getTransport(ServiceVisit visit);

    MovedVisit getParentCandidate(MovedVisit visit);

    void deactivate();

    void setOffline(boolean offline);

    boolean isLoaded();

    boolean isWorkModeRota();

    boolean isWorkModeCalendar();

    void addRepaintListener(Runnable listener);

    void removeRepaintListener(Runnable listener);

    void addAdditionalActions(BiConsumer<String, LocalDate> action);

    void setShiftVisits(boolean b);

    void refreshDayRoute();

    List<V> getDisplayedVisits(boolean includeSuspended);

    V getInsertedDisplayedVisit();

    String getErrorMessage();

    /**
     * Three states for how much of the route is selected.
     */
    enum SelectionMode {
        Selected, UnSelected, PartlySelected;
    }

    Class<R> getSourceType();

    DayRouteHeader getDayRouteHeader();

    List<V> filterSuspendedDisplayedVisits();

    TransportRouteUtil<MovedVisit> getTransportUtil();

    ServiceVisitFamilyUtil getFamilyUtil();

    void setMarkedVisit(ServiceVisit markedVisit);

    ServiceVisit getMarkedVisit();

    void setMovingVisit(MovedVisit movingVisit);

    MovedVisit getMovingVisit();

    void setHoveredVisit(ServiceVisit hoveredVisit);

    ServiceVisit getHoveredVisit();

    /**
     * The geographic boundary of the route's located points, or null when there are none.
     */
    PositionBoundary getPositionBoundary();

    boolean mayChange(ServiceVisit visit);

    void setSelectionMode(SelectionMode selectionMode);

    SelectionMode getSelectionMode();
}
