/*
 * Service agreement toolbar that sets the from date back by a configured number of days and adds a
 * combo box for choosing a batch job. Batch ids are collected while rows are filtered: each
 * agreement that carries the batchId property makes the combo visible and adds its id once. The
 * row filter then keeps only agreements whose batch id equals the selected entry.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;

import java.awt.Component;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

public class ServiceAgreementOverviewToolbar extends ServiceAgreementToolbar {

    private static final String BATCH_ID = "batchId";
    private JComboBox<String> jobSelectionCombo;
    private Set<String> jobs = new HashSet<>();

    public ServiceAgreementOverviewToolbar(ResourceTable<ServiceAgreement> table, ServiceAgreementTableModel tableModel, ServiceManager serviceManager) {
        super(table, tableModel, serviceManager);

        addJobSelectionCombo();

        // The lookback falls back to 7 when the gui_config property is unset; with 7, the from
        // date becomes today minus 7 days.
        int lookbackDays = PropertySetValueMonitor.getIntegerValueMonitor(serviceManager.getPropertyService(), "gui_config", "MainPanel.Tabs.unplanned.todos.lookback", 7).getValue();
        dateSelectorFrom.setDate(LocalDate.now().minusDays(lookbackDays));
        dateSelectorFrom.setEnabled(true);

        setComponentList(List.of(
            filterLabel,
            filterText,
            dateSelectorFrom,
            reportLable,
            reportCombo,
            reportButton,
            exportButton,
            jobSelectionCombo
        ));
    }

    private void addJobSelectionCombo() {
        jobSelectionCombo = new JComboBox<String>();
        // The null first entry is the initial selection, and under it only agreements without a
        // batch id pass the filter.
        jobSelectionCombo.addItem(null);
        jobSelectionCombo.setVisible(false);

        // Changing the job re-runs the row filter, so the table follows the selection.
        jobSelectionCombo.addActionListener(e -> updateFilter());

        // Gives the null entry placeholder text so the empty choice shows a label.
        DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value == null) {
                    // show some other text
                    value = "<vælg masseopdatering>";
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        };

        jobSelectionCombo.setRenderer(renderer);
    }

    private void addJob(String jobId) {
        // The set keeps each id to a single combo entry, even though filtering visits the same
        // rows many times.
        if (jobs.add(jobId)) {
            jobSelectionCombo.addItem(jobId);
        }
    }

    @Override
    protected boolean sortFilter(RowFilter.Entry<TableModel, Integer> entry) {
        ServiceAgreement sa = model.getResource(entry.getIdentifier());
        String jobId = sa.getProperty(BATCH_ID);
        if (jobId != null) {
            jobSelectionCombo.setVisible(true);
            addJob(jobId);
        }

        // Objects.equals treats two nulls as equal, so with nothing chosen, rows that carry a
        // batch id are hidden; a row is shown only when both this check and the inherited filter
        // accept it.
        return Objects.equals(jobId, jobSelectionCombo.getSelectedItem()) && super.sortFilter(entry);
    }
}
