/*
 * Provides the toolbar for the work-hour approval tab. A filter combo box chooses which approval
 * states the table model shows and which single action button is visible. Four buttons act on the
 * selected activity logs: three move them between approval states and one recalculates them. Each
 * button runs its work off the Swing event thread through one shared wrapper that raises the
 * refresh state first and lowers it again on the event thread afterwards. Status changes are saved
 * as new duty days that carry only the new status property, guarded by a version modifier built
 * from the log's own version.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyDayApprovalStatus;
import dk.jalrolix.dispatch.dutyroster.DutyDayFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.dialogs.DutyRosterDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.Version;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class WorkHourApprovalTabToolbar extends DutyRosterTabToolbar {

    /**
     * Kept with its concrete type so that the three-argument applyFilter, which the base model
     * does not have, can be called.
     */
    private WorkHourApprovalTableModel myModel;

    protected JButton markSubmittedButton;
    protected JButton markUnSubmittedButton;
    protected JButton approveAllButton;
    protected JButton refreshButton;

    public WorkHourApprovalTabToolbar(ResourceTable<ActivityLog> table,
                                      WorkHourApprovalTableModel model,
                                      ServiceManager serviceManager) {
        super(table, model, serviceManager);
        this.myModel = model;

        // Must run before getTypeCombo, because the combo's listener shows and hides these
        // buttons.
        addToolbarComponents();


        JLabel label = new JLabel("Vis poster:");
        JComboBox<WorkHourApprovalTableModel.FilterType> type = getTypeCombo();
        addToComponentList(label, employeeComboBox);
        addToComponentList(type, label);

    }

    /**
     * Only five filters are offered; Pending rows are reached through ReadyForApproval, which also
     * matches Pending. Index 0 is selected before the listener is attached, so no event fires and
     * every button stays hidden to start with.
     */
    private JComboBox<WorkHourApprovalTableModel.FilterType> getTypeCombo() {
        JComboBox<WorkHourApprovalTableModel.FilterType> type = new JComboBox<>();
        type.addItem(WorkHourApprovalTableModel.FilterType.None);
        type.addItem(WorkHourApprovalTableModel.FilterType.ReadyForApproval);
        type.addItem(WorkHourApprovalTableModel.FilterType.Approved);
        type.addItem(WorkHourApprovalTableModel.FilterType.ApprovedAndReported);
        type.addItem(WorkHourApprovalTableModel.FilterType.All);
        type.setSelectedIndex(0);
        type.addItemListener(e -> {
            WorkHourApprovalTableModel.FilterType item = (WorkHourApprovalTableModel.FilterType) e.getItem();
            // A change of selection fires one DESELECTED event and one SELECTED event, so acting
            // only on SELECTED applies the filter once per change.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // For example, ReadyForApproval shows approve and refresh, Approved shows
                // mark-submitted and refresh, ApprovedAndReported shows only mark-unsubmitted, All
                // shows nothing and None shows only refresh.
                approveAllButton.setVisible(item == WorkHourApprovalTableModel.FilterType.ReadyForApproval);
                markSubmittedButton.setVisible(item == WorkHourApprovalTableModel.FilterType.Approved);
                markUnSubmittedButton.setVisible(item == WorkHourApprovalTableModel.FilterType.ApprovedAndReported);
                refreshButton.setVisible(item != WorkHourApprovalTableModel.FilterType.All
                  && item != WorkHourApprovalTableModel.FilterType.ApprovedAndReported);
                // The inherited from/to date selectors bound the rows that the new filter is
                // applied to.
                myModel.applyFilter(item, dateSelector.getLocalDate(), dateSelectorTo.getLocalDate());
            }

        });
        return type;
    }

    @Override
    protected void resourceClicked(ActivityLog r, MouseEvent e) {
        // The log's employee source id is looked up so that the dialog title can show the
        // employee's name with login and the log's date.
        Employee emp = serviceManager.getEmployeeService().getResource(r.getSourceId(Employee.class));
        String title = GuiConstants.editActivityLog() + ": " + EmployeeFactory.getNameWithLogin(emp) + " - " + GuiConstants.dateFormat(r.getDate());
        // The dialog is built and not kept; the anonymous subclass limits it to the single
        // "lon-editor" tab.
        new DutyRosterDialog(table, r, serviceManager, title) {
            @Override
            protected List<String> getEditorTabs() {
                return Arrays.asList(new String[]{"lon-editor"});
            }
        };
    }

    /**
     * All four buttons start hidden, and only a later combo selection makes one of them visible.
     */
    private void addToolbarComponents() {
        ActionListener markSubmittedActionListener = getActionListener(() -> reportResource());
        ActionListener markUnSubmittedActionListener = getActionListener(() -> unreportResource());
        ActionListener approveActionListener = getActionListener(() -> approveResources());
        ActionListener refreshActionListener = getActionListener(() -> refreshResourceSource());


        markSubmittedButton = createButton(GuiConstants.markSentToBillingSystem(), markSubmittedActionListener);
        markUnSubmittedButton = createButton(GuiConstants.markUnSentToBillingSystem(), markUnSubmittedActionListener);
        approveAllButton = createButton(GuiConstants.approveSelected(), approveActionListener);
        refreshButton = createButton(GuiConstants.refreshInvoice(), refreshActionListener);

        refreshButton.setVisible(false);
        markSubmittedButton.setVisible(false);
        markUnSubmittedButton.setVisible(false);
        approveAllButton.setVisible(false);

        addToComponentList(List.of(approveAllButton
                                  ,markSubmittedButton
                                  ,markUnSubmittedButton
                                  ,refreshButton
                          )
        );
    }

    /**
     * The listener runs on the event thread, so the refresh state is raised there synchronously
     * before r is started on the common pool. exceptionally prints the failure and returns null,
     * so thenRun still fires, and refreshStateChanged(false) is posted back to the event thread
     * whether r succeeded or threw.
     */
    private ActionListener getActionListener(Runnable r) {
        return e -> {
            refreshStateChanged(true);
            CompletableFuture.runAsync(r::run)
                            .exceptionally(ex -> {
                                ex.printStackTrace();
                                return null;
                            })
                            .thenRun(() -> SwingUtilities.invokeLater(() -> refreshStateChanged(false)));
        };
    }

    /**
     * Recalculates by employee id and date for every selected log, whatever its approval status.
     */
    protected void refreshResourceSource() {
        for (ActivityLog dd : getSelectedResources()) {
            serviceManager.getActivityService()
                          .recalcActivityLogBySourceId(Employee.class, dd.getSourceId(Employee.class), dd.getDate());
        }
    }

    /**
     * Only Approved logs become ApprovedAndReported, and any other status is skipped without
     * notice. The replacement duty day keeps the log's id, source and date and carries just the
     * status map.
     */
    protected void reportResource() {
        for (ActivityLog dd : getSelectedResources()) {
            if (DutyDayApprovalStatus.getStatus(dd) == DutyDayApprovalStatus.Approved) {
                Map<String, String> propUpdate = DutyDayApprovalStatus.setStatus(null, DutyDayApprovalStatus.ApprovedAndReported);
                DutyDay r = DutyDayFactory.createDutyDay(dd.getId(), dd.getSourceId(), dd.getDate(), propUpdate, Version.getNullVersion());
                // The version modifier comes from the log's version, while the duty day itself
                // carries a null version.
                serviceManager.getDutyRosterService().setResource(r, serviceManager.getVersionModifier(dd.getVersion()));
            }
        }
    }

    /**
     * ApprovedAndReported logs go back to ReadyForApproval, not to Approved, so they must be
     * approved again.
     */
    protected void unreportResource() {
        for (ActivityLog dd : getSelectedResources()) {
            if (DutyDayApprovalStatus.getStatus(dd) == DutyDayApprovalStatus.ApprovedAndReported) {
                Map<String, String> propUpdate = DutyDayApprovalStatus.setStatus(null, DutyDayApprovalStatus.ReadyForApproval);
                DutyDay r = DutyDayFactory.createDutyDay(dd.getId(), dd.getSourceId(), dd.getDate(), propUpdate, Version.getNullVersion());
                serviceManager.getDutyRosterService().setResource(r, serviceManager.getVersionModifier(dd.getVersion()));
            }
        }
    }

    /**
     * Both ReadyForApproval and Pending logs become Approved, which matches the two states the
     * ReadyForApproval filter shows.
     */
    protected void approveResources() {
        for (ActivityLog dd : getSelectedResources()) {
            if (Arrays.asList(DutyDayApprovalStatus.ReadyForApproval, DutyDayApprovalStatus.Pending).contains(DutyDayApprovalStatus.getStatus(dd))) {
                Map<String, String> propUpdate = DutyDayApprovalStatus.setStatus(null, DutyDayApprovalStatus.Approved);
                DutyDay r = DutyDayFactory.createDutyDay(dd.getId(), dd.getSourceId(), dd.getDate(), propUpdate, Version.getNullVersion());
                serviceManager.getDutyRosterService().setResource(r, serviceManager.getVersionModifier(dd.getVersion()));
            }
        }
    }
}
