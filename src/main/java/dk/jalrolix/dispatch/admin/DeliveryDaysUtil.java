/*
 * Reads a service agreement's delivery days as a DeliveryDays constant from its string property,
 * where a missing or unknown value gives null, and compares that value between two versions of an
 * agreement.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.time.DeliveryDays;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeliveryDaysUtil {

    protected final static Logger log = Logger.getLogger(DeliveryDaysUtil.class.getName());


    public static DeliveryDays getDeliveryDays(ServiceAgreement sa) {
        String daysName = sa.getProperty(ServiceAgreement.PROPERTY_DELIVERY_DAYS);
        if (daysName != null) {
            try {
                DeliveryDays days = DeliveryDays.valueOf(daysName);
                return days;
            } catch (Exception ex) {
                log.log(Level.WARNING, "Unknown delivery days, value=" + daysName);
                return null;
            }
        } else {
            return null;
        }
    }

    public static boolean deliveryDaysChanged(ServiceAgreement prev, ServiceAgreement current) {
        // A null previous version counts as changed. Two versions that both lack valid delivery
        // days count as unchanged.
        return prev == null || DeliveryDaysUtil.getDeliveryDays(prev) != DeliveryDaysUtil.getDeliveryDays(current);
    }

    public static boolean hasDeliveryDays(ServiceAgreement serviceAgreement) {
        return getDeliveryDays(serviceAgreement) != null;
    }
}
