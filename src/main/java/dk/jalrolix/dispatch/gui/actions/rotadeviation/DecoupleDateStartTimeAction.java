/*
 * Action offered only for a date on which the visit does not yet deviate; performing it records a
 * date deviation without the reset flag.
 */
package dk.jalrolix.dispatch.gui.actions.rotadeviation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class DecoupleDateStartTimeAction extends SetRotaDeviateFromDateAbstractAction {

    public static final String ID = "decoupleDateStartTimeAction";

    public DecoupleDateStartTimeAction(ServiceManager sm) {
        super(ID, sm, false, false);
    }
}
