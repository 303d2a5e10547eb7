/*
 * Fills in the hooks that the inherited active-resource toolbar calls for the customer table. It
 * adds a CSV import button, dialogs for creating and opening customers, and a date filter based on
 * service agreements. It also adds popup entries for one customer or for several selected
 * customers. The import button gets a named layout slot through the add override.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.CustomerDialog;
import dk.jalrolix.dispatch.gui.importing.ImportCustomersFromCsvFile;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.visitprofile.attributes.VisitProfileAttributeFactory;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;

public class CustomerTableToolbar extends ActiveResourceTableToolbar<Customer>
{
   private JButton importbutton;

   public CustomerTableToolbar(ResourceTable<Customer> table, ResourceTableModel<Customer> customerTableModel, ServiceManager serviceManager)
   {
      super(table, customerTableModel, serviceManager);

      // The import listener receives the resource group, customer and geo location services, and
      // uses this toolbar as its owner component.
      ActionListener importActionListener = new ImportCustomersFromCsvFile(serviceManager.getResourceGroupService(), 
            serviceManager.getCustomerService(), serviceManager.getGeoLocationService())
            .getImportActionListener(this);
      importbutton = createButton(GuiConstants.import_(), importActionListener);
      importbutton.setEnabled(true);
      addToComponentList(List.of(importbutton));
   }

   @Override
   protected Set<ResourceAttributeGroup> excludeAttributesGroups()
   {
      return Set.of(VisitProfileAttributeFactory.visitProfileGroupFeature);
   }

   @SuppressWarnings("unchecked")
   @Override
   public Component add(Component comp)
   {
      Map<Object, String> map = new HashMap<>();
      map.put(importbutton, "importButton");
      // Only the import button goes through the three-argument add under the name "importButton";
      // all other components use the inherited add. While importbutton is still null, the map's
      // only key is null, so no real component matches it.
      return (map.get(comp) != null) ? add(comp, map.get(comp), true) : super.add(comp);
   }

   @Override
   protected boolean dateFilterAccept(Customer c)
   {
      // A customer passes if any of its service agreements has a start-to-end range that the
      // inherited date filter accepts. A customer with no agreements also passes, because the
      // empty list yields true.
      List<ServiceAgreement> list = serviceManager.getServiceAgreementService()
            .getResourcesBySource(Customer.class, c.getId());
      for (ServiceAgreement sa : list)
      {
         LocalDate from = sa.getStartDate();
         LocalDate to = sa.getEndDate();

         if (dateFilterAccept(from, to))
         {
            return true;
         }
      }
      return list.isEmpty();
   }

   @Override
   protected void resourceCreated()
   {
      new CustomerDialog(table, serviceManager);
   }

   @Override
   public ActionListener getActionInactivateListener(JComponent owner)
   {
      // The inactivation prompt names each customer by full name, a comma and a space, then the
      // address.
      return getActionInactivateListener(owner, r -> r.getFullName() + ", " + r.getAddress());
   }

   @Override
   protected void resourceClicked(Customer r, MouseEvent e)
   {
      // Unlike the create dialog, this dialog is opened with no parent component.
      new CustomerDialog(null, serviceManager, r);
   }

   @Override
   protected JMenu getPopupMenu(Customer e)
   {
      JMenu popupMenu = super.getPopupMenu(e);

      ActionUtil.popupAdd(popupMenu, "showCustomerInExteernalWeb", e, GuiConstants.showCustomerInExternalWeb());
      ActionUtil.popupAdd(popupMenu, "parking", e, "P-tid");
      
      ActionUtil.popupAdd(popupMenu, "showCustomerHistoryAction", e, GuiConstants.showHistory());
      ActionUtil.popupAdd(popupMenu, "showCustomerAddressAction", e, GuiConstants.findGPSAddress());
      ActionUtil.popupAdd(popupMenu, "approveCustomerAddressAction", e, GuiConstants.approveGPSAddress());
      return popupMenu;
   }

   @Override
   protected JMenu getPopupMenu(List<Customer> resources)
   {
      JMenu popupMenu = super.getPopupMenu(resources);
      // The multi-selection menu offers to anonymize all selected customers at once.
      ActionUtil.popupAdd(popupMenu, "anonymizeCustomer", resources, GuiConstants.anonymize(), null, null);
      return popupMenu;
   }

}
