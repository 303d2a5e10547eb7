/*
 * Exposes a resource's acknowledge property both as a displayed attribute and as a States value.
 * The display passes the raw text through translate, while getState parses it into the enum.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceAgreementAcknowledged extends PropertyAttribute {

    private static final Logger log = Logger.getLogger(ServiceAgreementAcknowledged.class.getName());
    public static final String ACKNOWLEDGE_PROPERTY_ID = "acknowledged";
    public static final String DEFAULT_ID = "acknowledge_state";

    public enum States {
        unacknowledged,
        pending,
        acknowledged,
        rejected
    }

    public ServiceAgreementAcknowledged() {
        super(DEFAULT_ID, ACKNOWLEDGE_PROPERTY_ID, false);
    }

    @Override
    public String getAttribute(AbstractResource sa) {
        // A missing property shows as an empty cell, not as a translated unacknowledged.
        String s = sa.getProperty(ACKNOWLEDGE_PROPERTY_ID);
        return s != null ? translate(s) : "";
    }

    public static States getState(AbstractResource sa) {
        String state = sa.getProperty(ACKNOWLEDGE_PROPERTY_ID);
        return getState(state);
    }

    /**
     * Null, and any text that is not exactly one of the enum names (case included), both map to
     * unacknowledged; only the unknown-text case is logged.
     */
    public static States getState(String state) {
        if (state == null) return States.unacknowledged;

        try {
            States s = States.valueOf(state);
            return s;
        } catch (Exception e) {
            log.log(Level.WARNING, "Unknown acknowledge state" + state, e);
            return States.unacknowledged;
        }
    }
}
