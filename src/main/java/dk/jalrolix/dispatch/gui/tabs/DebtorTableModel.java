/*
 * Table model that lists Debtor resources with no extra filtering or refresh handlers.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class DebtorTableModel extends ResourceTableModel<Debtor>
{
   public DebtorTableModel(ServiceManager serviceManager)
   {
      super(serviceManager, Debtor.class, null);
   }
}
