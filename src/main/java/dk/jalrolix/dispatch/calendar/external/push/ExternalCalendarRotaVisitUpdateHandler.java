/*
 * Keeps an external calendar in step with rota visit changes. Outside legacy mode, a pre-update
 * rule registered on the rota marks a visit as requested when it needs a delete or an update. The
 * post-update handler then acts only on visits that carry that mark: it cleans or updates the
 * calendar and marks the command done. In legacy mode the handler decides and pushes directly.
 * Each event also prunes old date-specific properties, may signal a slave visit's master, and runs
 * inform sync when the state changed.
 */
package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.resource.ExternalSyncCommandUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaInformCommandUtil;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCalendarRotaVisitUpdateHandler implements ResourceEventHandler<RotaVisit> {
    /**
     * Runs before each rota visit update. The properties it returns mark the visit as requested,
     * and handle later checks that mark with isRequested, so without this rule the non-legacy path
     * pushes nothing.
     */
    PreResourceUpdateRule<RotaVisit> preUpdateRule = new PreResourceUpdateRule<RotaVisit>() {
        @Override
        public String getId() {
            return "externalSync";
        }

        @Override
        public boolean enabled() {
            // Turned off in legacy mode, where updateExternalCalenderLegacy makes the same
            // decision after the update instead.
            return !factory.useLegacySync();
        }

        @Override
        public Map<String, String> apply(RotaVisit prev, RotaVisit update) {
            // Returns an empty map when neither a delete nor an update is needed, so the visit
            // gets no request mark.
            if (shouldApplyRule(prev, update)) {
                Map<String, String> prop = new TreeMap<>();
                externalCommandUtil.setRequested(prop);
                return prop;
            }

            return Map.of();
        }

        private boolean shouldApplyRule(RotaVisit prev, RotaVisit update) {
            return deleteNeeded(update) || updateNeeded(prev, update);
        }
    };
    protected Logger log = Logger.getLogger(getClass().getName());
    private ExternalCalendar factory;
    private Rota rota;
    /**
     * Shared by the rule, which sets the requested mark, and the handler, which reads it and sets
     * the done mark.
     */
    private ExternalSyncCommandUtil<RotaVisit> externalCommandUtil = new ExternalSyncCommandUtil<>();

    public ExternalCalendarRotaVisitUpdateHandler(ExternalCalendar factory, Rota rota) {
        this.factory = factory;
        this.rota = rota;
        // Registered only after factory is assigned, because the rule's enabled and apply read
        // factory and the field initializers run before this constructor body.
        rota.addPreUpdateRule(preUpdateRule);
    }

    @Override
    public void handle(Object source, VersionUpdateEvent<RotaVisit> e) {
        RotaVisit prev = e.getPreviousVersion();
        RotaVisit v = e.getValue().getResource();
        // Both maps are added to the event's property update; pruning comes first and does not
        // depend on the sync outcome.
        e.addPropertyUpdate(pruneOldDateSpecificProperties(v));
        e.addPropertyUpdate(updateExternalCalender(prev, v));
    }

    /**
     * Maps every date-specific property dated strictly before yesterday to null. If today is day
     * 10, yesterday is day 9: a property for day 8 is pruned, while day 9 and later are kept. With
     * nothing to prune the map is empty.
     */
    public static Map<String, String> pruneOldDateSpecificProperties(RotaVisit v){
        Map<String, String> propertyUpdate = new HashMap<>();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        RepeatedServiceVisit.getDateSpecificPropertyDates(v).stream()
            .filter(d -> d.isBefore(yesterday))
            .map(RepeatedServiceVisit::getDateSpecificPropertiesId)
            .forEach(d -> propertyUpdate.put(d, null));
        return propertyUpdate;
    }

    private Map<String, String> updateExternalCalender(RotaVisit prev, RotaVisit rv) {
        // Runs first and in both modes, though it only requests a master command outside legacy
        // mode.
        updateMasterVisit(prev, rv);

        Map<String, String> prop = new HashMap<>();
        try {
            if (factory.useLegacySync()) {
                prop.putAll(updateExternalCalenderLegacy(prev, rv));
            }
            else{
                // Acts only on visits the pre-update rule marked, without rechecking updateNeeded.
                // setDone is called even when the visit is ignored and no calendar call is made,
                // unless a calendar call throws first.
                if (externalCommandUtil.isRequested(rv)){
                    if (deleteNeeded(rv)) {
                        prop.putAll(factory.cleanCalendar(rv));
                    } else if (!ignore(rv)){
                        prop.putAll(factory.updateCalendar(prev, rv));
                    }
                    externalCommandUtil.setDone(prop);
                }
            }

            // Inform sync runs in both modes, but only for updates of existing visits (prev not
            // null).
            if (prev != null && RotaInformCommandUtil.hasStateChanged(prev, rv)) {
                prop.putAll(factory.handleInformSync(prev, rv));
            }


        } catch (IOException e) {
            // The failure is not rethrown: its message is stored as a property, and entries added
            // to prop before the failure are still returned.
            log.log(Level.SEVERE, "Could not update external calendar. visitId=" + rv.getId(), e);
            prop.put("curaError", ExternalResource.getErrorMessage(e));
        }
        return prop;
    }

    /**
     * Updates the master visit of visit.
     */
    private void updateMasterVisit(RotaVisit prev, RotaVisit v) {
        // Only existing, non-deleted slave visits whose route changed signal their master, by
        // requesting a command on the master with a modifier built from the master and the slave's
        // version. A master that the rota does not return is skipped.
        if (prev != null && !v.isDeleted()) {
            if (SlaveVisitRule.isSlaveVisit(v)) {
                if (RotaVisitUtil.changeOfRoute(prev, v)) {
                    // Signal change to the master visit.
                    RotaVisit master = rota.getResource(SlaveVisitRule.getMasterVisit(v));
                    if (master != null && !factory.useLegacySync()) {
                        externalCommandUtil.requestCommand(rota, master.getId(), rota.getVersionModifierFactory().getVersionModifier(master,
                                v.getVersion()));
                    }
                }
            }
        }
    }

    /**
     * Same delete-before-update order as the rule: a deleted or child visit with external
     * references is cleaned, otherwise a needed update is pushed; when neither applies the map
     * stays empty.
     */
    private Map<String, String> updateExternalCalenderLegacy(RotaVisit prev, RotaVisit rv) throws IOException {
        Map<String, String> prop = new HashMap<>();
        if (deleteNeeded(rv)) {
            prop.putAll(factory.cleanCalendar(rv));
        } else if (updateNeeded(prev, rv)) {
                prop.putAll(factory.updateCalendar(prev, rv));
        }
        return prop;
    }

    private static boolean ignore(RotaVisit updated) {
        return updated.isDeleted() ||  //Ignore deleted visits
                RotaVisitFamilyUtil.isChild(updated); // Ignore child visits
    }

    private boolean deleteNeeded(RotaVisit updated) {
        return ignore(updated) && // Updates of deleted and child visits only matter when the visit has an external reference, i.e. was previously updated.
                ExternalResourceUtil.hasExternalReferences(updated);
    }

    /**
     * A new visit (prev null) always needs an update unless it is ignored. Otherwise any one
     * change is enough, and a parent always qualifies so that its children are rechecked.
     * hasSyncErrors sits behind || so it is read only when no change was found, which lets a visit
     * with a stored error be pushed again.
     */
    private boolean updateNeeded(RotaVisit prev, RotaVisit updated) {
        if (ignore(updated))
            return false;

        if (prev == null)
            return true;

        boolean needed = false;
        needed |= RotaVisitFamilyUtil.isParent(updated); // Check children when there are changes of parent
        needed |= changedProperties(prev, updated);
        needed |= !VisitMode.sameVisitMode(prev, updated);
        needed |= !ResourceFamilyUtil.sameChildren(prev, updated); // Check for changes of child ids
        needed |= !SlaveVisitRule.sameSlaves(prev, updated);
        needed |= RotaUtil.changedDeviationDays(prev, updated);
        needed |= RotaVisitUtil.wasMoved(prev, updated);
        needed |= ResourceFamilyUtil.leavesFamily(prev, updated);
        needed = needed || hasSyncErrors(updated);

        return needed;
    }

    private boolean hasSyncErrors(RotaVisit updated) {
        return ExternalResource.hasErrorMessage(updated) ||
                ExternalResourceUtil.hasDateSpecificErrorMessage(updated);
    }

    /**
     * Only adhocDesc is compared; changes to other properties do not trigger an update on their
     * own.
     */
    private boolean changedProperties(RotaVisit prev, RotaVisit updated) {
        return !Objects.equals(updated.getProperty("adhocDesc"), prev.getProperty("adhocDesc"));
    }
}
