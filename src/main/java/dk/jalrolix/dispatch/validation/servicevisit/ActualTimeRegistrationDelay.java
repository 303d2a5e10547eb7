/*
 * Flags a calendar-owned service visit whose actual time was saved more than a configured number
 * of minutes after the end of that actual time. The rule is active only while the configured
 * allowed delay is positive. It is re-run only when a newer version changes the actual time.
 * calculate then walks the visit's version history back to the newest version that changed the
 * actual time, and warns only if that version was itself saved late. A later edit that leaves the
 * actual time alone therefore does not raise the warning by itself.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.validation.Severity;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.version.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Rule which triggers if it is detected that the actual time of a service visit
 * has been registered with a delay to the actual time of the visit.
 * 
 */
public class ActualTimeRegistrationDelay extends AbstractServiceVisitValidator {
    private static final String PROPERTY_ALLOWED_DELAY = "ServiceVisitValidator.AllowedActualTimeRegistrationDelay";

    private PropertySetValueMonitor<Integer> allowedDelay;

    // Injected
    private ResourceProvider<ServiceVisit> serviceVisitProvider;

    public ActualTimeRegistrationDelay(PropertyService propertyService,
            ResourceProvider<ServiceVisit> serviceVisitProvider) {
        // The allowed delay is in minutes and defaults to 0, so the rule stays off until the
        // property is set.
        allowedDelay = PropertySetValueMonitor.getIntegerValueMonitor(propertyService,
                "validationConfiguration", PROPERTY_ALLOWED_DELAY, 0);
        this.serviceVisitProvider = serviceVisitProvider;
    }

    @Override
    public boolean isEnabled() {
        // A zero or negative allowed delay disables the rule.
        return allowedDelay.get() > 0;
    }

    @Override
    public boolean includeResource(ServiceVisit resource) {
        // Replaces the base filter, so parent visits and ad hoc visits are checked here too, as
        // long as the calendar owns them.
        return resource.getCurrentOwner() == ServiceVisit.Origin.Calendar;
    }

    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // A first version (prev is null) never triggers this rule; only a change of actual time
        // between two versions does.
        return prev != null && actialTimeChanged(prev, current);
    }

    private boolean actialTimeChanged(ServiceVisit prev, ServiceVisit current) {
        // Objects.equals lets a change from no actual time to some actual time, or back, count as
        // a change.
        return !Objects.equals(ServiceVisitUtil.getVisitWhenActual(prev),
                ServiceVisitUtil.getVisitWhenActual(current));
    }

    private boolean delayedRegistration(ServiceVisit visit) {
        if (allowedDelay.get() > 0 && ServiceVisitUtil.getVisitWhenActual(visit) != null) {
            WhenDate actualWhen = new WhenDate(visit.getDate(),
                    ServiceVisitUtil.getVisitWhenActual(visit));
            // The gap between the version's modification time and the end of the actual interval
            // is cut to whole minutes. For example, an actual end of 10:00 and a save at 10:45:30
            // gives 45. A save before the end gives a negative value and never counts as late.
            long timeDiffMinutes = (visit.getVersion().getModified().getTime()
                    - actualWhen.getEndTimePreserveDurationOnDayLightSavingTranistion()
                            .getTime()) / 60000;
            // The comparison is strict, so a save exactly the allowed number of minutes after the
            // end passes.
            return timeDiffMinutes > allowedDelay.get();
        }
        return false;
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();
        if (delayedRegistration(visit)) {
            // Find the latest version in the version stream where the actual time changed
            List<ServiceVisit> history = serviceVisitProvider.getResourceHistory(visit.getId())
                    .stream().sorted(Version::compare).toList();

            // The loop treats the last element as the newest version and steps back while
            // neighbouring versions share the same actual time. Example: in versions 0..3, if only
            // 0→1 changed the actual time, i goes 3, 2, 1 and stops at 1.
            int i = history.size() - 1;
            while (i > 0 && !actialTimeChanged(history.get(i - 1), history.get(i))) {
                i--;
            }
            // Check that this is the version which initially got the delayed actual
            if (i > 0 && delayedRegistration(history.get(i))) {
                Violation vi = new ViolationImpl(SubType.Visit_DelayedActualTimeRegistration,
                        visit.getId(), getDate(visit), Severity.Warning);
                violations.add(vi);
            }
        }
        return violations;
    }

}
