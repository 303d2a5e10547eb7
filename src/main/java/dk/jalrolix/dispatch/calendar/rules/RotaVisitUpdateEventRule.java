/*
 * Reacts to rota visit updates in which a non-deleted rota visit changes route but keeps its
 * anchor date, by rewriting the service visits generated from it. The rewrites go into one
 * ResourceTransaction, which is handed to transactionHandler. A service visit already on the new
 * route and its rota date only gets originRoute updated. Any other visit goes through
 * insertVisitMove, which adds a deleted entry at the new route and rota date, then a modified
 * entry at the visit's own position. Version and storage failures from the handler are logged, not
 * rethrown.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RotaVisitUpdateEventRule extends AbstractResourceEventRule {
  private final Logger log = Logger.getLogger(getClass().getName());

  private final Function<RotaVisit, List<ServiceVisit>> rotaVisitToServiceVisit;
  private final ServiceVisitService serviceVisitService;

  /**
   * Receives every transaction built here; the functional interface below lets it throw
   * StorageException.
   */
  private TransactionConsumer transactionHandler;
  // rule event handlers
  final private ResourceEventHandler<RotaVisit> rotaVisithandler = (e, v) -> handleServiceVisit(v);

  public RotaVisitUpdateEventRule(
      ServiceVisitService serviceVisitService,
      Function<RotaVisit, List<ServiceVisit>> rotaVisitToServiceVisit,
      TransactionConsumer transactionHandler) {
    this.rotaVisitToServiceVisit = rotaVisitToServiceVisit;
    this.serviceVisitService = serviceVisitService;
    this.transactionHandler = transactionHandler;
  }

  @Override
  public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
    return List.of(new DefaultResourceEventRuleHandler<RotaVisit>(RotaVisit.class, rotaVisithandler));
  }

  private void handleServiceVisit(VersionUpdateEvent<RotaVisit> e) {
    RotaVisit prev = e.getPreviousVersion();
    RotaVisit rv = e.getUpdated();

    // New rota visits and deletions are ignored.
    if (prev != null && !rv.isDeleted()) {
      ResourceTransaction<ServiceVisit> transaction = new ResourceTransaction<>();
      // Only a route change on an unchanged anchor date adds entries; otherwise the transaction
      // stays empty but is still passed to the handler.
      if (prev.getAnchorDate().equals(rv.getAnchorDate()) && !prev.getRoute().equals(rv.getRoute())) {
        insertDeletionWhenRotaVisitMovedOnSameDay(prev, rv, transaction);
      }

      try {
        transactionHandler.accept(transaction);
      } catch (VersionException | StorageException ex) {
        log.log(Level.SEVERE, "Could not complete transaction for rotaVisit=" + rv.getId(), ex);
      }
    }
  }

  private void insertDeletionWhenRotaVisitMovedOnSameDay(RotaVisit prev, RotaVisit rv,
      ResourceTransaction<ServiceVisit> transaction) {
    List<ServiceVisit> exsistingVisits = rotaVisitToServiceVisit.apply(rv);
    for (ServiceVisit sv : exsistingVisits) {
      // Every rewritten visit records the rota visit's new route as originRoute.
      Map<String, String> propertyUpdate = Map.of("originRoute", rv.getRoute());

      VersionModifier vm = serviceVisitService.getVersionModifierFactory().getVersionModifier(sv, rv.getVersion());
      // The rota date is derived from the service visit's id, not from its current date.
      LocalDate date = ServiceVisit.getRotaDate(sv.getId());
      // If the visit already sits on the new route on its rota date, it is only updated in place
      // with the merged property.
      if (sv.getRouteId().equals(rv.getRoute()) && sv.getDate().equals(date)) {
        Version version = getVersion(vm, Version.State.Modified);

        ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, sv, ResourceUtil.mergeProperties(sv.getProperties(), propertyUpdate),
            version);
        transaction.add(updated, sv, vm, Version.State.Modified);
      } else {
        // Combines the rota date with the previous rota visit's when to place the deleted entry.
        WhenDate originWhen = new WhenDate(date, prev.when());
        insertVisitMove(sv, rv.getRoute(), originWhen, propertyUpdate, vm, transaction);
      }
    }
  }

  /**
   * Adds two chained entries. First comes a copy of the visit at fromRoute and when, carrying a
   * Deleted-state version and recorded against the visit itself. Second comes the visit with
   * propertyUpdate merged over its own properties, recorded with the first copy as its previous
   * version and no modifier.
   */
  protected static void insertVisitMove(ServiceVisit visit, String fromRoute, WhenDate when, Map<String, String> propertyUpdate,
      VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
    // insert visit at from
    Version v1Version = getVersion(modifier, Version.State.Deleted);
    ServiceVisit v1 = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visit, fromRoute, when, visit.getProperties(),
        v1Version);
    transaction.add(v1, visit, modifier, Version.State.Modified);

    // update visit at new position
    Map<String, String> prop = new HashMap<>(visit.getProperties());
    // Later keys win, so propertyUpdate overrides the visit's existing values, such as
    // originRoute.
    prop.putAll(propertyUpdate);

    Version v2Version = getVersion(modifier, Version.State.Modified);
    ServiceVisit v2 = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visit, prop, v2Version);

    // The second entry chains on v1 rather than on the stored visit.
    transaction.add(v2, v1, null, Version.State.Modified);
  }

  /**
   * Builds a version with id 0 and the current time, taking the editor and the tentative flag from
   * the modifier.
   */
  private static Version getVersion(VersionModifier modifier, Version.State state) {
    return new Version(0L, new Date(), modifier.getNewEditor(), state, modifier.isTentative());
  }

  @FunctionalInterface
  public interface TransactionConsumer {
    public void accept(ResourceTransaction<ServiceVisit> transaction) throws StorageException;
  }
}
