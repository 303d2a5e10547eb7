/*
 * Resyncs rota visits with an external calendar when a service agreement is created or its active
 * or inactive periods change. A parent agreement passes the change on to its children. For each
 * agreement, every rota visit sourced from it is synced, plus the parents of its child visits when
 * the periods changed. Outside legacy mode each sync is requested as a rota command with a retry
 * and a fallback to the direct legacy push; in legacy mode the calendar is updated directly and
 * the result is written back.
 */
package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.resource.ExternalSyncCommandUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.util.ConstantWait;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCalendarServiceAgreementUpdateHandler implements ResourceEventHandler<ServiceAgreement> {
    protected Logger log = Logger.getLogger(getClass().getName());
    private ExternalCalendar factory;
    private ExternalSyncCommandUtil<RotaVisit> externalRotaVisitCommandUtil = new ExternalSyncCommandUtil<>();
    private Rota rota;
    private ServiceAgreementService serviceAgreementService;

    public ExternalCalendarServiceAgreementUpdateHandler(ExternalCalendar factory, Rota rota, ServiceAgreementService serviceAgreementService) {
        this.factory = factory;
        this.rota = rota;
        this.serviceAgreementService = serviceAgreementService;
    }

    @Override
    public void handle(Object source, VersionUpdateEvent<ServiceAgreement> e) {
        ServiceAgreement prev = e.getPreviousVersion();
        ServiceAgreement sa = e.getValue().getResource();

        if (updateNeeded(prev, sa)) {
            // Despite its name, the flag is also true when the start or end date changed. It is
            // false for a new agreement, since both checks return false when prev is null, so a
            // new agreement does not reach parent visits.
            boolean changedInactivePeriod = changedInactivePeriod(prev, sa) || changedActivePeriod(prev, sa);
            if (ServiceAgreementFamilyUtil.isParent(sa)) {
                ServiceAgreementFamilyUtil util = new ServiceAgreementFamilyUtil(serviceAgreementService);
                // Children get the parent's flag, not one computed from their own changes.
                util.getChildren(sa).forEach(child -> updateExternalCalender(child, changedInactivePeriod));
            }
            updateExternalCalender(sa, changedInactivePeriod);
        }
    }

    private void updateExternalCalender(ServiceAgreement sa, boolean changedInactivePeriod) {
        // Visits are taken from the rota by agreement source, so an agreement without visits leads
        // to no sync.
        List<RotaVisit> visits = rota.getResourcesBySource(ServiceAgreement.class, sa.getId());
        visits.forEach(this::updateExternalCalender);

        if (changedInactivePeriod) {
            // Only update parents when the inactive or active periods of the SA change.
            RotaVisitFamilyUtil familyUtil = new RotaVisitFamilyUtil(rota);
            // A parent shared by several child visits is synced once per child, and a child
            // without a parent is skipped.
            visits.stream()
                    .filter(ResourceFamilyUtil::isChild)
                    .map(familyUtil::getParent)
                    .filter(Objects::nonNull)
                    .forEach(this::updateExternalCalender);

        }
    }

    private void updateExternalCalender(RotaVisit rv) {
        if (factory.useLegacySync()) {
            updateExternalCalenderLegacy(rv);
        } else if (factory.acceptUpdate(rv, rv)) {

            Consumer<RotaVisit> operation = ru -> {
                VersionModifier vm = rota.getVersionModifierFactory().getVersionModifier(ru, Version.Users.sync);
                // Exceptions are set to propagate, so a failed request throws out of operation
                // instead of ending inside the modifier.
                vm.setPropagateException(true);
                externalRotaVisitCommandUtil.requestCommand(rota, ru.getId(), vm);
            };

            Runnable retry = () -> {
                // The retry rereads the visit from the rota so that it works on the current
                // version, and it checks acceptance again because the visit may have changed since
                // the first try.
                RotaVisit ru = rota.getResource(rv.getId());
                if (factory.acceptUpdate(ru, ru)) {
                    operation.accept(ru);
                }
            };

            // The direct legacy push is passed as the fallback, together with the visit id and the
            // logger.
            externalRotaVisitCommandUtil.retryCommand(
                    () -> operation.accept(rv),
                    retry,
                    new ConstantWait(0),
                    2,
                    ()-> updateExternalCalenderLegacy(rv),
                    rv.getId(),
                    log
            );
        }
    }

    private void updateExternalCalenderLegacy(RotaVisit rv) {
        Map<String, String> propertyUpdateMap = new TreeMap<>();
        try {
            // No previous version is passed. On IOException the map stays empty, so nothing is
            // written back.
            propertyUpdateMap = factory.updateCalendar(null, rv);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not update external calendar. visitId=" + rv.getId(), e);
        }
        // Only a non-empty result is stored, as a sync-user change on the visit.
        if (!propertyUpdateMap.isEmpty()) {
            rota.addResourceProperties(
                    rv.getId(),
                    propertyUpdateMap,
                    rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.sync));
        }
    }

    private boolean updateNeeded(ServiceAgreement prev, ServiceAgreement updated) {
        // A new agreement (prev null) always counts as needing an update.
        return prev == null ||
                changedInactivePeriod(prev, updated) ||
                changedActivePeriod(prev, updated);
    }

    private boolean changedActivePeriod(ServiceAgreement prev, ServiceAgreement updated) {
        // Start and end dates are compared null-safely.
        return prev != null && (
                !Objects.equals(prev.getStartDate(), updated.getStartDate()) ||
                !Objects.equals(prev.getEndDate(), updated.getEndDate()));
    }

    private boolean changedInactivePeriod(ServiceAgreement prev, ServiceAgreement updated) {
        return prev != null && !Objects.equals(prev.getProperty("inactivePeriods"),
                updated.getProperty("inactivePeriods"));
    }
}
