/*
 * Action offered only when the visit already deviates on the given date's weekday; performing it
 * runs the weekday update with the reset flag set.
 */
package dk.jalrolix.dispatch.gui.actions.rotadeviation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class RecoupleStartTimeToStandardAction extends SetRotaDeviateFromDayOfWeekAbstractAction {

    public static final String ID = "recoupleStartTimeAction";

    public RecoupleStartTimeToStandardAction(ServiceManager sm) {
        super(ID, sm, true, true);
    }
}
