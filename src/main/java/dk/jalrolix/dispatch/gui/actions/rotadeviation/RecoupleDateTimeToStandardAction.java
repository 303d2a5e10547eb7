/*
 * Action offered only when the visit already deviates on the given date; performing it runs the
 * date update with the reset flag set.
 */
package dk.jalrolix.dispatch.gui.actions.rotadeviation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class RecoupleDateTimeToStandardAction extends SetRotaDeviateFromDateAbstractAction {

    public static final String ID = "recoupleDateStartTimeAction";

    public RecoupleDateTimeToStandardAction(ServiceManager sm) {
        super(ID, sm, true, true);
    }
}
