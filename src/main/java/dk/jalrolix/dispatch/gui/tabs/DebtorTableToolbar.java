/*
 * Sets up the debtor table toolbar: filtering off, the delete button enabled, and a debtor dialog
 * for creating a debtor or opening a clicked one.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.gui.dialogs.DebtorDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.event.MouseEvent;

public class DebtorTableToolbar extends ResourceTableToolbar<Debtor>
{
   public DebtorTableToolbar(ResourceTable<Debtor> table, DebtorTableModel debitorModel, ServiceManager serviceManager)
   {
      super(table, debitorModel, serviceManager);
      enableFiltering(false);
      deletebutton.setEnabled(true);
   }

   @Override
   protected void resourceCreated()
   {
      new DebtorDialog(table, serviceManager);
   }

   @Override
   protected void resourceClicked(Debtor r, MouseEvent e)
   {
      // Both creating and opening a debtor anchor the dialog to the table.
      new DebtorDialog(table, serviceManager, r);
   }
}
