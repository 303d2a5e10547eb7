/*
 * Turns drags and drops of visit resources over a route's day panel into a moving preview and, on
 * drop, into moved-visit requests. Drag and leave callbacks pick a leader visit and build a
 * MovedVisit at the time under the pointer. They pass it to visitDragged, which sets selection,
 * mark, moving preview and focus together. On release, each dropped visit keeps its offset from
 * the leader and goes to the listener, and visitReleased clears the panel state.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionListener;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.utils.DragAndDropContainer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class provides functionality for drag and drop of activities, that visits can be moved to
 * resources
 */
public abstract class DisplayedVisitDragAndDrop extends DisplayedVisitPanelPainter<Route> implements VisitActionListener, DragAndDropContainer
{
  public DisplayedVisitDragAndDrop(Route route, ServiceManager serviceManager, VisitDisplayMode visitDisplayMode,
      WorkMode workMode, ControlPanel.ControlPanelMode mode, String group)
  {
    super(route, serviceManager, visitDisplayMode, workMode, mode, Route.class, group);
  }

  /**
   * True only when an inserted visit exists, both visits may be changed, both share a customer id,
   * and v's time span contains the inserted visit's start.
   */
  protected boolean joinFamily(ServiceVisit v)
  {
    MovedVisit iv = getInsertedVisit();
    if (iv != null) {
      ServiceVisit insertedVisit = iv.getVisit();
      if (visitController.mayChange(insertedVisit) && visitController.mayChange(v)) {
        return v.getCustomerId().equals(insertedVisit.getCustomerId()) && v.when().contains(
            iv.getWhen().getFrom());
      }
    }
    return false;
  }

  @Override
  public void visitReleased(ServiceVisit v, boolean tentative, boolean push)
  {
    // The arguments are ignored; all four highlight states are cleared, so a release always ends
    // the preview.
    setSelectedVisit(null);
    setCurrentFocus((ServiceVisit) null);
    setMarkedVisit(null);
    setMovingVisit(null);
  }

  @Override
  public void visitSelected(ServiceVisit v)
  {
    visitController.setShiftVisits(false);
    setSelectedVisit(v);
    setMarkedVisit(v);
    setCurrentFocus(v);
  }

  @Override
  public void visitDeselected(ServiceVisit v)
  {
    setCurrentFocus((ServiceVisit) null);
    setMarkedVisit(null);
    setSelectedVisit(null);
  }

  @Override
  public void visitDragged(MovedVisit movedVisit, boolean shiftVisits)
  {
    // Without a resource id the drag is ignored and no highlight state changes.
    if (getResourceId() != null) {
      ServiceVisit v = movedVisit.getVisit();
      visitController.setShiftVisits(shiftVisits);
      setSelectedVisit(v);
      setMarkedVisit(v);
      setMovingVisit(movedVisit);
      setCurrentFocus(v);
    }
  }

  /**
   * Alt pressed with the filter off, or the filter on without Alt, gives true; both or neither
   * gives false.
   */
  private boolean shiftVisits(MouseEvent e)
  {
    //Basically: shift visits xor autoshift
    return e.isAltDown() ^ serviceManager.isFilterEnabled("shiftVisits");
  }

  @Override
  public void resourceReleased(List<? extends AbstractResource> resources, MouseEvent e)
  {
    ServiceVisit leader = getServiceVisit(resources);
    if (leader == null) {
      return;
    }
    // A leader whose agreement is a parent is not moved; the panel state is only cleared.
    if (leader.getServiceAgreement() != null && ServiceAgreementFamilyUtil.isParent(
        leader.getServiceAgreement())) {
      visitReleased(null, false, shiftVisits(e));
      return;
    }

    int leaderFrom = leader.when().getFrom();
    LocalDate date = getCurrentDayLocal(); //Should it be the date of the visit instead?
    int from = getTime(e.getYOnScreen());

    // Each visit keeps its distance from the leader: with leader from 600, another visit from 660
    // and a drop at 720, that visit gets from 780 with its own duration, all on the current day.
    List<MovedVisit> movedVisits = resources.stream()
        .filter(ServiceVisit.class::isInstance)
        .map(ServiceVisit.class::cast)
        .map(r -> new MovedVisit(r,
            new WhenDate(date, from + (r.when().getFrom() - leaderFrom), r.when().getDuration()),
            getResourceId()))
        .collect(Collectors.toList());

    listener.createMovedVisits(this, movedVisits, getResourceId(), getCurrentDayLocal(), false,
        getWorkMode());
    visitReleased(leader, true, shiftVisits(e));
  }

  @Override
  public void resourceDragged(List<? extends AbstractResource> resources, MouseEvent e)
  {
    ServiceVisit leader = getServiceVisit(resources);
    if (leader == null) {
      return;
    }
    // Start comes from the pointer's screen Y and the length from the leader's visit duration.
    int duration = getVisitDuration(leader);
    WhenDate when = new WhenDate(getCurrentDayLocal(), getTime(e.getYOnScreen()), duration);
    visitDragged(new MovedVisit(leader, when, getResourceId()), shiftVisits(e));
  }

  @Override
  public void resourceLeaving(List<? extends AbstractResource> resources, MouseEvent e)
  {
    ServiceVisit leader = getServiceVisit(resources);
    if (leader == null) {
      return;
    }
    int duration = getVisitDuration(leader);
    WhenDate when = new WhenDate(getCurrentDayLocal(), getTime(e.getYOnScreen()), duration);
    // Same preview as resourceDragged, but with a null resource id instead of this panel's id.
    visitDragged(new MovedVisit(leader, when, null), shiftVisits(e));
  }

  /**
   * The leader is the first ServiceVisit whose version isNull; an empty list or no match gives
   * null, so callers return early.
   */
  private ServiceVisit getServiceVisit(List<? extends AbstractResource> resources)
  {

    return resources.stream()
        .filter(ServiceVisit.class::isInstance)
        .map(ServiceVisit.class::cast)
        .filter(v -> v.getVersion().isNull())
        .findFirst()
        .orElse(null);
  }
}
