/*
 * Action offered only when the visit does not yet deviate on the weekday of the given date;
 * performing it records a weekday deviation without the reset flag.
 */
package dk.jalrolix.dispatch.gui.actions.rotadeviation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class DecoupleDayOfWeekStartTimeAction extends SetRotaDeviateFromDayOfWeekAbstractAction {

    public static final String ID = "decoupleDayOfWeekStartTimeAction";

    public DecoupleDayOfWeekStartTimeAction(ServiceManager sm) {
        super(ID, sm, false, false);
    }
}
