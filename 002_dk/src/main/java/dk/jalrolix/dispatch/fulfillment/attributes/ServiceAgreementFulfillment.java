/*
 * Turns a service agreement's activity log into a fulfillment value for display. getAttribute
 * decodes the log through FulfillmentJSON and wraps the result so that its toString gives a short
 * printable summary. The tooltip and the background colour each call getAttribute again and build
 * on that value. Child agreements of a family get no value, tooltip, colour or raw resource.
 * startRefreshMonitor hooks into the log service's resource-updated event, so every updated log
 * triggers a refresh of the resource it came from.
 */
package dk.jalrolix.dispatch.fulfillment.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.attributes.AbstractActivityLogAttribute;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.fulfillment.FulfillmentJSON;
import dk.jalrolix.dispatch.fulfillment.FulfillmentRota;
import dk.jalrolix.dispatch.fulfillment.FulfillmentRotaUtil;
import dk.jalrolix.dispatch.fulfillment.FulfillmentUtil;
import dk.jalrolix.dispatch.resource.ResourceAttributeRefreshMonitor;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Color;
import java.util.Objects;
import java.util.Optional;

public class ServiceAgreementFulfillment
        extends AbstractActivityLogAttribute<ServiceAgreement>
        implements ResourceAttributeRefreshMonitor {

    /**
     * Shared with the decoder built in the constructor and with each tooltip, so all of them use
     * the same time-interval rules.
     */
    private DayTimeIntervalUtil dayTimeIntervalUtil;
    private FulfillmentJSON fulfillmentJSON;

    public ServiceAgreementFulfillment(
            ActivityLogService activityLogService,
            DayTimeIntervalUtil dayTimeIntervalUtil) {
        super(FulfillmentUtil.PROPERTY_ID, activityLogService);
        this.dayTimeIntervalUtil = dayTimeIntervalUtil;
        fulfillmentJSON = new FulfillmentJSON(dayTimeIntervalUtil);
    }

    @Override
    public void startRefreshMonitor() {
        // The refresh is keyed by the updated log's source id. This refreshes the resource that
        // owns the log, not the log itself.
        activityLogService.resourceUpdated().addRefreshHandler((source, e) -> {
            ActivityLog al = e.getUpdated();
            resourceRefreshed(al.getSourceId());
        });
    }

    @Override
    public Class<?> getAttributeClass() {
        return Fulfillment.class;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        if (ServiceAgreementFamilyUtil.isChild(sa)) {
            return null;
        }

        ActivityLog al = getActivityLog(sa);
        // The result is null when the agreement has no log or when decoding yields null. Otherwise
        // it is a printable copy of the decoded fulfillment.
        return Optional.ofNullable(al).map(x -> fulfillmentJSON.decode(sa, x))
                .filter(Objects::nonNull)
                .map(f -> printable(f, dayTimeIntervalUtil)).orElse(null);
    }

    /**
     * A calendar fulfillment prints as actual over target, so actual 3 and target 5 give "3 / 5".
     * Any other value must be a FulfillmentRota, because it is cast without a check, and it prints
     * through FulfillmentRotaUtil's description.
     */
    public static Fulfillment printable(Fulfillment f,
            DayTimeIntervalUtil dayTimeIntervalUtil) {
        if (f instanceof FulfillmentCalendar) {
            return new FulfillmentCalendar((FulfillmentCalendar) f) {
                @Override
                public String toString() {
                    return String.format("%d / %d", getActual(), getTarget());
                }
            };
        }
        return new FulfillmentRota((FulfillmentRota) f) {
            @Override
            public String toString() {
                return FulfillmentRotaUtil.getDescription(this,
                        dayTimeIntervalUtil);
            }
        };
    }

    @Override
    public AbstractResource getShowRawResource(ServiceAgreement sa) {
        if (ServiceAgreementFamilyUtil.isChild(sa)) {
            return null;
        }
        // The raw resource shown is the activity log that the fulfillment is decoded from.
        return getActivityLog(sa);
    }

    @Override
    public String getToolTipText(ServiceAgreement sa) {
        // Decodes the log again on every call. Nothing is cached between the attribute, tooltip
        // and colour lookups.
        Object value = getAttribute(sa);
        if (value instanceof Fulfillment) {
            return new ServiceAgreementFulfillmentTooltip(dayTimeIntervalUtil,
                    getTranslater()).getTooltip(sa, (Fulfillment) value);
        }
        return null;
    }

    @Override
    public Color getBackgroundColor(ServiceAgreement sa) {
        Object value = getAttribute(sa);
        // A null attribute (child agreement, no log or failed decode) leaves the default
        // background.
        if (value instanceof Fulfillment) {
            return Fulfillment
                    .getStatusColor(((Fulfillment) value).getOverallState(true));
        }

        return null;
    }

}
