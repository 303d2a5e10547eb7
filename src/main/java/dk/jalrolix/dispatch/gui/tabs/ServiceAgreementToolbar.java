/*
 * Toolbar for the service-agreement table: it adds a CSV import button and a start-date selector,
 * keeps the customer for which new agreements may be created, and builds the right-click menus.
 * Selection drives button state: the create button follows whether an active agreement, and so its
 * customer, is selected, and the inactivate button is gated by support relations. Creation goes
 * through a replaceable static DialogFactory when one is set, else the default service-agreement
 * dialog. Row filtering joins a rule hiding certain undefined parent agreements with the date
 * filter and the base filter.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.DelegationUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementPlanInCalendar;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementShowRequiredSupport;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementShowSupporting;
import dk.jalrolix.dispatch.gui.combobox.PlanningOperationComboBox;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialogFactory;
import dk.jalrolix.dispatch.gui.importing.ImportServiceAgreementFromCsvFile;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

public class ServiceAgreementToolbar
    extends ActiveResourceTableToolbar<ServiceAgreement>
{
    protected Customer customer;
    JButton importbutton;
    /**
     * Static, so setFactory changes the creation path for every instance of this toolbar at once.
     */
    private static DialogFactory<ServiceAgreement> dialogFactory;

    public ServiceAgreementToolbar(ResourceTable<ServiceAgreement> table, ResourceTableModel<ServiceAgreement> tableModel, ServiceManager serviceManager)
    {
        super(table, tableModel, serviceManager);
        
        // Create stays disabled until a customer is known through setCustomer or a row selection.
        createbutton.setEnabled(false);
        dateSelectorFrom.setEnabled(true);
        ActionListener importActionListener = new ImportServiceAgreementFromCsvFile(serviceManager.getResourceGroupService(), serviceManager.getServiceAgreementService(), serviceManager.getCustomerService(),serviceManager.getDebtorService(), serviceManager.getRouteService(), serviceManager.getRota()).getImportActionListener(this);
        importbutton = createButton(GuiConstants.import_(), importActionListener);

        importbutton.setEnabled(true);
        List<Component> list = getComponentList();
        // Places the date selector right after the filter text field in the toolbar's component
        // order, and the import button last.
        list.add(list.indexOf(filterText)+1,dateSelectorFrom);
        list.add(importbutton);
        setComponentList(list);
    }
    
    /**
     * The import button is added under the constraint name "importButton" through add(comp, name,
     * true); any other component goes to the base add.
     */
    @Override
    public Component add(Component comp)
    {
        Map<Object, String> map = new HashMap<>();
        map.put(importbutton, "importButton");
        return map.get(comp) != null ?
                add(comp, map.get(comp), true) :
                super.add(comp);
    }

    
    public void setCustomer(Customer customer)
    {
        this.customer = customer;
        // Agreements may only be created for an active customer.
        createbutton.setEnabled(customer.isActive());
    }
    
    @Override
    protected void resourceSelected(ServiceAgreement sa, MouseEvent e)
    {
        serviceManager.focusOn(sa);
    }

    @Override
    protected void resourceSelected(ServiceAgreement sa)
    {
        super.resourceSelected(sa);
        if (sa != null)
        {
            // For a supporting agreement the inactivate button starts disabled; for each agreement
            // it supports, the button is set from whether that agreement no longer lists this one
            // under RequiresSupportFrom. Each pass overwrites the state, so the last id in the
            // list decides, and with no ids the button stays disabled.
            if (ServiceRelationType.isSupporting(sa))
            {
                inactivatebutton.setEnabled(false);
                for (String id : ServiceRelationType.getRelations(sa,ServiceRelationType.Supporting))
                {
                    List<String> supporters = ServiceRelationType.getRelations(serviceManager.getServiceAgreementService().getResource(id), ServiceRelationType.RequiresSupportFrom);
                    boolean forgotten = !supporters.contains(sa.getId());
                    inactivatebutton.setEnabled(forgotten);
                }
            }
            else
            {
                inactivatebutton.setEnabled(true);
            }
        }
        // A null or inactive selection clears the customer, which in turn disables create.
        customer = (sa != null && sa.isActive() ? sa.getCustomer() : null);
        createbutton.setEnabled(customer != null);
    }

    protected static void setFactory(DialogFactory<ServiceAgreement> dialogFactory)
    {
        ServiceAgreementToolbar.dialogFactory = dialogFactory;
    }
    
    @Override
    protected void resourceCreated()
    {
        if (dialogFactory != null)
        {
            dialogFactory.resourceCreated(getRootPane(), serviceManager, customer, null);
        }
        else
        {
            ResourceDialogFactory.getServiceAgreementDialog(getRootPane(), serviceManager, customer, null);
        }
    }
    
    @Override
    public ActionListener getActionInactivateListener(JComponent owner)
    {
        // Inactivation uses the agreement's description as its label.
        return getActionInactivateListener(owner, r -> r.getDescription());
    }

    /**
     * Hook for replacing the dialogs; of its callbacks, this toolbar calls only resourceCreated.
     */
    public interface DialogFactory<R extends AbstractResource>
    {
        void resourceDeleted(R resource);
        void resourceCreated(JRootPane rootPane, ServiceManager serviceManager, Customer customer, Object value);
        void resourceSelected(R resource, MouseEvent e);
        void resourceClicked(R resource, MouseEvent e);
    }

    @Override
    protected void resourceClicked(ServiceAgreement sa, MouseEvent e)
    {
        // Opens the dialog for the clicked agreement and its customer directly, without the static
        // factory.
        ResourceDialogFactory.getServiceAgreementDialog(table, serviceManager, sa.getCustomer(), sa);
    }

    
    /* PopUp Menu */
    /* ---------- */
    
    @Override
    protected JMenu getPopupMenu(ServiceAgreement sa)
    {
        JMenu popupMenu = super.getPopupMenu(sa);

        ActionUtil.popupAdd(popupMenu, "serviceAgreementResponsible", sa, GuiConstants.setResponsible());
        ActionUtil.popupAdd(popupMenu, "serviceAgreementResponsibleFamily", sa, GuiConstants.setResponsible() + " - inkl. leveringer");
        ActionUtil.popupAdd(popupMenu, "serviceAgreementResponsibleReset", sa, GuiConstants.setNoResponsible());
        ActionUtil.popupAdd(popupMenu, "serviceAgreementRecplacementDialog", sa, GuiConstants.serviceAgreementReplacement());
        ActionUtil.popupAdd(popupMenu, "serviceAgreementResponsibleResetFamily", sa, GuiConstants.setNoResponsible() + " - inkl. leveringer");
        
        // The plan-visit submenu is offered only while the showAssistent filter is on and
        // planningRunning is off.
        if (serviceManager.isFilterEnabled("showAssistent") &&
                !serviceManager.isFilterEnabled("planningRunning"))
        {
            JMenu planVisit = new JMenu(GuiConstants.getPlanningCommandDescription("PLANVISIT"));

            List<PlanningOperation> operations =
                new PlanningOperationComboBox(serviceManager, false).getResources(true);
            
            // Each planning operation for which the action reports this agreement eligible gets a
            // menu item whose path is the dot-separated parts of the operation name, given to
            // ActionUtil.addMenuItem; choosing it runs the action through WebClient.runSwingAsync.
            operations.forEach(po -> {
                ServiceAgreementPlanInCalendar action =
                    new ServiceAgreementPlanInCalendar(serviceManager, po.getId());

                if (action.isEligible(sa, null))
                {
                    Function<String, JMenuItem> provider =
                        name -> new JMenuItem(GuiConstants.getPlanningCommandDescription(name, null, serviceManager.getRouteService()));

                    JMenuItem m =
                        ActionUtil.addMenuItem(planVisit, List.of(po.getName().split("\\.")), provider);
                    
                    m.addActionListener(e ->
                        WebClient.runSwingAsync(() ->
                            action.performAction(sa, m, null)));
                }
            });
            
            // An empty submenu is left out.
            if (planVisit.getMenuComponentCount() > 0)
            {
                popupMenu.add(planVisit);
            }
        }
        
        popupMenu.addSeparator();
        ActionUtil.popupAdd(popupMenu, "ServiceAgreementProgress", sa, "Planlægning i gang");
        ActionUtil.popupAdd(popupMenu, "ServiceAgreementFamilyProgress", sa, "Planlægning i gang - inkl. leveringer");
        ActionUtil.popupAdd(popupMenu, "ServiceAgreementPlanned", sa, "Planlagt");
        ActionUtil.popupAdd(popupMenu, "ServiceAgreementFamilyPlanned", sa, "Planlagt - inkl. leveringer");
        ActionUtil.popupAdd(popupMenu, "ServiceAgreementNew", sa, "Ny (admin)");
        ActionUtil.popupAdd(popupMenu, "serviceAgreementComplete", sa, "Afslut");
        ActionUtil.popupAdd(popupMenu, "serviceAgreementReorder", sa, "Genopret");
        ActionUtil.popupAdd(popupMenu, "serviceAgreementEndingOnEndDate", sa);
        ActionUtil.popupAdd(popupMenu, "serviceAgreementSetMissingOrderStatus", sa, "Opret status");
        popupMenu.addSeparator();
        ActionUtil.popupAdd(popupMenu, "serviceAgreementResetWarning", sa, "Fjern advarsel");
        ActionUtil.popupAdd(popupMenu, "showServiceAgreementVisitsAction", sa, GuiConstants.showVisits());
        ActionUtil.popupAdd(popupMenu, "showServiceAgreementRotaVisitsAction", sa, GuiConstants.showRotaVisits());
        ActionUtil.popupAdd(popupMenu, "showServiceAgreementHistoryAction", sa, GuiConstants.showHistory());
        // These two actions are built here with the table and model, not looked up by name like
        // the entries above.
        ActionUtil.popupAdd(popupMenu, new ServiceAgreementShowRequiredSupport(null, model, table), sa, "Vis hovedaftale");
        ActionUtil.popupAdd(popupMenu, new ServiceAgreementShowSupporting(null, model, table), sa, "Vis støtteaftale");
        
        return popupMenu;
    }
    
    @Override
    protected JMenu getPopupMenu(List<ServiceAgreement> resources)
    {
        JMenu popupMenu = super.getPopupMenu(resources);
    
        // With several rows selected, only the Planned status action is added beyond the base
        // menu.
        ActionUtil.popupAdd(popupMenu, "ServiceAgreementPlanned", resources, "Planlagt", null, null);
        

        return popupMenu;
    }
    
    @Override
    protected boolean sortFilter(RowFilter.Entry<TableModel, Integer> entry)
    {
        // Looks up the agreement behind the view row through the model by row identifier.
        ServiceAgreement sa = model.getResource(entry.getIdentifier());

        LocalDate from = sa.getStartDate();
        LocalDate to = sa.getEndDate();

        // Example: with the GUI property on (its default is true), a parent agreement that has
        // delegates, an Undefined visit frequency and a duration of 0 is hidden; the same
        // agreement with duration 30 stays visible.
        boolean hideUndefined =
            ((serviceManager.isGuiPropertyEnabled("hideUndefinedMasterParentServiceAgreements", true)) &&
            ResourceFamilyUtil.isParent(sa)) &&
            DelegationUtil.hasDelegates(sa) &&
            sa.getVisitFrequency().getKind() == VisitFrequency.Kind.Undefined && sa.getDuration() == 0;

        // A row shows only if it is not hidden, its start and end dates pass the date filter, and
        // the base filter accepts it.
        return !hideUndefined && dateFilterAccept(from, to) && super.sortFilter(entry);
    }
}
