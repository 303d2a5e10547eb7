/*
 * Keeps a per-source visit profile current. It listens for changes to service visits, rota visits
 * and service agreements, stores each change as deltas on the source's activity log, and asks for
 * a recalculation command. The command handler later runs doCommandRecalculateVisitProfile on the
 * activity log. That method chooses a full, partial or no recalculation, extends the date range
 * when it ends too early, and writes the encoded profile back while clearing the deltas and the
 * recalc-all flag. Subclasses decide which profile a resource counts in and which activity-log
 * source type holds the profiles. The rule is active only while the visit profile feature is
 * enabled.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.command.ResourceCommandHandler;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.util.Retry;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class VisitProfileEventRule extends AbstractResourceEventRule {
    protected final Logger log = Logger.getLogger(this.getClass().getName());

    private final ActivityLogService activityLogService;
    private final FeatureConfigurationMonitor visitProfileFeature;

    protected VisitProfileUtil profileUtil;
    private final ProfileEncoder profileEncoder;
    private final VisitProfileCommandUtil visitProfilecommandUtil;
    private final ResourceCommandHandler<ActivityLog> visitProfileCommandHandler;
    /**
     * The delta count a source must exceed before an event asks for a recalculation. It is read
     * from the feature configuration each time and defaults to 20.
     */
    private final PropertySetValueMonitor<Integer> recalculateOnDeltaCount;

    //forward calendar changes to activity log
    private ResourceEventHandler<ServiceVisit> serviceVisitHandler = (source, e) -> {
        ServiceVisit v = e.getValue().getResource();
        ServiceVisit prev = e.getPreviousVersion();
        String profileId = getProfileId(v);
        // Only visits owned by the calendar count. The conditions short-circuit, so getDelta runs
        // only when updateProfile reports a relevant change.
        if (v.getCurrentOwner().equals(ServiceVisit.Origin.Calendar) && profileId != null && profileUtil.calculateProfile(profileId) && updateProfile(prev, v)) {
            Collection<VisitProfileDelta> deltas = profileUtil.getDelta(prev, v);

            requestProfileRecalculation(profileId, VisitProfileDelta.getDeltaId(v), deltas);

        }

    };

    private ResourceEventHandler<RotaVisit> rotaVisitHandler = (source, e) -> {
        RotaVisit rv = e.getUpdated();
        RotaVisit prev = e.getPreviousVersion();
        String profileId = getProfileId(rv);
        if (profileId != null && profileUtil.calculateProfile(profileId) && updateProfile(prev, rv)) {
            Collection<VisitProfileDelta> deltas = profileUtil.getDelta(prev, rv);

            requestProfileRecalculation(profileId, VisitProfileDelta.getDeltaId(rv), deltas);

        }

    };

    private ResourceEventHandler<ServiceAgreement> serviceAgreementHandler = (source, event) -> {
        ServiceAgreement prev = event.getPreviousVersion();
        ServiceAgreement updated = event.getValue().getResource();
        String profileId = getProfileId(updated);
        // A change needs a previous version, so a newly created agreement never asks for a
        // recalculation.
        if (prev != null && profileId != null && profileUtil.calculateProfile(profileId)) {
            Collection<VisitProfileDelta> deltas = profileUtil.getDelta(prev, updated);
            requestProfileRecalculation(profileId, VisitProfileDelta.getDeltaId(updated), deltas);
        }
    };

    public VisitProfileEventRule(final PropertyService propertyService, RouteService routeService, CustomerService customerService, DayRouteService dayRouteService,
                                 ServiceVisitService routeCalendar, Rota rota, ServiceAgreementService serviceAgreementService, final ActivityLogService activityLogService,
                                 VisitProfileUtil profileUtil, ProfileEncoder profileEncoder, VisitProfileCommandUtil commandUtil) {

        this.activityLogService = activityLogService;
        this.visitProfileFeature = VisitProfileUtil.getFeatureConfigurationMonitor(propertyService);
        this.recalculateOnDeltaCount = visitProfileFeature.getIntegerParameterMonitor("recalculateOnDeltaCount", 20);

        this.profileUtil = profileUtil;
        this.profileEncoder = profileEncoder;
        this.visitProfilecommandUtil = commandUtil;
        // The handler acts on ActivityLog resources as the service user and calls
        // doCommandRecalculateVisitProfile for each requested command.
        this.visitProfileCommandHandler = new ResourceCommandHandler<>(ActivityLog.class, activityLogService, propertyService, visitProfilecommandUtil, Version.Users.service,
                this::doCommandRecalculateVisitProfile);
    }

    @Override
    public void start() {
        super.start();
        // The command handler starts after the superclass.
        visitProfileCommandHandler.start();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // It stops after the superclass shuts down.
        visitProfileCommandHandler.stop();
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {

        // The command handler is registered next to the three event handlers, so it receives its
        // own resource events.
        return List.of(new DefaultResourceEventRuleHandler<>(ServiceVisit.class, serviceVisitHandler), new DefaultResourceEventRuleHandler<>(RotaVisit.class, rotaVisitHandler),
                new DefaultResourceEventRuleHandler<>(ServiceAgreement.class, serviceAgreementHandler),

                visitProfileCommandHandler);
    }

    @Override
    public boolean enabled() {
        return visitProfileFeature.isEnabled();
    }

    /**
     * The id of the profile a resource counts in, or null when it counts in none.
     */
    protected abstract String getProfileId(AbstractResource resource);

    /**
     * The source type of the activity logs that hold the profiles.
     */
    protected abstract Class<? extends AbstractResource> getSourceType();

    protected VisitProfileUtil getProfileUtil() {
        return profileUtil;
    }

    /**
     * Whether a change of a visit can change its profile. A new visit always can.
     */
    protected boolean updateProfile(ServiceVisit prev, ServiceVisit v) {
        return prev == null || profileUtil.changesProfile(prev, v);
    }

    protected boolean updateProfile(RotaVisit prev, RotaVisit rv) {
        return prev == null || profileUtil.changesProfile(prev, rv);
    }

    //----------------------------------------command----------------------------------------
    private void doCommandRecalculateVisitProfile(ActivityLog ac, Map<String, String> propertyUpdateMap) {
        // only customer activity logs carry a visit profile; clear everything else
        if (!ac.getSourceType().equals(getSourceType())) {
            // An activity log of another source type has its flag, its deltas and any stored
            // profile set to null in the same update.
            propertyUpdateMap.put("visitProfileRecalcAll", null);
            VisitProfileUtil.cleanDeltas(ac, propertyUpdateMap);
            propertyUpdateMap.put(profileEncoder.getPropertyId(), null);
            return;
        }
        final String customerId = ac.getSourceId();
        // Only deltas whose key passes VisitProfileDelta.recalculateProfile give dates for a
        // partial recalculation. The profile read below still replays deltas from every key.
        final Set<LocalDate> deltaDates = profileEncoder.getDeltas(ac).entrySet().stream().filter(e -> VisitProfileDelta.recalculateProfile(e.getKey())).map(Map.Entry::getValue)
                .flatMap(Collection::stream).map(VisitProfileDelta::getDate).collect(Collectors.toSet());

        // prev already has all stored deltas replayed on it.
        final VisitProfile prev = profileEncoder.getVisitProfile(ac, true);
        VisitProfile updated = null;
        // A full recalculation runs when no profile is stored or the flag reads "true" in any
        // case. A missing flag parses as false.
        if (prev == null || Boolean.parseBoolean(ac.getProperty("visitProfileRecalcAll"))) {
            updated = profileUtil.getVisitProfile(customerId);
            log.log(Level.INFO,
                    String.format("Visitprofile full recalculation, customer=%s, acitivtylog=%s, version=%d, from=%s, to=%s", ac.getSourceId(), ac.getId(), ac.getVersion().getId(),
                            updated.getFrom(), updated.getTo()));
        } else {

            if (!deltaDates.isEmpty()) {
                updated = profileUtil.recalculateVisitProfile(prev, deltaDates);
                log.log(Level.INFO,
                        String.format("Visitprofile partial recalculation, customer=%s, acitivtylog=%s, version=%d, from=%s, to=%s, dates=%s", ac.getSourceId(), ac.getId(), ac.getVersion().getId(),
                                updated.getFrom(), updated.getTo(), deltaDates.stream().map(LocalDate::toString).collect(Collectors.joining(","))));

                // These bounds are the overlap of the old and new ranges. For example, old Jan 1
                // to Mar 31 and new Feb 1 to Apr 30 give Feb 1 to Mar 31.
                final LocalDate from = VisitProfile.max(prev.getFrom(), updated.getFrom());
                final LocalDate to = VisitProfile.min(prev.getTo(), updated.getTo());
                // When the ranges don't overlap, the check is skipped. A mismatch only logs a
                // warning, and the recalculated profile is still used.
                if (!from.isAfter(to) && !prev.byDate(from, to).sameProfile(updated.byDate(from, to))) {
                    log.log(Level.WARNING, String.format("Visitprofile differs, customer=%s, acitivtylog=%s, version=%d, from=%s, to=%s", ac.getSourceId(), ac.getId(), ac.getVersion().getId(),
                            from, to));
                }

            } else {
                updated = prev;
                log.log(Level.INFO,
                        String.format("Visitprofile no recalculation, customer=%s, acitivtylog=%s, version=%d, from=%s, to=%s", ac.getSourceId(), ac.getId(), ac.getVersion().getId(),
                                updated.getFrom(), updated.getTo()));
            }

        }
        // The range is extended only when the profile ends before VisitProfileUtil.getTo(). f and
        // t keep the range from before any change, for the log line.
        if (updated.getTo().isBefore(VisitProfileUtil.getTo())) {
            LocalDate f = updated.getFrom();
            LocalDate t = updated.getTo();
            // A start earlier than VisitProfileUtil.getFrom() is cut back to it before the profile
            // is extended.
            if (updated.getFrom().isBefore(VisitProfileUtil.getFrom())) {
                updated = new VisitProfile(updated, VisitProfileUtil.getFrom(), updated.getTo());
            }

            updated = profileUtil.extendVisitProfile(updated, VisitProfileUtil.getTo());
            log.log(Level.INFO, String.format("Visitprofile extended, customer=%s, acitivtylog=%s, version=%d, fromPrev=%s, toPrev=%s, from=%s, to=%s", ac.getSourceId(), ac.getId(),
                    ac.getVersion().getId(), f, t, updated.getFrom(), updated.getTo()));
        }

        // Clearing the flag and the deltas in the same update as the new profile stops the same
        // changes from being applied twice.
        propertyUpdateMap.put("visitProfileRecalcAll", null);
        VisitProfileUtil.cleanDeltas(ac, propertyUpdateMap);
        propertyUpdateMap.put(profileEncoder.getPropertyId(), profileEncoder.encode(updated));
        return;
    }

    protected void requestProfileRecalculation(final String sourceId, String deltaId, Collection<VisitProfileDelta> deltas) {

        // Null deltas means a request without deltas, as from requestVisitProfileRecalculation. An
        // empty collection means nothing changed, so nothing is written.
        if (deltas == null || !deltas.isEmpty()) {
            try {
                final Map<String, String> updateMap = new TreeMap<>();

                // Without a delta id, the command is always requested. Otherwise it is requested
                // only past the delta threshold or when the range needs extending, but the deltas
                // are stored either way.
                if (deltaId == null || recalculateProfile(sourceId, deltaId)) {
                    visitProfilecommandUtil.setRequested(updateMap);
                }
                if (deltas != null) {
                    VisitProfileUtil.addDeltas(deltaId, deltas, updateMap);

                }

                // The activity log is dated TimeUtility.firstDate(), the same date
                // recalculateProfile reads.
                addResourcePropertiesWithRetry(getSourceType(), sourceId, TimeUtility.firstDate(), updateMap);
            } catch (Exception ex) {
                // Any failure is logged and swallowed, so event handling goes on.
                log.log(Level.WARNING, "Could not initaite visit profile recalc command, sourceId=" + sourceId, ex);
            }

        }
    }

    private void addResourcePropertiesWithRetry(final Class<? extends AbstractResource> sourceType, final String sourceId, final LocalDate date, final Map<String, String> propertyUpdateMap) {
        Retry.RetryOperation<Boolean> operation = () -> {
            // Each attempt reads the activity log again. If none exists, one is created holding
            // the update map.
            ActivityLog al = this.activityLogService.getActivityLogBySourceId(sourceType, sourceId, date);
            if (al != null) {

                // sourceType is added to the shared map only on the update path. The factory gets
                // it as an argument instead.
                propertyUpdateMap.put("sourceType", ActivityLog.encodeSourceType(sourceType));

                final VersionModifier vm = this.activityLogService.getVersionModifierFactory().getVersionModifier(al, Version.Users.service);
                vm.setPropagateException(true);
                this.activityLogService.addResourceProperties(al.getId(), propertyUpdateMap, vm);
            } else {
                al = ActivityLogFactory.createActivityLog(sourceId, date, sourceType, propertyUpdateMap);
                this.activityLogService.setResource(al, this.activityLogService.getVersionModifierFactory().getVersionModifier(al, Version.Users.service));
            }
            return true;
        };

        // The operation runs with a limit of 5. A null or false result logs a warning, and no
        // exception is thrown.
        Boolean success = Retry.executeWithLimit(operation, Retry.DEFAULT_WAIT, 5);
        if (!Optional.ofNullable(success).orElse(false)) {
            log.log(Level.WARNING, "Could not set activity log property, sourceId=" + sourceId);
        }
    }

    private boolean recalculateProfile(final String sourceId, final String deltaId) {
        final ActivityLog al = this.activityLogService.getActivityLogBySourceId(getSourceType(), sourceId, TimeUtility.firstDate());
        if (al == null) {
            // With no activity log yet, the first change always asks for a recalculation.
            return true;
        }
        final int deltaCount = VisitProfileUtil.getDeltaCount(al);
        // The comparison is strict. With the default of 20, a count of 20 does not trigger a
        // recalculation and 21 does.
        return recalculateOnDeltaCount.get() < deltaCount || VisitProfileUtil.dateExtentionNeeded(al, profileEncoder.getPropertyId());

    }

    /**
     * Asks for a recalculation of a customer's profile without deltas, so the delta threshold does
     * not apply. Nothing happens when the feature is disabled or calculateProfile returns false.
     */
    public void requestVisitProfileRecalculation(String customerId) {
        if (visitProfileFeature.isEnabled()) {
            if (profileUtil.calculateProfile(customerId)) {
                requestProfileRecalculation(customerId, null, null);
            }
        }

    }

}
