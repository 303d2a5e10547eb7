/*
 * Builds the context menu for a day-route column header. A JMenu collects the items so they can
 * nest into submenus, and its popup menu is returned. The leading items depend on the current
 * alternative-route view: a hide command while the rota or the assistant is shown, otherwise
 * optional rota and planning-operation commands. A fixed block of day-route actions always
 * follows. Each planning command goes through doAction, which marks the route's visit controllers
 * before starting the operation asynchronously.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.combobox.PlanningOperationComboBox;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AlternativeRouteType;
import dk.jalrolix.dispatch.gui.dayroute.panel.AlternativeRouteHandler;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayPanel;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.PlanningSuggestionTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.web.WebClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class HeaderPopup {

	public static JPopupMenu showPopupOnHeader(DayPanel panel, DayRouteHeader dayRoute, AlternativeRouteHandler altHandler, ServiceManager serviceManager) {

		// This menu only collects the items; getPopupMenu at the end returns its popup.
		JMenu popup = new JMenu();

		if (altHandler.getCurrentAlternativeRouteType() == AlternativeRouteType.Rota) {
			JMenuItem menuItem = new JMenuItem(GuiConstants.hideRota());
			menuItem.addActionListener((e) -> altHandler.hideExtraColumns());
			popup.add(menuItem);
		} else if (altHandler.getCurrentAlternativeRouteType() == AlternativeRouteType.PlanningSuggestion) {
			JMenuItem menuItem = new JMenuItem(GuiConstants.hideAssistant());
			menuItem.addActionListener((e) -> serviceManager.setFilter(new Filter("showAssistent", false, false)));
			popup.add(menuItem);
		} else {

			// The rota entry needs both calendar work mode and the showAdditionalRotaColumn GUI
			// property, which defaults to off.
			if (panel.getWorkMode() == WorkMode.Calendar && serviceManager.isGuiPropertyEnabled("showAdditionalRotaColumn", false)) {
				JMenuItem menuItem = new JMenuItem(GuiConstants.showRota());
				menuItem.addActionListener((e) -> altHandler.showRota());
				popup.add(menuItem);
			}

			if (serviceManager.isFeatureEnabled("decisionSupport") && panel.getWorkMode() == WorkMode.Calendar) {

				List<PlanningOperation> operations = new PlanningOperationComboBox(serviceManager, false).getResources(true);
				// Grouping by name and then copying into a TreeMap orders the entries
				// alphabetically by operation name.
				Map<String, List<PlanningOperation>> operationsByName = operations.stream().collect(Collectors.groupingBy(NamedResource::getName));

				Map<String, JMenu> subs = new HashMap<>();
				subs.put("", popup);

				new TreeMap<>(operationsByName).values().stream().forEach(l -> {

					l.forEach(po -> {
						// Each operation gets four entries (replan all, redistribute, replan
						// single and compact), placed under the path made by splitting its name at
						// dots. Each label is the name, ": " and the command description.
						Function<String, JMenuItem> provider = (name) -> new JMenuItem(name + ": " + GuiConstants.getPlanningCommandDescription("REPLAN_ALL"));
						JMenuItem m = ActionUtil.addMenuItem(popup, List.of(po.getName().split("\\.")), provider);
						m.addActionListener((e) -> doAction(serviceManager, po, PlanningOperationMethod.replan, dayRoute, false, false));
						provider = (name) -> new JMenuItem(name + ": " + GuiConstants.getPlanningCommandDescription("REDISTRIBUTE"));
						m = ActionUtil.addMenuItem(popup, List.of(po.getName().split("\\.")), provider);
						// Redistribute is a replan with the exclude flag, which marks this route
						// as partly selected before the run.
						m.addActionListener((e) -> doAction(serviceManager, po, PlanningOperationMethod.replan, dayRoute, false, true));
						provider = (name) -> new JMenuItem(name + ": " + GuiConstants.getPlanningCommandDescription("REPLAN_SINGLE"));
						m = ActionUtil.addMenuItem(popup, List.of(po.getName().split("\\.")), provider);
						m.addActionListener((e) -> doAction(serviceManager, po, PlanningOperationMethod.replan, dayRoute, true, false));
						provider = (name) -> new JMenuItem(name + ": " + GuiConstants.getPlanningCommandDescription("COMPACT"));
						m = ActionUtil.addMenuItem(popup, List.of(po.getName().split("\\.")), provider);
						m.addActionListener((e) -> doAction(serviceManager, po, PlanningOperationMethod.compact, dayRoute, false, false));
					});

				});
			}

		}

		// The separator goes in only when view-specific commands were added above it.
		if (popup.getMenuComponentCount() > 0) {
			popup.addSeparator();
		}

		// The panel must also be a JComponent, or this cast throws ClassCastException.
		JComponent owner = (JComponent) panel;
		ActionUtil.popupAdd(popup, "showDayRouteDialogAction", dayRoute, GuiConstants.editDayRoute(), null, owner);
		ActionUtil.popupAdd(popup, "showDayRouteChildDialogAction1", dayRoute, GuiConstants.editDayRouteChild(1), null, owner);
		ActionUtil.popupAdd(popup, "showDayRouteChildDialogAction2", dayRoute, GuiConstants.editDayRouteChild(2), null, owner);
		ActionUtil.popupAdd(popup, "showDayRouteChildDialogAction3", dayRoute, GuiConstants.editDayRouteChild(3), null, owner);
		ActionUtil.popupAdd(popup, "lockDayRoute", dayRoute, GuiConstants.lockDayRouteToCalendar(), null, owner);
		ActionUtil.popupAdd(popup, "approveAllTentativeChangesAction", dayRoute, GuiConstants.approveAllTentative(), null, owner);
		// The employee action is the only one given a value here, the panel's current day.
		ActionUtil.popupAdd(popup, "showEmployeeAction", dayRoute, GuiConstants.showEmployee(), panel.getCurrentDayLocal(), owner);
		ActionUtil.popupAddSeparator(popup, serviceManager.isSystemAdmin());
		ActionUtil.popupAdd(popup, "touchAllVisitsAction", dayRoute, GuiConstants.updateAllVisits(), null, owner);

		return popup.getPopupMenu();

	}

	/**
	 * Inside a Swing-async task, this turns the assistant filter on, sets the visit controllers'
	 * selection and then starts the operation with the single-route flag.
	 */
	private static void doAction(ServiceManager serviceManager, PlanningOperation operation, PlanningOperationMethod type, DayRouteHeader dayRoute, boolean singleRoute, boolean excludeRoute) {

		WebClient.runSwingAsync(() -> {
			serviceManager.setFilter(new Filter("showAssistent", true, false));

			// For a single route every controller becomes Selected or UnSelected, replacing any
			// earlier selection. With the exclude flag, only this route's controllers become
			// PartlySelected and the others keep their mode. With neither flag set, the selection
			// is left as it is.
			if (singleRoute) {
				serviceManager.getVisitControllers().stream()
						.forEach((vc) -> {
							boolean selected = vc.getDayRouteHeader().getRouteId().equals(dayRoute.getRouteId());
							vc.setSelectionMode(selected ? DisplayedVisitDayController.SelectionMode.Selected : DisplayedVisitDayController.SelectionMode.UnSelected);
						});
			} else if (excludeRoute) {
				serviceManager.getVisitControllers().stream()
						.filter(vc -> vc.getDayRouteHeader().getRouteId().equals(dayRoute.getRouteId()))
						.forEach((vc) -> vc.setSelectionMode(DisplayedVisitDayController.SelectionMode.PartlySelected));
			}

			// excludeRoute is not passed on here; it takes effect only through the PartlySelected
			// mode set above.
			PlanningSuggestionTableToolbar.runOperation(operation, type, singleRoute, serviceManager);
		});
	}

}
