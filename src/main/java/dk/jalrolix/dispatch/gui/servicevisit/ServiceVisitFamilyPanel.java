package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.time.WhenDate;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Panel displaying a parent {@link ServiceVisit} with children (i.e. {@link ServiceVisit} which this parent is
 * a member of, and supporting working with this family of {@link ServiceVisit}s
 */
public class ServiceVisitFamilyPanel extends JPanel {
    /**
     * Grid width used until an editor is added. Each shown editor overwrites it with its own
     * component count.
     */
    private int componentCount = 8;
    private static final int INSERTS = 5;

    private ServiceManager serviceManager;
    private List<ServiceVisitEditor> childVisitEditors = new LinkedList<>();
    private WhenDate suggestion;
    private ServiceVisitFamilyUtil familyUtil;
    private String customerId;
    private JPanel panel;
    private boolean enableSeperateServices;
    private Consumer<Integer> familySizeConsumer;


    /**
     * Initialize the {@link ServiceVisitFamilyPanel}, with a {@link ServiceVisit} parent
     * @param customerId the customer id
     * @param serviceManager the Service Manager
     * @param suggestion suggestion for the {@link WhenDate} field
     * @param parentOrNew the parent {@link ServiceVisit}, if any
     * @param enableNewServices flag for enabling adding new {@link ServiceAgreement}s
     */
    public ServiceVisitFamilyPanel(String customerId, ServiceManager serviceManager, WhenDate suggestion, ServiceVisit parentOrNew, boolean enableNewServices) {
        super(new BorderLayout());
        this.panel = new JPanel(new SpringLayout());
        this.customerId = customerId;
        this.suggestion = suggestion;
        this.serviceManager = serviceManager;
        this.familyUtil = new ServiceVisitFamilyUtil(serviceManager.getRouteCalendar());
        add(panel, BorderLayout.NORTH);

        List<ServiceVisit> visits;
        // No visit gives an empty family, a parent gives its children, and any other visit stands
        // alone.
        if (parentOrNew == null) {
            visits = Arrays.asList();
        } else if (ServiceVisitFamilyUtil.isParent(parentOrNew)) {
            visits = familyUtil.getChildren(parentOrNew);
        } else {
            visits = Arrays.asList(parentOrNew);
        }
        // Separate buttons are offered only when the family holds more than one visit.
        enableSeperateServices = enableNewServices && visits.size() > 1;

        for (ServiceVisit v : visits) {
            // Visits without a service agreement id get no editor, so they are neither shown nor
            // saved.
            if (v.getServiceAgreementId() != null) {
                ServiceAgreement sa = serviceManager.getServiceAgreementService()
                        .getResource(v.getServiceAgreementId());
                setupServiceVisit(v, sa);
            }
        }
        // Adding is offered when the family is empty or composite visits are enabled, and never
        // for master or slave visits.
        if (enableNewServices && (visits.isEmpty() || serviceManager.isCompositeVisitsEnabled())
                && (parentOrNew == null || !SlaveVisitRule.isMasterOrSlaveVisit(parentOrNew))) {
            addNewServiceAgreementButton(serviceManager.isCompositeVisitsEnabled());
        }
    }

    public void setFamilySizeConsumer(Consumer<Integer> familySizeConsumer) {
        this.familySizeConsumer = familySizeConsumer;
    }

    private void addNewServiceAgreementButton(boolean moreThanOne) {
        ServiceAgreementComboBox addServiceAgreement = new ServiceAgreementComboBox(serviceManager, false);
        JCheckBox filter = new JCheckBox(GuiConstants.fromSameTimeFrame());
        // While the box is checked, only agreements whose default hours contain the suggested
        // start time are listed.
        addServiceAgreement.addResourceFilter((r) -> !filter.isSelected() || r.getVisitHours().getDefaultHours()
                .contains(suggestion.getFrom()));
        filter.addActionListener((e) -> addServiceAgreement.reload());
        // Setting the selection programmatically fires no ActionEvent, so the list is not reloaded
        // here.
        filter.setSelected(true);

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addServiceAgreement.setCustomer(customerId);
        addServiceAgreement.setNullText(GuiConstants.add());
        addServiceAgreement.addActionListener((e) -> {
            ServiceAgreement sa = addServiceAgreement.getSelectedResource();
            // A null selection is ignored, so clearing the choice below adds nothing.
            if (sa != null) {
                this.setupServiceVisit(null, sa);
                // After the first addition, the picker row stays visible only when composite
                // visits are enabled.
                p.setVisible(moreThanOne);
                // setFamilySizeConsumer must have been called before the user picks an agreement.
                familySizeConsumer.accept(childVisitEditors.size());
            }
            addServiceAgreement.setVisible(false);
            addServiceAgreement.setSelectedResource(null);
            addServiceAgreement.setVisible(true);
        });
        p.add(addServiceAgreement);
        p.add(filter);
        add(p, BorderLayout.CENTER);
    }

    private void setupServiceVisit(ServiceVisit visit, ServiceAgreement sa) {
        ServiceVisitEditor editor = new ServiceVisitEditor(serviceManager);
        // Marks the visit as an orphan with no parent, writes this directly to the route calendar,
        // then hides the enclosing dialog.
        ActionListener action = (e) -> {
            Map<String, String> prop = new TreeMap<>();
            ServiceVisitFamilyUtil.setType(prop, ResourceFamilyMemberType.Orphan);
            ServiceVisitFamilyUtil.setParent(prop, null);
            serviceManager.getRouteCalendar().addResourceProperties(visit.getId(), prop, serviceManager.getVersionModifier(visit.getVersion()));

            Container p = this.getParent();
            while (p != null && !(p instanceof ServiceVisitDialog)) {
                p = p.getParent();
            }
            if (p instanceof ServiceVisitDialog) {
                p.setVisible(false);
            }
        };
        editor.setupServiceVisit(visit, sa, enableSeperateServices ? action : null);
        // Retired visits still get an editor, so they take part in validation and saving, but
        // their components are not shown.
        if (visit == null || !VisitCancelledState.isRetired(visit)) {
            this.componentCount = editor.getComponentCount();
            // Adding a component to another parent moves it, so the editor's fields end up in this
            // shared grid.
            Arrays.asList(editor.getComponents()).forEach(this.panel::add);
        }
        this.childVisitEditors.add(editor);
        // Rows are the component count divided by the width. Two editors of 5 components each give
        // 10 / 5 = 2 rows.
        SpringUtilities.makeCompactGrid(this.panel, this.panel.getComponentCount() / componentCount, componentCount,
                INSERTS, INSERTS, INSERTS, INSERTS);
    }


    /**
     * Is the input entered in this panel valid
     * @return {@code true} if valid, {@code false} otherwise
     */
    public boolean isInputValid() {
        return childVisitEditors.stream().allMatch(ServiceVisitEditor::isInputValid);
    }

    /**
     * Has any data shown in this panel been changed based on the input data set when this panel was setup
     * @return {@code true} if any data has changed, {@code false} otherwise
     */
    public boolean hasInputChanged() {
        return childVisitEditors.stream().
                anyMatch(ServiceVisitEditor::hasInputChanged);
    }

    /**
     * Save this set of panels as a list of {@link ResourceUpdate}s on the basis of a {@link ServiceVisit} pattern
     * @param parent the pattern to use for calculating the {@link ResourceUpdate}s
     * @return the list of {@link ResourceUpdate}
     */
    public List<ResourceUpdate<ServiceVisit>> save(ServiceVisit parent) {
        // Editors with nothing to save return empty and are dropped.
        return childVisitEditors.stream()
                .map(vp -> vp.save(parent))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Get number of children visits
     * @param ignoreZeroDuration if true, ignore children with 0 duration
     * @return number of children visits
     */
    public int getNumberOfChildren(boolean ignoreZeroDuration) {
        return ignoreZeroDuration
                ? (int) childVisitEditors.stream().filter(e -> e.getDuration() > 0).count()
                : childVisitEditors.size();
    }

    public int getChildrenDuration () {
        // Gives 0 when there are no children. Unset durations count as 0.
        return childVisitEditors.stream().map(e -> e.getDuration()).reduce(Integer::sum).orElse(0);
    }


}
