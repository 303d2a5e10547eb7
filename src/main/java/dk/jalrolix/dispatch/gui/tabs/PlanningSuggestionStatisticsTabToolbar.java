/*
 * Toolbar that turns its two date pickers into one range filter on the planning suggestion
 * statistics model. The constructor clears the end picker and installs the component list. A
 * change to either picker calls applyDateFilter, which passes both dates to the model's
 * applyFilter. Because that method returns early on a null bound, nothing is fetched until an end
 * date is chosen.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.Component;
import java.time.LocalDate;
import java.util.List;

public class PlanningSuggestionStatisticsTabToolbar extends ResourceByDateTableToolbar<ActivityLog> {

    private PlanningSuggestionStatisticsTableModel myModel;

    public PlanningSuggestionStatisticsTabToolbar(ResourceTable<ActivityLog> table, PlanningSuggestionStatisticsTableModel model,
                                                  ServiceManager serviceManager) {
        super(table, model, serviceManager);
        // Kept with its concrete type so applyDateFilter can call applyFilter.
        myModel = model;
        dateSelectorTo.setDate((LocalDate) null);
        setComponentList(getToolbarComponents());
    }

    protected List<Component> getToolbarComponents() {
        return List.of(dateSelectorLabel, dateSelector, dateSelectorToLabel, dateSelectorTo, filterLabel, filterText,
                reportCombo, reportButton, exportButton);
    }

    @Override
    protected void dateChanged(LocalDate date) {
        applyDateFilter();
    }

    @Override
    protected void dateToChanged(LocalDate date) {
        applyDateFilter();
    }

    protected void applyDateFilter() {
        // Both pickers are read on every change, so the filter always uses the current pair of
        // dates, not only the one that changed.
        myModel.applyFilter(dateSelector.getLocalDate(), dateSelectorTo.getLocalDate());
    }
}
