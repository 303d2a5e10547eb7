/*
 * Loads day route headers for the chosen route selection over an inclusive date range. Setting the
 * selection or the dates stores them and starts an async fetch, which asks the day route service
 * for one header per route per day. acceptResource then keeps only headers inside that selection
 * and range. Activity log updates are mapped to a header id by source id and date, and that row is
 * refreshed.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelection;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import javax.swing.SwingUtilities;

public class DayRouteTableModel extends ResourceTableModel<DayRouteHeader>
{
   // Interval of current selection
   private LocalDate from = LocalDate.now();
   private LocalDate to = LocalDate.now();

   // Current route selection
   private RouteSelection currentSelection;

   private EventHandler<VersionRefreshResourceEvent<ActivityLog>> activityHandler = (s, e) -> {
      ActivityLog al = e.getValue().getResource();
      String dayRouteId = DayRouteHeader.getComposedId(al.getSourceId(), al.getDate());
      // The row refresh is posted with invokeLater so it runs on the Swing event thread, whichever
      // thread delivered the event.
      SwingUtilities.invokeLater(() -> refreshRow(dayRouteId));
   };

   public DayRouteTableModel(ServiceManager serviceManager)
   {
      super(serviceManager, DayRouteHeader.class, null);

      // Subscribe for refresh events
      serviceManager.getActivityService().resourceUpdated().addRefreshHandler(activityHandler);
   }

   @Override
   protected boolean acceptResource(DayRouteHeader r)
   {
      // Both ends are inclusive. With from on the 3rd and to on the 5th, headers dated the 3rd,
      // 4th and 5th pass. A null selection rejects every header.
      return (currentSelection != null && currentSelection.contains(r.getRouteId()))
            && !r.getDate().isBefore(from) && !r.getDate().isAfter(to) && super.acceptResource(r);
   }

   public void setRouteGroup(RouteSelection routeGroup)
   {
      setRouteGroup(routeGroup, from, to);
   }

   public void setDate(LocalDate from, LocalDate to)
   {
      setRouteGroup(currentSelection, from, to);
   }

   public void setRouteGroup(RouteSelection routeGroup, LocalDate from, LocalDate to)
   {
      this.from = from;
      this.to = to;
      currentSelection = routeGroup;
      fetchResourcesAsync();
   }

   @Override
   protected boolean fetchResourcesCondition()
   {
      // A missing selection or a reversed range skips the fetch, which also keeps fetchResources
      // from reading a null selection.
      return currentSelection != null && !from.isAfter(to);
   }

   @Override
   protected List<DayRouteHeader> fetchResources()
   {
      return currentSelection.getRoutes().stream()
            .map(r -> from.datesUntil(to.plusDays(1))                                      // Stream<LocalDate>
                  .map(d -> serviceManager.getDayRouteService().getDayRouteHeader(r, d)))  // Stream<DayRouteHeader>
            .flatMap(Function.identity())
            .toList();
   }
}
