/*
 * Shows the visits of a planning suggestion as an alternative day route, and changes them as the
 * user's focus changes. The constructor registers the instance with the service manager for focus
 * and focus-cleared events, and dispose undoes both registrations. When a PlanningSuggestion gains
 * focus, focusOn decodes its rota visits, expanded over the coming days, and its calendar visits
 * from JSON properties. It stores them in suggestedVisits, shows them, and swaps in a violation
 * provider when violations are attached. Focusing a different Command, or clearing Command focus,
 * empties the shown visits but keeps suggestedVisits, so fetchAlternativeRoute can show them
 * again.
 */
package dk.jalrolix.dispatch.gui.dayroute.alternative;

import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitTransportRouteUtil;
import dk.jalrolix.dispatch.gui.utils.ContextClearedListener;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.resource.AbstractStaticResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.RotaVisitJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ViolationJSONUtil;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class AlternativeDayRoutePlanningSuggestion extends AbstractAlternativeRoute
    implements ContextListener, ContextClearedListener {

  protected final ServiceManager serviceManager;
  /**
   * Command id of the last focused suggestion, null until one is focused; focusOn compares
   * incoming Command ids against it.
   */
  protected String commandId;
  /**
   * Creation time in epoch milliseconds, taken when the instance is constructed.
   */
  protected final long initiated = System.currentTimeMillis();
  /**
   * Stays null until a focused suggestion carries a "violations" property, so getViolationProvider
   * returns null before that.
   */
  private AbstractStaticResourceProvider<Violation> violationProvider;
  /**
   * Starts as an empty immutable list, so fetchAlternativeRoute before any focus shows no visits.
   */
  private List<ServiceVisit> suggestedVisits = List.of();

  public AlternativeDayRoutePlanningSuggestion(
      String resourceId,
      LocalDate day,
      ServiceManager serviceManager,
      DisplayedVisitTransportRouteUtil transportRouteUtil) {
    super(
        resourceId,
        day,
        serviceManager.getGeoDistanceService(),
        serviceManager.getPropertyService(),
        transportRouteUtil);
    this.serviceManager = serviceManager;
    // dispose removes both registrations; the two calls must stay paired with it.
    serviceManager.addContextListener(this);
    serviceManager.addContextClearedListener(this);
  }

  @Override
  public AlternativeRouteType getAlternativeCalendarType() {
    return AlternativeRouteType.PlanningSuggestion;
  }

  /**
   * Wraps the fixed list in a static provider backed by the validation service, which is cast to
   * ResourceBySourceService.
   */
  protected synchronized void setAlternativeViolations(List<Violation> violations) {
    this.violationProvider =
        AbstractStaticResourceProvider.getStaticResourceProvider(
            (ResourceBySourceService) serviceManager.getValidationService(), violations);
  }

  @Override
  public ResourceByDateProvider<Violation> getViolationProvider() {
    return violationProvider;
  }

  @Override
  public void fetchAlternativeRoute() {
    // Fetches nothing new: it shows the last decoded suggestion again, which also brings it back
    // after focus was cleared.
    setAlternativeServiceVisit(suggestedVisits);
  }

  @Override
  public void dispose() {
    serviceManager.removeContextListener(this);
    serviceManager.removeContextClearedListener(this);
  }

  @Override
  public void focusCleared(Class<? extends AbstractResource> resourceType) {
    // Only clearing Command focus empties the view; other resource types leave it unchanged.
    if (Command.class.equals(resourceType)) {
      setAlternativeServiceVisit(List.of());
    }
  }

  @Override
  public void focusOn(AbstractResource r, LocalDate date) {
    if (r instanceof Command) {
      // Objects.equals also treats two nulls as equal, so the same command keeps the suggestion
      // shown, while a different command empties the visits.
      if (!Objects.equals(((Command) r).getId(), commandId)) {
        setAlternativeServiceVisit(List.of());
      }
    } else if (r instanceof PlanningSuggestion) {
      try {
        // The id is set before parsing, so if decoding throws, commandId already points at the new
        // suggestion while the old visits stay shown.
        commandId = ((PlanningSuggestion) r).getCommandId();
        List<ServiceVisit> visits = new ArrayList<>();
        // Rota-derived visits come first in the list, then calendar visits.
        visits.addAll(getRotaVisits(r));
        visits.addAll(getVisits(r));
        suggestedVisits = visits;
        this.setAlternativeServiceVisit(suggestedVisits);
        // Without this property the provider from an earlier suggestion is kept.
        if (r.getProperty("violations") != null) {
          JSONObject jsonViolations = new JSONObject(r.getProperty("violations"));
          List<Violation> violations = new ViolationJSONUtil().getResourcesFromJSON(jsonViolations);
          setAlternativeViolations(violations);
        }
      } catch (JSONException | ParseException e) {
        // Decoding errors are printed and swallowed; if only the violations fail to parse, the new
        // visits stay shown with the old provider.
        e.printStackTrace();
      }
    }
  }

  private List<ServiceVisit> getVisits(AbstractResource r) throws JSONException, ParseException {
    // An absent property yields an empty list.
    String visitEncoding = r.getProperty("calendarVisits");
    if (visitEncoding != null) {
      JSONObject jsonVisits = new JSONObject(visitEncoding);
      return new ServiceVisitJSONUtil(
              this.serviceManager.getCustomerService(),
              this.serviceManager.getServiceAgreementService())
          .getResourcesFromJSON(jsonVisits);
    }
    return List.of();
  }

  private List<ServiceVisit> getRotaVisits(AbstractResource r) throws JSONException, ParseException {
    String rotaVisitEncoding = r.getProperty("rotaVisits");
    if (rotaVisitEncoding != null) {
      JSONObject jsonRotaVisits = new JSONObject(rotaVisitEncoding);
      // Built once and shared by every expanded date below.
      RotaVisitFamilyUtil rotaFamilyUtil =
          new RotaVisitFamilyUtil((ResourceBySourceProvider) serviceManager.getRota());
      // datesUntil excludes its end date, so expansion covers today plus the next 41 days; 3 rota
      // visits give at most 3 × 42 = 126 visits before deleted ones are dropped.
      List<RotaVisit> rotaVisits =
          new RotaVisitJSONUtil(
                  (ResourceProvider) serviceManager.getCustomerService(),
                  (ResourceProvider) serviceManager.getServiceAgreementService())
              .getResourcesFromJSON(jsonRotaVisits);
      // Expand the rota visits into concrete, non-deleted visits for each of the next 42 days
      return LocalDate.now()
          .datesUntil(LocalDate.now().plusDays(42))
          .map(date -> rotaVisits.stream()
                  .map(RepeatedServiceVisit::createRepeatedVisit)
                  .map(
                      rv ->
                          rv.getServiceVisit(
                              date,
                              this.serviceManager.getServiceAgreementService(),
                              this.serviceManager.getRouteService(),
                              this.serviceManager.getRouteCalendar(),
                              rotaFamilyUtil))
                  .filter(v -> !v.isDeleted()))
          .flatMap(Function.identity())
          .toList();
    }
    return List.of();
  }
}
