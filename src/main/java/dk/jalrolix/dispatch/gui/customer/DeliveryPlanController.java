/*
 * Links one delivery group's Swing panel to drag-and-drop of service agreements and to the table
 * that lists them. While resources are dragged over the panel, its border turns red if any dragged
 * agreement belongs to another group. A drop restores the border and moves or splits each eligible
 * agreement into this group. The border captured at construction is the one restored, so the
 * panel's border must be set before this controller is built. A sentinel group id stands for
 * agreements with no group, and only that pseudo-group filters by table visibility and hides when
 * empty.
 */
package dk.jalrolix.dispatch.gui.customer;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTable;
import dk.jalrolix.dispatch.gui.utils.DragAndDropContainer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelListener;

class DeliveryPlanController implements DragAndDropContainer {

    /**
     * Id of the pseudo-group that collects agreements without a delivery group.
     */
    static final String groupMissing = "groupMissing";

    /**
     * Calls equals on the group's id, so a group with a null id throws here.
     */
    public static boolean isGroupMissing(DeliveryGroup group) {
        return group.getId().equals(groupMissing);
    }

    private DeliveryGroup group;
    private ServiceManager serviceManager;
    private JComponent component;
    private Border originalBorder;
    private DeliveryGroupUtil deliveryGroupUtil;
    private ServiceAgreementTable table;
    private ServiceAgreementFamilyUtil familyUtil;

    public DeliveryPlanController(ServiceManager serviceManager, JComponent component, DeliveryGroup group,
            ServiceAgreementTable table) {
        this.serviceManager = serviceManager;
        this.component = component;
        this.originalBorder = component.getBorder();
        this.group = group;
        this.deliveryGroupUtil = new DeliveryGroupUtil(serviceManager.getServiceAgreementService());
        this.table = table;
        // The agreement service is cast, so it must also be a ResourceBySourceProvider or
        // construction fails with ClassCastException.
        familyUtil = new ServiceAgreementFamilyUtil(
                (ResourceBySourceProvider) serviceManager.getServiceAgreementService());
    }

    public JComponent getComponent() {
        return component;
    }

    public DeliveryGroup getGroup() {
        return group;
    }

    public String getName() {
        return getName(group);
    }

    public static String getName(DeliveryGroup group) {
        return GuiConstants.getInstance().translate(group.getNameKey());
    }

    public void addVisibleRowsListener(TableModelListener l) {
        table.getModel().addTableModelListener(l);
    }

    protected void insertServiceAgreement(ServiceAgreement sa) {
        // Orphans and children are moved into this group. A parent is left as is, and a new child
        // carrying this group is created and focused instead. Any other type is ignored.
        switch (ServiceAgreementFamilyUtil.getType(sa)) {
        case Orphan:
            // FALLTHRU
        case Child:
            setDeliveryGroup(sa, group.getId());
            serviceManager.focusOn(sa);
            break;
        case Parent:
            ServiceAgreement child = createChild(sa);
            serviceManager.focusOn(child);
            break;
        default:
            break;
        }
    }

    void setDeliveryGroup(ServiceAgreement sa, String groupId) {
        // Both ids may be null, so Objects.equals is used. Dropping an agreement on the group it
        // already has writes nothing.
        if (!Objects.equals(DeliveryGroupUtil.getDeliveryGroupId(sa), groupId)) {
            ServiceAgreement childSa = DeliveryGroupUtil.changeDeliveryGroup(sa, group);
            // The write uses a version modifier derived from the agreement's own version.
            serviceManager.getServiceAgreementService().setResource(childSa,
                    serviceManager.getVersionModifier(sa.getVersion()));
        }
    }

    private ServiceAgreement createChild(ServiceAgreement sa) {
        // A TreeMap keeps the child's properties sorted by key.
        Map<String, String> properties = new TreeMap<String, String>();
        properties.put("deliveryGroup", group.getId());
        properties.put("orderStatus", "ORDERED");
        properties.put("orderProcessStatus", "PROGRESS");

        ServiceAgreement childSa = familyUtil.createChild(sa, group.getHours(sa), properties,
                serviceManager.getDayTimeIntervalUtil());
        serviceManager.getServiceAgreementService().setResource(childSa, serviceManager.getVersionModifier());
        // Returns the copy stored by the service, read back by id, rather than the object just
        // passed to setResource.
        return serviceManager.getServiceAgreementService().getResource(childSa.getId());
    }

    @Override
    public void resourceReleased(List<? extends AbstractResource> resources, MouseEvent e) {
        // The border is reset first, so it is restored even when the drop is refused.
        component.setBorder(originalBorder);
        // Under the "team" profile a drop only resets the border. Otherwise non-agreement
        // resources and service package owners are skipped.
        if (!serviceManager.hasProfile("team")) {
            resources.stream()
                    .filter(ServiceAgreement.class::isInstance)
                    .map(ServiceAgreement.class::cast)
                    .filter(sa -> !ServicePackageMemberUtil.isServicePackageOwner(sa))
                    .forEach(this::insertServiceAgreement);
        }
    }

    public List<ServiceAgreement> getServiceAgreements() {
        if (isGroupMissing(group)) {
            // The pseudo-group queries with a null group id and keeps only rows the table model
            // shows. Real groups return the unfiltered list.
            return deliveryGroupUtil.getServiceAgreementByDeliveryGroup(null, group.getCustomerId()).stream()
                    .filter(table.getResourceModel()::isVisible).toList();
        }
        return deliveryGroupUtil.getServiceAgreementByDeliveryGroup(group.getId(), group.getCustomerId());
    }

    @Override
    public void resourceDragged(List<? extends AbstractResource> resources, MouseEvent e) {
        // A null group id differs from this group's id. For example, for group "A", dragging
        // agreements with ids "A" and null gives true.
        boolean newGroup = resources.stream()
                .filter(ServiceAgreement.class::isInstance)
                .map(ServiceAgreement.class::cast)
                .map(DeliveryGroupUtil::getDeliveryGroupId)
                .anyMatch(gid -> !Objects.equals(group.getId(), gid));
        // A false result leaves the border as it is. Only leaving or dropping restores it.
        if (newGroup) {
            component.setBorder(new LineBorder(Color.RED, 2));
        }
    }

    @Override
    public void resourceLeaving(List<? extends AbstractResource> resources, MouseEvent e) {
        component.setBorder(originalBorder);
    }

    @Override
    public Point getLocationOnScreen() {
        return component.getLocationOnScreen();
    }

    @Override
    public Rectangle getVisibleRect() {
        return component.getVisibleRect();
    }

    @Override
    public boolean isShowing() {
        return component.isShowing();
    }

    public int getVisibleRows() {
        return table.getRowCount();
    }

    public boolean hideWhenEmpty() {
        return isGroupMissing(group);
    }
}
