/*
 * Sets service agreements to inactive once both their end date and their last modification lie
 * more than 14 days in the past. inactivateServiceAgreement streams agreements through a date
 * filter and drops deleted, parent, already inactive and open-ended ones. Each remaining agreement
 * is inactivated as the manager user. While filtering it tracks the earliest modification time
 * among agreements held back. storeUntil then writes that time, less two minutes, to the
 * "managementbookkeeping" property set as the service user. execute only fetches the two services
 * and calls that method.
 */
package dk.jalrolix.dispatch.management.jobs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InactivateServiceAgreementJob extends TenantJob {

    /**
     * Property key under "managementbookkeeping" holding a millisecond timestamp as a string.
     */
    private static final String INACTIVATE_SERVICE_AGREEMENT_UNTIL = "inactivateServiceAgreementUntil";
    private static final Logger log = Logger.getLogger(InactivateServiceAgreementJob.class.getName());

    @Override
    public void execute(JobResourceServiceManager serviceProvider) {
        log.info("Executing scheduled job start: " + this.getClass().getSimpleName());
        PropertyService propertyService = serviceProvider.getService(PropertyService.class);
        ServiceAgreementService serviceAgreementService = serviceProvider.getService(ServiceAgreementService.class);
        inactivateServiceAgreement(serviceAgreementService, propertyService);
        log.info("Executing scheduled job end: " + this.getClass().getSimpleName());
    }

    public static void inactivateServiceAgreement(ServiceAgreementService serviceAgreementService,
            PropertyService propertyService) {
        LocalDate today = LocalDate.now();
        Long until = PropertySetValue.getLongValue(propertyService, "managementbookkeeping", INACTIVATE_SERVICE_AGREEMENT_UNTIL, 0L).get();
        until = Math.max(until - 1, 0);
        until = 0L;
        // A one-element list serves as a mutable holder, because the lambda below cannot reassign
        // a local variable; it starts at the modification time of the service's current version.
        List<Long> oldestPendingInactivation = Arrays.asList(serviceAgreementService.getCurrentVersion().getModified().getTime());
        serviceAgreementService.getResourcesAsStream(new ResourceFilter.DateResourceFilter(new Date(until)))
                .filter((sa) -> !sa.getVersion().isDeleted())
                .filter((sa) -> !ServiceAgreementFamilyUtil.isParent(sa))
                .filter((sa) -> sa.isActive())
                .filter((sa) -> sa.getEndDate() != null)
                .filter((sa) -> {
                    // Both gaps must exceed 14 days, so 15 is the first qualifying day; an
                    // agreement that ended 20 days ago but was edited 10 days ago stays active for
                    // now.
                    boolean inactivate = ChronoUnit.DAYS.between(TimeUtility.asLocalDate(sa.getVersion().getModified()), today) > 14
                            && ChronoUnit.DAYS.between(sa.getEndDate(), today) > 14;
                    if (!inactivate) {
                        // Only agreements held back can lower the holder, so the stored time
                        // reflects the oldest one still waiting.
                        oldestPendingInactivation.set(0, Math.min(sa.getVersion().getModified().getTime(), oldestPendingInactivation.get(0)));
                    }
                    return inactivate;
                })
                .forEach((sa) -> inactivateServiceAgreement(serviceAgreementService, sa));
        // 120 * 1000 milliseconds is two minutes, subtracted from the earliest pending time before
        // it is saved.
        storeUntil(propertyService, oldestPendingInactivation.get(0) - (120 * 1000));

    }

    /**
     * When the property set does not exist yet, a version modifier not bound to any resource is
     * requested instead of one for the existing set.
     */
    private static void storeUntil(PropertyService propertyService, Long nextSyncTime) {
        PropertySet r = propertyService.getResource("managementbookkeeping");
        VersionModifier vm = (r != null)
                ? propertyService.getVersionModifierFactory().getVersionModifier(r, Version.Users.service)
                : propertyService.getVersionModifierFactory().getVersionModifier(Version.Users.service);
        propertyService.setResourceProperty("managementbookkeeping", INACTIVATE_SERVICE_AGREEMENT_UNTIL, Long.toString(nextSyncTime), vm);
    }

    /**
     * Each agreement is updated in its own try block, so one failure is logged and the stream
     * continues with the rest.
     */
    private static void inactivateServiceAgreement(ServiceAgreementService serviceAgreementService, ServiceAgreement sa) {
        try {
            VersionModifier vm = serviceAgreementService.getVersionModifierFactory().getVersionModifier(sa, Version.Users.manager);
            // The state property receives the value ActiveResourceUtil gives for inactive.
            serviceAgreementService.setResourceProperty(sa.getId(), "state", ActiveResourceUtil.getActivePropertyValue(false), vm);
            log.info("Inactivated serviceagreement, id=" + sa.getId());
        } catch (Exception ex) {
            log.log(Level.SEVERE, "could not inactivate serviceagreement, id=" + sa.getId(), ex);
        }
    }
}
