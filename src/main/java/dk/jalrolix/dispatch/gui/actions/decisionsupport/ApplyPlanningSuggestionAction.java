/*
 * Applies a planning suggestion's proposed visit placements to the route calendar and decides
 * whether that may be done. Both paths decode the suggestion's visit JSON through getVisits and
 * index the visits shown by the visit controllers by id. They then drop child visits, completed
 * visits and visits whose day route header the include predicate rejects. Applying sends one batch
 * of updates for visits whose start or route differs from the displayed copy. Eligibility also
 * requires each moved visit to carry the same version as its displayed copy.
 */
package dk.jalrolix.dispatch.gui.actions.decisionsupport;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyPlanningSuggestionAction extends AbstractAction<PlanningSuggestion>
{
  /**
   * Convenience overload that accepts every day route header.
   */
  public static boolean mayApply(PlanningSuggestion suggestion, ServiceManager sm)
  {
    return mayApply(suggestion, sm, x -> true);
  }

  public static boolean mayApply(PlanningSuggestion suggestion, ServiceManager sm, Predicate<DayRouteHeaderId> include)
  {
    // A suggestion that is still running can only be applied while the planningPaused filter is
    // on; isEligible then checks the visits themselves.
    return suggestion != null
           // Planning should have finished or be paused
           && (suggestion.isComplete() || sm.isFilterEnabled("planningPaused"))
           && isEligible(suggestion, sm, include);
  }

  protected final Logger log = Logger.getLogger(getClass().getName());
  public static final String ID = "applyPlanningSuggestion";

  public ApplyPlanningSuggestionAction(ServiceManager sm)
  {
    super(ID, sm);
  }

  /**
   * Reads the encoded visits from the calendarVisits property, falling back to rotaVisits when
   * that is null; yields an empty list when neither is set or the JSON cannot be parsed, so
   * callers see no visits rather than an exception.
   */
  private static List<ServiceVisit> getVisits(PlanningSuggestion ps, ServiceManager sm)
  {
    List<ServiceVisit> visits = List.of();

    try
    {
      final String visitEncoding = Optional.ofNullable(ps.getProperty("calendarVisits"))
                                           .orElse(ps.getProperty("rotaVisits"));
      if (visitEncoding != null)
      {
        JSONObject jsonVisits = new JSONObject(visitEncoding);

        visits = new ServiceVisitJSONUtil(
                sm.getCustomerService(),
                sm.getServiceAgreementService()).getResourcesFromJSON(jsonVisits);
      }
    }
    catch (JSONException | ParseException e)
    {
      // Parse failures are only printed, leaving visits as the empty list.
      e.printStackTrace();
    }

    return visits;
  }

  /**
   * Ignores the component and day; any exception from applying is logged rather than propagated to
   * the caller.
   */
  @Override
  public void performAction(PlanningSuggestion ps, JComponent component, LocalDate day)
  {
    try
    {
      performAction(ps, sm);
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Could not perfrom action", e);
    }
  }

  public static void performAction(PlanningSuggestion ps, ServiceManager sm)
  {
    performAction(ps, sm, x -> true);
  }

  /**
   * Does not compare versions itself; the version check lives in isEligible.
   */
  public static void performAction(PlanningSuggestion ps, ServiceManager sm, Predicate<DayRouteHeaderId> include)
  {
    // Collectors.toMap throws IllegalStateException if two controllers show a visit with the same
    // id.
    Map<String, ServiceVisit> displayedVisits =
            sm.getVisitControllers().stream()
              .map(DisplayedVisitDayController::getVisits)
              .flatMap(Collection::stream)
              .collect(Collectors.toMap(
                      AbstractResource::getId,
                      Function.identity()));

    List<ServiceVisit> visits = getVisits(ps, sm);
    // A visit not shown by any controller always passes the minimal-set filter, and
    // createServiceVisit then receives null as the displayed visit. Example: a suggested visit
    // whose route id matches the displayed one but whose start differs is kept; one matching on
    // both is dropped.
    List<ResourceUpdate<ServiceVisit>> updates =
            visits
           .stream()
           // We don't apply sub-visit updates
           .filter(v -> !ServiceVisitFamilyUtil.isChild(v))
           // Don't modify completed journeys
           .filter(v -> !VisitLifeCycleState.isCompleted(v))
           // Only filtered journeys should be edited (this actually checks the day route header id)
           .filter(v -> include.test(v.getDayRouteHeaderId())) 
           // Only include updates as a minimal set
           .filter(v -> Optional.ofNullable(displayedVisits.get(v.getId()))
                            .map(dv -> (v.when().getFrom() != dv.when().getFrom())
                                  || (!v.getRouteId().equals(dv.getRouteId())))
                            .orElse(true))
               // Create the ResourceUpdates
            .map(r -> ResourceUpdate.getResourceUpdate(
                    ServiceVisitFactory.createServiceVisit(displayedVisits.get(r.getId()), r.getRouteId(), r.when()), 
                    sm.getVersionModifier(r.getVersion())))
            .collect(Collectors.toList());

    // Send updates
    sm.getRouteCalendar().setResources(updates);
  }

  /**
   * Stricter than mayApply: the suggestion must be complete, and paused planning is not enough.
   */
  @Override
  public boolean isEligible(PlanningSuggestion ps, LocalDate day)
  {
    return ps.isComplete() && isEligible(ps, sm);
  }

  public static boolean isEligible(PlanningSuggestion ps, ServiceManager sm)
  {
    return isEligible(ps, sm, x -> true);
  }

  public static boolean isEligible(PlanningSuggestion ps, ServiceManager sm, Predicate<DayRouteHeaderId> include)
  {
    if (PlanningSuggestion.isIllegal(ps)) return false;

    Map<String, ServiceVisit> displayedVisits =
            sm.getVisitControllers().stream()
                    .map(DisplayedVisitDayController::getVisits)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toMap(
                            AbstractResource::getId,
                            Function.identity()));

    // Unlike performAction, this compares the day route header id and the full when value rather
    // than the start and route id.
    List<ServiceVisit> visits = getVisits(ps, sm).stream()
            // We don't apply sub-visit updates
            .filter(v -> !ServiceVisitFamilyUtil.isChild(v))
            // Don't modify completed journeys
            .filter(v -> !VisitLifeCycleState.isCompleted(v))
            // Only filtered journeys should be edited (this actually checks the day route header id)
            .filter(v -> include.test(v.getDayRouteHeaderId()))
            .filter(v -> !sameRouteAndWhenDate(v, displayedVisits.get(v.getId())))
            .toList();

    // Nothing would change, so there is nothing to apply.
    if (visits.isEmpty()) return false;

    // Example: if one moved visit has the same version as its displayed copy but another moved
    // visit's displayed copy has a different version, allMatch is false and the suggestion is not
    // eligible.
    boolean allMatch = visits.stream()
            .allMatch(v -> sameVersion(v, displayedVisits.get(v.getId())));
    return allMatch;
  }

  /**
   * Returns false when there is no displayed original, so a visit absent from the display always
   * counts as moved.
   */
  private static boolean sameRouteAndWhenDate(ServiceVisit moved, ServiceVisit original)
  {
    if (original != null)
    {
      boolean same = moved.getDayRouteHeaderId().equals(original.getDayRouteHeaderId())
              && moved.when().equals(original.when());
      return same;
    }
    return false;
  }

  /**
   * A visit with no displayed original must carry the null version to match.
   */
  private static boolean sameVersion(ServiceVisit moved, ServiceVisit original)
  {
    if (original != null)
    {
      return moved.getVersion().equals(original.getVersion());
    }
    return moved.getVersion().equals(Version.getNullVersion());
  }
}
