/*
 * Ties the resource-command helper for Command objects to the invoice export feature id, with a
 * default command delay of 1000.
 */
package dk.jalrolix.dispatch.invoice;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.resource.ResourceCommandUtil;

public class CommandUtil extends ResourceCommandUtil<Command> {
    
    public CommandUtil() {
        super(InvoiceUtil.EXPORT_FEATURE_ID);
    }

    @Override
    protected int getDefaultCommandDelay() {
        return 1000;
    }

}
