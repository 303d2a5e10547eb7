/*
 * Builds the toolbar of the planning-assistant table. From this toolbar the user picks a planning
 * operation and a method, starts, pauses or stops a planning command, and applies the selected
 * suggestion. While a command runs, command refresh events go through handleCommand, which updates
 * the combo and toggles to match it. Suggestion refresh events can select one arriving suggestion
 * on their own, once for each new command. The fields command, planningSuggestion and
 * autoSelectSuggestion are shared by these listeners, the context listeners and recordAction. The
 * static runOperation turns the fully and partly selected day routes into a planning command
 * request.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.ApplyPlanningSuggestionAction;
import dk.jalrolix.dispatch.gui.combobox.PlanningOperationComboBox;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.image.ImageUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class PlanningSuggestionTableToolbar extends ResourceTableToolbar<PlanningSuggestion> {

    private JLabel                                    label;
    /**
     * The command being followed. handleCommand sets it, and the stop branch of recordAction sets
     * it back to null. The command refresh handler and the repaint timer only act while it is set.
     */
    private Command                                   command;

    private JComboBox<PlanningOperation>              combo;
    private JToggleButton                             compact, changeOrder, changeRoute, stop, pause, play;
    private JButton                                   apply;
    private PlanningSuggestionTableModel              myModel;
    /**
     * Maps a planning operation id to the profile id of the suggestion last put in context under
     * that operation. Auto-selection uses it to prefer the same profile again.
     */
    private Map<String, String>                       lastSelectedSuggestionByPlanningOperation = new HashMap<>();
    /**
     * True after handleCommand sees a new command id. It goes false once a suggestion has been
     * auto-selected, so each command auto-selects at most once.
     */
    private boolean                                   autoSelectSuggestion;
    /**
     * The suggestion currently in context, or null after the context is cleared or the command is
     * stopped. It drives the enabled state of the apply button.
     */
    private PlanningSuggestion                        planningSuggestion;

    public PlanningSuggestionTableToolbar(ResourceTable<PlanningSuggestion> table, PlanningSuggestionTableModel model, ResourceEventStream<PlanningSuggestion> planningSugestionEventStream, ServiceManager serviceManager) {

        super(table, model, serviceManager);

        myModel = model;

        enableFiltering(false);

        BufferedImage image = ImageUtil.readImage("show_assistant.png");

        // If the icon image can't be read, a plain text label is used instead, and that label has
        // no help tooltip override.
        if ( image != null ) {
            label = new JLabel(new ImageIcon(image, "A")) {
                @Override
                public String getToolTipText() {
                    return serviceManager.isFilterEnabled("showHelp") ? HelpConstants.getHelpText("ASSISTANT", "RESET") : null;
                }
            };
        } else {
            label = new JLabel("A: ");
        }

        // Setting non-null tooltip text registers the label with Swing's tooltip manager, so the
        // overridden getToolTipText is actually consulted. A null result from that override hides
        // the tooltip while the showHelp filter is off.
        label.setToolTipText("");
        label.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // doClick fires the stop listener, so recordAction runs and clears the command
                // before the showAssistent filter is switched off and then back on.
                stop.doClick();
                if ( stop.isSelected() ) {
                    serviceManager.setFilter(new Filter("showAssistent", false));
                    serviceManager.setFilter(new Filter("showAssistent", true));
                }
            };
        });

        combo = getOperationCombo();
        compact = createToggleButton("COMPACT", "\u2191", "compact.png");
        changeOrder = createToggleButton("CHANGEORDER", "\u21C5", "changeorder.png");
        changeRoute = createToggleButton("CHANGEROUTE", "\u21C4", "changeroute.png");

        // The three method toggles form one exclusive group, and the stop, pause and play toggles
        // form a second one, so each group has at most one selected button.
        ButtonGroup group = new ButtonGroup();
        group.add(compact);
        group.add(changeOrder);
        group.add(changeRoute);

        stop = createToggleButton("STOP", "\u23F9", null);
        pause = createToggleButton("PAUSE", "\u2590\u2590", null);
        play = createToggleButton("PLAY", "\u25B6", null);

        group = new ButtonGroup();
        group.add(stop);
        group.add(pause);
        group.add(play);

        // Switching to Rota mode stops any running command through the stop listener. Play can
        // only be pressed in Calendar mode.
        serviceManager.addWorkModeListener((mode) -> {
            if ( mode == WorkMode.Rota ) {
                stop.doClick();
            }
            play.setEnabled(mode == WorkMode.Calendar);
        });

        // setSelected fires no action listener, so recordAction doesn't run at construction and
        // command stays null.
        stop.setSelected(true);

        // Pressing a method toggle starts a run at once with the service manager's current
        // operation. changeOrder plans each route on its own, changeRoute plans across routes, and
        // compact plans each route on its own.
        compact.addActionListener((o) -> selectAction(PlanningOperationMethod.compact, true));

        changeOrder.addActionListener((o) -> selectAction(PlanningOperationMethod.replan, true));

        changeRoute.addActionListener((o) -> selectAction(PlanningOperationMethod.replan, false));

        // All three playback toggles go through recordAction, which reads which toggle is now
        // selected.
        stop.addActionListener((o) -> recordAction());

        pause.addActionListener((o) -> recordAction());

        play.addActionListener((o) -> recordAction());

        apply = new JButton("✓") {
            @Override
            public String getToolTipText() {
                return serviceManager.isFilterEnabled("showHelp") ? HelpConstants.getHelpText("ASSISTANT", "APPLY") : null;
            }
        };

        apply.setToolTipText("");
        apply.setBackground(new Color(60, 255, 0));
        apply.setEnabled(false);

        apply.addActionListener((e) -> {
            // The eligibility check is repeated at click time because the suggestion or its state
            // may have changed since the button was enabled. The button state is recomputed
            // afterwards either way.
            if ( planningSuggestion != null && ApplyPlanningSuggestionAction.isEligible(planningSuggestion, serviceManager) ) {
                ApplyPlanningSuggestionAction.performAction(planningSuggestion, serviceManager);
            }
            enableApply();
        });

        // A suggestion put into context becomes the current one. Its profile id is remembered
        // under the operation selected in the combo.
        serviceManager.addContextListener((r, date) -> {
            if ( r instanceof PlanningSuggestion ) {
                planningSuggestion = (PlanningSuggestion)r;
                PlanningOperation po = (PlanningOperation)combo.getSelectedItem();
                lastSelectedSuggestionByPlanningOperation.put(po.getId(), planningSuggestion.getProfileId());
                enableApply();

            }
        });

        // Only clearing the PlanningSuggestion context type drops the current suggestion, and
        // clearing other types is ignored.
        serviceManager.addContextClearedListener((type) -> {
            if ( type.equals(PlanningSuggestion.class) ) {
                planningSuggestion = null;
                enableApply();

            }
        });

        setComponentList(List.of(label, combo, compact, changeOrder, changeRoute, new JLabel("|"), play, pause, stop, apply, new JLabel("            "), reportLable, reportCombo, reportButton));

        // Only updates to the followed command are handled. handleCommand then sees the same id
        // and leaves auto-selection off.
        serviceManager.getCommandService().resourceUpdated().<VersionRefreshResourceEvent<Command>> addRefreshHandler((source, e) -> {
            if ( command != null && e.getUpdated().getId().equals(command.getId()) ) {
                handleCommand(e.getUpdated());
            }
        });

        planningSugestionEventStream.<VersionRefreshResourceEvent<PlanningSuggestion>> addRefreshHandler((source, e) -> {
            PlanningSuggestion updated = e.getUpdated();
            // Automatically select an arriving plan for the current operation,
            // as long as no suggestion has been selected yet
            if ( autoSelectSuggestion && planningSuggestion == null ) {
                PlanningOperation po = (PlanningOperation)combo.getSelectedItem();
                // Example: if profile P was last chosen under this operation, only an arriving
                // suggestion with profile P is taken. With nothing remembered, the first arriving
                // suggestion whose id is not "original" is taken.
                String lastSelection = lastSelectedSuggestionByPlanningOperation.get(po.getId());

                // Prefer the plan with the last selected profile; without an earlier
                // selection, take the first plan that is not the original
                if ( (Objects.equals(updated.getProfileId(), lastSelection)) || (lastSelection == null && !"original".equals(updated.getId())) ) {
                    // Select it only once per command
                    autoSelectSuggestion = false;
                    planningSuggestion = updated;

                    // The highlight and selection are applied later on the Swing event thread. The
                    // lambda reads the field at that time, not the captured suggestion.
                    SwingUtilities.invokeLater(() -> {
                        table.addRowHighlight(planningSuggestion.getId());
                        table.addRowSelection(planningSuggestion.getId());
                    });

                }

            }

            // Deleted versions, and suggestions other than the current one, are ignored. The
            // Optional yields false when no suggestion is current.
            if ( !updated.getVersion().isDeleted() && (boolean)Optional.ofNullable(planningSuggestion).map(r -> r.getId().equals(updated.getId())).orElse(false) ) {
                // Selection is still valid (that is, this is an update so not deleted)
                // and still the same as the selected plan
                if ( play.isSelected() ) {
                    // in play mode, we want to show the current update
                    serviceManager.focusOn(updated);
                } else {
                    // Outside play mode, an update to the current suggestion removes the table
                    // selection and doesn't refocus it.
                    table.clearSelection();
                }
            }
        });

        // A daemon thread, so the timer won't keep the JVM alive. It runs once per second starting
        // immediately.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(
            () -> {
                // The table repaints only while the followed command is in the Initiated state,
                // planningRunning is on and planningPaused is off.
                if ( command != null && command.getState().equals(CommandState.Initiated) && serviceManager.isFilterEnabled("planningRunning") && !serviceManager.isFilterEnabled("planningPaused") ) {
                    table.repaint();
                }
            }, 0, 1, TimeUnit.SECONDS
        );

    }

    @Override
    public void refreshStateChanged(boolean isRunning) {
    }

    private JToggleButton createToggleButton(String helperTextKey, String label, String path) {

        // A null path, or an icon that fails to load, falls back to a text button with the given
        // label.
        Icon icon = path != null ? ImageUtil.createImageIcon(path, "", false) : null;
        String tooltip = HelpConstants.getHelpText("ASSISTANT", helperTextKey);
        JToggleButton button;

        if ( icon != null ) {
            button = new JToggleButton(icon, false) {
                @Override
                public String getToolTipText() {
                    return serviceManager.isFilterEnabled("showHelp") ? tooltip : null;
                }
            };
            // The icon is created twice. The unflagged variant is shown when the button is
            // selected, and the variant created with the flag set is shown otherwise.
            button.setPreferredSize(new Dimension(32, 32));
            button.setSelectedIcon(ImageUtil.createImageIcon(path, tooltip, false));
            button.setIcon(ImageUtil.createImageIcon(path, tooltip, true));
        } else {
            button = new JToggleButton(label, false) {
                @Override
                public String getToolTipText() {
                    return serviceManager.isFilterEnabled("showHelp") ? tooltip : null;
                }
            };
        }

        // Registers the button with the tooltip manager so the overridden getToolTipText, which
        // depends on showHelp, takes effect.
        button.setToolTipText("");

        return button;
    };

    private void selectAction(PlanningOperationMethod method, boolean singleRoute) {
        // Uses the operation stored in the service manager, which the combo listener keeps in step
        // with the combo selection.
        runOperation(serviceManager.getPlanningOperation(), method, singleRoute, serviceManager);
    }

    private void recordAction() {
        // Stop resets everything that handleCommand set up: command, model, both focus types, both
        // planning filters, and the combo lock.
        if ( stop.isSelected() ) {
            command = null;
            myModel.setCommand(null);
            serviceManager.focusCleared(Command.class);
            serviceManager.focusCleared(PlanningSuggestion.class);
            serviceManager.setFilter(new Filter("planningRunning", false, false));
            serviceManager.setFilter(new Filter("planningPaused", false, false));
            combo.setEnabled(true);
        } else if ( pause.isSelected() ) {
            serviceManager.setFilter(new Filter("planningPaused", true, false));
        } else if ( play.isSelected() ) {
            // Play first clears a pause. It starts a new run only when none is marked as running.
            // In that case the method comes from the compact toggle, and the run plans each route
            // on its own unless changeRoute is selected.
            if ( serviceManager.isFilterEnabled("planningPaused") ) {
                serviceManager.setFilter(new Filter("planningPaused", false, false));
            }
            if ( !serviceManager.isFilterEnabled("planningRunning") ) {
                runOperation((PlanningOperation)combo.getSelectedItem(), compact.isSelected() ? PlanningOperationMethod.compact : PlanningOperationMethod.replan, !changeRoute.isSelected(), serviceManager);
            }
        }
        // Called after every branch because stopping clears the suggestion context and the mode
        // can change what mayApply allows.
        enableApply();
    }

    private void enableApply() {
        // Takes the possibly null current suggestion and leaves the null case to mayApply.
        boolean enabled = ApplyPlanningSuggestionAction.mayApply(planningSuggestion, serviceManager);
        apply.setEnabled(enabled);
    }

    /**
     * Fills the two caller-supplied sets and doesn't clear them first. Example: route A Selected
     * and route B PartlySelected give planFrom {A, B} and planOn {A}. Routes in other modes and
     * null controllers are skipped.
     */
    public static void setDayRoutesForPlanning(ServiceManager serviceManager, Set<DayRouteHeaderId> dayRouteIdsToPlanFrom, Set<DayRouteHeaderId> dayRouteIdsToPlanOn) {
        List<DisplayedVisitDayController<?, ?>> controllers = serviceManager.getVisitControllers();

        controllers.stream().filter(Objects::nonNull).forEach(controller -> {
            DayRouteHeaderId id = controller.getDayRouteHeader().getDayRouteHeaderId();
            DisplayedVisitDayController.SelectionMode selectionMode = controller.getSelectionMode();
            if ( selectionMode == DisplayedVisitDayController.SelectionMode.Selected ) {
                // selected routes are both planned from and planned on
                dayRouteIdsToPlanFrom.add(id);
                dayRouteIdsToPlanOn.add(id);
            } else if ( selectionMode == DisplayedVisitDayController.SelectionMode.PartlySelected ) {
                // partly selected routes are only planned from
                dayRouteIdsToPlanFrom.add(id);
            }
        });
    }

    public static void runOperation(PlanningOperation operation, PlanningOperationMethod type, boolean singleRoute, ServiceManager serviceManager) {

        Set<DayRouteHeaderId> dayRouteIdsToPlanFrom = new HashSet<>();
        Set<DayRouteHeaderId> dayRouteIdsToPlanOn = new HashSet<>();
        setDayRoutesForPlanning(serviceManager, dayRouteIdsToPlanFrom, dayRouteIdsToPlanOn);
        // nothing is requested without routes to plan on
        if ( !dayRouteIdsToPlanOn.isEmpty() ) {
            // With no fully selected route, nothing is requested and planningRunning stays off.
            // Otherwise the request, the running filter and the focus on the new command all
            // happen inside the async call.
            WebClient.runSwingAsync(() -> {
                Command command = PlanningDayRouteCommand.requestPlanningSuggestions(serviceManager.getCommandService(), operation.getId(), type, dayRouteIdsToPlanFrom, dayRouteIdsToPlanOn, singleRoute, serviceManager.getVersionModifier(), serviceManager.getResourceGroupController().getLoginGroups(), serviceManager.getVersionModifier().getNewEditor());
                serviceManager.setFilter(new Filter("planningRunning", true, false));
                serviceManager.focusOn(command);
            });
        }
    }

    private JComboBox<PlanningOperation> getOperationCombo() {
        // The last chosen operation id is stored in user preferences under this class's node,
        // keyed by the combo class name.
        Preferences pref = LocalPreferences.userAndProductRoot().node(this.getClass().getName());
        PlanningOperationComboBox combo = new PlanningOperationComboBox(serviceManager, true);
        // Each selection updates the service manager's operation, turns showAssistent on, and
        // persists the id whenever the selection is non-null.
        combo.addActionListener(e -> {
            serviceManager.setPlanningOperation(combo.getSelectedResource());
            serviceManager.setFilter(new Filter("showAssistent", true, true));

            Optional.ofNullable(combo.getSelectedResource()).ifPresent(r -> pref.put(PlanningOperationComboBox.class.getName(), r.getId()));

        });

        List<String> selectable = combo.getResources(true).stream().map(AbstractAbstractResource::getId).toList();
        String lastSelected = pref.get(PlanningOperationComboBox.class.getName(), null);

        // A stored id that is no longer selectable is ignored in favour of the first selectable
        // operation. With none selectable, the combo is left unchanged.
        if ( selectable.contains(lastSelected) ) {
            combo.setSelectedResource(lastSelected);
        } else if ( selectable.size() > 0 ) {
            combo.setSelectedResource(selectable.get(0));
        }

        return combo;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Adopts the command through handleCommand, then switches the report controls to the command's
     * type.
     */
    public void setCommand(Command command) {
        handleCommand(command);
        setReport(command.getType());
    }

    private void handleCommand(Command command) {
        //Secondary calls for the same command (e.g. status update) must not by itself trigger displaying/selecting a PlanningSuggestion
        autoSelectSuggestion = this.command == null || !this.command.getId().equals(command.getId());
        this.command = command;
        // Brings the combo to the command's operation only when it differs. As a JComboBox,
        // setSelectedItem fires the combo's action listeners.
        PlanningOperation po = PlanningOperation.getOperation(command, serviceManager.getPlanningOperationService());
        if ( !Objects.equals(po, combo.getSelectedItem()) ) {
            combo.setSelectedItem(po);
        }
        PlanningOperationMethod type = PlanningOperation.getOperationType(command);
        // setSelected fires no action listener, so mirroring the command's method here doesn't
        // launch a new run.
        if ( type.equals(PlanningOperationMethod.compact) ) {
            compact.setSelected(true);
        } else {
            if ( PlanningOperation.isSingleRoute(command) ) {
                changeOrder.setSelected(true);
            } else {
                changeRoute.setSelected(true);
            }
        }
        // The combo stays locked until stop re-enables it in recordAction.
        combo.setEnabled(false);
        if ( !serviceManager.isFilterEnabled("planningPaused") ) {
            // Marks play without running recordAction, unless a pause is active, in which case the
            // pause toggle stays as is.
            play.setSelected(true);
        }
    }

    @Override
    protected void resourceSelected(PlanningSuggestion r, MouseEvent e) {
        // Clicking a row puts that suggestion in focus. The context listener then makes it the
        // current suggestion.
        serviceManager.focusOn(r);
    }

    @Override
    protected JMenu getPopupMenu(PlanningSuggestion ps) {
        // Adds export and import entries to the inherited popup menu for the clicked suggestion.
        JMenu popupMenu = super.getPopupMenu(ps);
        ActionUtil.popupAdd(popupMenu, "exportToClipboard", ps, GuiConstants.exportToClipboard());
        ActionUtil.popupAdd(popupMenu, "importToClipboard", ps, GuiConstants.importToClipboard());
        return popupMenu;
    }

}
