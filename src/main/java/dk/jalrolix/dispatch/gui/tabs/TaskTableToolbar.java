/*
 * Toolbar for the task tab: create opens a new TaskDialog, clicking a row opens that customer's
 * dialog, and an extra button edits a shared template customer. The template's id is kept in the
 * gui_config property set under INTERNAL_CUSTOMER_PATTERN_PARENT_ID. Pressing the button reads
 * that id or draws a random UUID, creates an internal parent customer named Skabelon if none
 * exists, stores the id back, and opens a TaskDialog on it with filtering turned off.
 * Right-clicking the button shows a menu for an existing template.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.attributes.CustomerAttributeFactory;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.TaskDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

public class TaskTableToolbar
        extends CustomerTableToolbar
{
    /**
     * Property key shared with TaskTableModel, which uses it to hide the template customer from
     * the task list.
     */
    public final static String INTERNAL_CUSTOMER_PATTERN_PARENT_ID =
            "taskParentServiceAgreementId";

    private JButton showParent;

    public TaskTableToolbar(ResourceTable<Customer> table, TaskTableModel taskTableModel, ServiceManager serviceManager)
    {
        super(table, taskTableModel, serviceManager);

        // The create button label is built from GuiConstants texts joined with " liste for ".
        createbutton.setText(GuiConstants.create() + " liste for " + GuiConstants.resourceGroupUnit());
        showParent = getShowParentButton();
        List<Component> list = getComponentList();
        // Puts the template button directly after the create button.
        list.add(list.indexOf(createbutton)+1, showParent);
        setComponentList(list);
    }
    
    @Override
    protected Set<ResourceAttributeGroup> excludeAttributesGroups()
    {
        // Copies the base set before adding the customer theme group, so the base's set is not
        // changed.
        Set<ResourceAttributeGroup> exclude = new HashSet<>(super.excludeAttributesGroups());
        exclude.add(CustomerAttributeFactory.customerTheme);
        return exclude;
    }

    private JButton getShowParentButton()
    {
        JButton createParent = new JButton(GuiConstants.edit() + " skabelon");
        createParent.addActionListener(e -> {
            // The random UUID is used only while the property is unset, so each press draws a new
            // id until one is saved.
            String parentId =
                serviceManager.getGuiProperty(
                    INTERNAL_CUSTOMER_PATTERN_PARENT_ID, UUID.randomUUID().toString());

            Customer parent =
                serviceManager.getCustomerService().getResource(parentId);

            if (parent == null)
            {
                parent = createParent(parentId);

                // The id is written to gui_config only when the new customer could be read back,
                // using a version modifier built from the property set's current version.
                if (parent != null)
                {
                    PropertySet p = serviceManager.getPropertyService().getResource("gui_config");
                    serviceManager.getPropertyService().setResourceProperty(
                            "gui_config", INTERNAL_CUSTOMER_PATTERN_PARENT_ID,
                            parentId, serviceManager.getVersionModifier(p.getVersion()));
                }
            }
            new TaskDialog(table, serviceManager, parent)
            {
                @Override
                protected void setupServiceAgreementTable()
                {
                    super.setupServiceAgreementTable();
                    // In this dialog every toolbar of the agreement table has filtering switched
                    // off.
                    toolbars.forEach(t -> t.enableFiltering(false));
                };
            };
        });
        
        createParent.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Right button or platform popup trigger; nothing is shown when no template id is
                // stored or no customer has that id. Shift gives a bare menu instead of the
                // customer menu, and Alt adds a Raw entry after a separator.
                if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger())
                {
                    Optional.ofNullable(serviceManager.getGuiProperty(TaskTableToolbar.INTERNAL_CUSTOMER_PATTERN_PARENT_ID, null))
                            .map(serviceManager.getCustomerService()::getResource)
                            .filter(Objects::nonNull)
                            .ifPresent(r -> {
                                JMenu menu = (e.isShiftDown() ? new JMenu() : getPopupMenu(r));
                                if (menu != null)
                                {
                                    ActionUtil.popupAdd(menu, "requestExternalResourceUpdate", r, GuiConstants.updateExternalRessource());
                                    if (e.isAltDown())
                                    {
                                        menu.addSeparator();
                                        ActionUtil.popupAdd(menu, "resourceShowRaw", Arrays.asList(r), "Raw", null, TaskTableToolbar.this);
                                    }
                                    menu.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
                                }
                            });
                        }
            }
        });
        return createParent;
    }

    /**
     * Builds a customer marked as family Parent and type Internal with no entries in its list,
     * saves it through the customer service, and returns what the service then holds under that
     * id, so the caller's null check covers a failed save.
     */
    private Customer createParent(String parentId)
    {
        Map<String,
        String> prop =
                new TreeMap<>();

        ServiceAgreementFamilyUtil
                .setType(prop, ResourceFamilyMemberType.Parent);

        prop.put("type",
                Customer.Type.Internal.name());

        VersionModifier versionModifier =
                serviceManager.getVersionModifier();

        Customer c =
                CustomerFactory.createCustomer(parentId,
                        "Skabelon",
                        new LinkedList<>(), prop);

        serviceManager.getCustomerService()
                .setResource(c, versionModifier);

        Customer parent =
                                serviceManager.getCustomerService()
                                        .getResource(parentId);
        
        return parent;
    }

    @Override
    public Component add(Component comp)
    {
        // The template button is added under the constraint name "showParent"; any other component
        // goes to the base add.
        Map<Object, String> map = new HashMap<>();
        map.put(showParent, "showParent");
        return map.get(comp) != null ?
                add(comp, map.get(comp), true) :
                    super.add(comp);
    }

    @Override
    protected void resourceCreated()
    {
        new TaskDialog(table, serviceManager);
    }

    @Override
    protected void resourceClicked(Customer r, MouseEvent e)
    {
        new TaskDialog(table, serviceManager, r);
    }
}
