/*
 * Shows two statistics tables in a vertical split, with planning commands on top and planning
 * suggestions below, each in a titled, scrollable panel under its own toolbar. The two halves
 * share state through this panel: a date change in the command toolbar filters both models, and
 * clicking a command row stores its source id in selectedCommandId, which the suggestion toolbar's
 * row filter reads. The suggestion panel is built first, so suggestionModel and suggestionToolbar
 * are already set when the command toolbar's callbacks use them.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningSuggestionStatisticsUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

/**
 * Shows planning command statistics above planning suggestion statistics;
 * selecting a command limits the suggestions to that command.
 */
public class PlanningCombinedStatisticsPanel extends JPanel {

	private final ServiceManager serviceManager;
	/**
	 * Null means no command is selected; the suggestion row filter reads this on every filter
	 * pass.
	 */
	private String selectedCommandId = null;

	private PlanningStatisticsTableModel commandModel;
	private PlanningSuggestionStatisticsTableModel suggestionModel;
	private ResourceTableToolbar<ActivityLog> suggestionToolbar;


	public PlanningCombinedStatisticsPanel(final ServiceManager serviceManager) {
		super(new BorderLayout());
		this.serviceManager = serviceManager; 

		Component suggestionPanel = buildSuggestionPanel();
		Component commandPanel = buildCommandPanel();

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setTopComponent(commandPanel);
		split.setBottomComponent(suggestionPanel);
		split.setPreferredSize(new Dimension(200, 700));
		// Extra height is shared equally between the two tables.
		split.setResizeWeight(0.5);

		add(split, BorderLayout.CENTER);
	}

	private Component buildCommandPanel() {
		commandModel = new PlanningStatisticsTableModel(serviceManager, "planningStatisticsTab");
		ResourceTable<ActivityLog> table = new ResourceTable<>(commandModel);

		PlanningStatisticsTabToolbar toolbar = new PlanningStatisticsTabToolbar(table, commandModel, serviceManager) {
			@Override
			protected void applyDateFilter() {
				LocalDate from = dateSelector.getLocalDate();
				LocalDate to = dateSelectorTo.getLocalDate();
				// Both models get the same range, so suggestions always cover the dates shown for
				// commands.
				commandModel.applyFilter(from, to);
				suggestionModel.applyFilter(from, to);
			}

			@Override
			protected void resourceSelected(ActivityLog command, MouseEvent e) {
				String commandId = command.getSourceId();
				// Clicking the selected command again deselects it: click A gives "A", click A
				// again gives null, and click B gives "B".
				if (Objects.equals(commandId, selectedCommandId)) {
					table.clearSelection();
					selectedCommandId = null;
				} else {
					selectedCommandId = commandId;
				}
				// The suggestion rows are filtered again so the new selection takes effect at
				// once.
				suggestionToolbar.updateFilter();
			}
		};

		return tablePanel(GuiConstants.getPlanningStatsTab(), toolbar, table);
	}


	private Component buildSuggestionPanel() {
		suggestionModel = new PlanningSuggestionStatisticsTableModel(serviceManager, "planningSuggestionStatisticsTab");
		ResourceTable<ActivityLog> table = new ResourceTable<>(suggestionModel);

		suggestionToolbar = new PlanningSuggestionStatisticsTabToolbar(table, suggestionModel, serviceManager) {
			@Override
			protected List<Component> getToolbarComponents() {
				// The date selectors are left out because the command toolbar sets the date range
				// for both tables.
				return List.of(filterLabel, filterText, reportCombo, reportButton, exportButton);
			}

			@Override
			protected boolean sortFilter(RowFilter.Entry<TableModel, Integer> entry) {
				// The entry identifier is used as the model row index to fetch the row's log
				// entry.
				ActivityLog row = suggestionModel.getResource(entry.getIdentifier());
				// A row is kept only if it matches the selected command and also passes the
				// inherited text filter.
				return PlanningSuggestionStatisticsUtil.matchesCommand(row, selectedCommandId)
						&& super.sortFilter(entry);
			}
		};

		return tablePanel(GuiConstants.getPlanningSuggestionStatsTab(), suggestionToolbar, table);
	}
	

	/**
	 * Puts the toolbar above the table, which scrolls in both directions as needed, inside a
	 * border titled with the given text.
	 */
	private static JPanel tablePanel(String title, final ResourceTableToolbar<ActivityLog> toolbar, ResourceTable<ActivityLog> table) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder(title));
		panel.add(toolbar, BorderLayout.NORTH);
		panel.add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		return panel;
	}
}
