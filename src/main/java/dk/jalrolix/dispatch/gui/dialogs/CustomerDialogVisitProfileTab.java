/*
 * Builds a customer-dialog tab that shows the customer's visit profile as a chart and an HTML
 * table, with an editor for visit-profile goals that are saved back into the customer's
 * properties. getVisitProfileTab must run first, because it creates goalAttribute, which
 * setPropertyUpdate, isInputValid and hasInputChanged all use. A background thread fetches the
 * profile, then on the event thread stores it in the shared profile field, narrows the
 * resource-group selector and runs actionSetupGraphic. Each selector, checkbox, spinner and combo
 * change reruns that same action, and an update event for the shown profile triggers a fresh
 * fetch.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.attributes.AttributeVisitProfileGoal;
import dk.jalrolix.dispatch.gui.combobox.ResourceGroupComboBox;
import dk.jalrolix.dispatch.gui.customer.VisitProfileGraph;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.VisitProfileTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileDefaultGoalUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesHTML;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoal;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoalUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileHTML.View;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;
import dk.au.perpos.core.events.EventHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

public class CustomerDialogVisitProfileTab {

  private ServiceManager serviceManager;
  private VisitProfile profile;
  /**
   * Guards against overlapping fetches: it is set under this object's lock when a reload starts
   * and cleared on the event thread once the result is applied, so a reload requested in between
   * is dropped, not queued.
   */
  private boolean reloadingProfile = false;
  private PartOfDayUtil partOfDayUtil;
  private VisitProfileGoalUtil visitProfileGoalUtil;
  private VisitProfileProvider visitProfileUtil;
  /**
   * Goals as they were in the editor when the graphic was last built; focusLost compares against
   * this to skip redraws when an edit left the selected group's goal unchanged.
   */
  private VisitProfileGoal currentGoals;
  private AttributeVisitProfileGoal goalAttribute;
  /**
   * Id of the group last drawn, which the focus check uses to pick the goal to compare.
   */
  private String selectedResourceGroup;
  private Runnable actionSetupGraphic;
  private EventHandler<VersionUpdateEvent<VisitProfile>> profileUpdateHandler;
  /**
   * Static, so the table view chosen in one tab is preselected in every tab opened later.
   */
  private static View tableView = View.SORT_BY_VISITS;

  /**
   * Redraws only when the goal editor loses focus with valid input and the selected group's goal
   * differs from currentGoals; Objects.equals also covers either side being null.
   */
  FocusAdapter keyListener = new FocusAdapter() {
    @Override
    public synchronized void focusLost(FocusEvent e) {
      if (goalAttribute.isInputValid()) {
        if (!Objects.equals(goalAttribute.getGoals().getGoal(selectedResourceGroup),
            currentGoals.getGoal(selectedResourceGroup))) {
          actionSetupGraphic.run();
        }
      }
    }
  };

  public CustomerDialogVisitProfileTab(ServiceManager serviceManager) {
    this.serviceManager = serviceManager;
    partOfDayUtil = new PartOfDayUtil(serviceManager.getPropertyService());
    visitProfileGoalUtil = new VisitProfileGoalUtil(partOfDayUtil);
    visitProfileUtil = serviceManager.getVisitProfileProvider();
  }

  private void setupGoalPanel(String selectedResourceGroup) {
    this.selectedResourceGroup = selectedResourceGroup;
    goalAttribute.setSelectedResourceGroup(selectedResourceGroup);
  }

  /**
   * Stores the editor's encoded goals under the same "visitProfileGoal" key that
   * getVisitProfileTab reads back into the editor, so saved goals show up the next time the tab
   * opens.
   */
  public void setPropertyUpdate(Map<String, String> prop) {
    String encoded = new VisitProfileGoalUtil(partOfDayUtil).encode(goalAttribute.getGoals());
    prop.put("visitProfileGoal", encoded);
  }

  /**
   * Returns at once with a "Hentes..." placeholder; the chart and table arrive after the
   * background fetch finishes.
   */
  public Component getVisitProfileTab(Customer customer) {
    JPanel panel = new JPanel();
    // The empty override makes allowNullSelection do nothing for this selector.
    ResourceGroupComboBox selector = new ResourceGroupComboBox(serviceManager, false) {
      @Override
      public void allowNullSelection() {
      }
    };

    JPanel selectorPanel = new JPanel();
    selectorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    selectorPanel.add(new JLabel("Leverand\u00f8r: "));
    selectorPanel.add(selector);

    List<PartOfDay> parts = partOfDayUtil.getPartsOfDay();
    // One checkbox per part of day, all checked at first; toMap throws IllegalStateException if
    // the list holds the same part twice.
    Map<PartOfDay, JCheckBox> partsOfDayCheck = partOfDayUtil.getPartsOfDay().stream()
        .collect(Collectors.toMap(Function.identity(), p -> new JCheckBox(p.getName(), true)));

    // The map has no defined order, so the boxes are added in the order of the parts list.
    parts.stream().map(partsOfDayCheck::get).forEach(selectorPanel::add);

    // Number of weeks shown: starts at 4, ranges from 1 to 8 in steps of 1.
    JSpinner spinner = new JSpinner(new SpinnerNumberModel(4, 1, 8, 1));
    spinner.setToolTipText("antal viste uger");
    selectorPanel.add(spinner);

    String title = "Vis m\u00e5lopfyldelse (historik)";
    JCheckBox type = new JCheckBox(title);
    type.setSelected(false);

    selectorPanel.add(type);


    Map<View, String> viewModes = Map.of(View.ALIGN_GROUPING, "Tabel: Hver medarbejder st\u00e5r i samme r\u00e6kke",
        View.SORT_BY_NAME, "Tabel sorteret alfabetisk", View.SORT_BY_VISITS, "Tabel sorteret efter antal bes\u00f8g");

    final JComboBox<View> tableviewcombo = new JComboBox<>();
    // The combo holds View values, and the renderer shows each one's label from viewModes instead.
    tableviewcombo.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(final JList<?> list, final Object value,
          final int index, final boolean isSelected, final boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, viewModes.get((View) value), index,
            isSelected, cellHasFocus);
      }
    });

    // Map.of has no fixed iteration order, so the order of the combo items is not fixed either.
    viewModes.keySet().stream().forEach(tableviewcombo::addItem);
    tableviewcombo.setSelectedItem(tableView);
    selectorPanel.add(tableviewcombo);

    JPanel selectionPanel = new JPanel();
    selectionPanel.setLayout(new BorderLayout());
    selectionPanel.add(selectorPanel, BorderLayout.NORTH);

    goalAttribute = new AttributeVisitProfileGoal(serviceManager.getPropertyService(),
        serviceManager.getResourceGroupService());
    // The editor starts from the goals already stored on the customer.
    goalAttribute.setValue(customer.getProperty("visitProfileGoal"));
    goalAttribute.addFocusListener(keyListener);
    selectionPanel.add(goalAttribute);

    JTextPane table = new JTextPane();
    table.setContentType("text/html");
    table.setText("<b>Hentes...</b>");
    table.setEditable(false);

    VisitProfileEmployeesHTML htmlTable = new VisitProfileEmployeesHTML(
        serviceManager.getResourceGroupService(), serviceManager.getEmployeeService(),
        serviceManager.getRoleService(), serviceManager.getPropertyService(),
        GuiConstants.getInstance());
    JLabel counter = new JLabel("");

    // Runs on the event thread, from listeners and after a reload. The chart and HTML are built
    // first, and the component swap goes through invokeLater.
    actionSetupGraphic = () -> {
      // Before the first fetch completes, or while no group is selected, only a message is shown.
      if (profile == null || selector.getSelectedResource() == null) {
        table.setText("<b>Ingen bes\u00f8gsprofil i dette organisationsniveau</b>");
        return;
      }

      List<PartOfDay> partsOfDay = partsOfDayCheck.entrySet().stream().filter(e -> e.getValue().isSelected())
          .map(Entry::getKey).distinct().collect(Collectors.toList());

      ResourceGroup rg = selector.getSelectedResource();
      String selectedResourceGroup = rg.getId();
      setupGoalPanel(selectedResourceGroup);

      currentGoals = goalAttribute.getGoals();
      // Merges the group's default goals with the goals entered in the editor; a null map is
      // skipped, and on a clash the later entry wins. Example: default {A: 0.8, B: 0.5} and
      // entered {A: 0.9} give {A: 0.9, B: 0.5}.
      Map<PartOfDay, Double> goals = Stream
          .of(visitProfileGoalUtil.getVisitProfileGoal(rg).getGoal(selectedResourceGroup),
              currentGoals.getGoal(selectedResourceGroup))
          .filter(Objects::nonNull).flatMap((Map<PartOfDay, Double> m) -> m.entrySet().stream())
          .collect(Collectors.toMap(Entry::getKey, Entry::getValue, (a, b) -> b));

      LocalDate from = VisitProfileTableToolbar.getFrom();
      LocalDate to = VisitProfileTableToolbar.getTo();
      int weekCount = (Integer) spinner.getValue();
      ChartPanel chartPanel = new VisitProfileGraph(serviceManager.getPropertyService())
          .getGraph(customer, profile, goals, selectedResourceGroup, partsOfDay, weekCount, from,
              to, type.isSelected() ? "emplyeeGoal" : "emplyeeCount");

      chartPanel.setPreferredSize(new java.awt.Dimension(500, 270));

      // Kept in the static field so the choice outlives this tab.
      tableView = (View) tableviewcombo.getSelectedItem();
      htmlTable.setTableView(tableView);
      // Widens the range to whole Monday–Sunday weeks. With 4 weeks and to on a Wednesday, the
      // table starts on the Monday three weeks before to's week and ends on the Sunday of to's
      // week.
      LocalDate fromFirstDayOfweek = to.minusWeeks(weekCount - 1).with(DayOfWeek.MONDAY);
      LocalDate tolastDayOfWeek = to.with(DayOfWeek.SUNDAY);
      String tableText = htmlTable.getHTMLTable(profile, Set.of(selectedResourceGroup), partsOfDay,
          fromFirstDayOfweek, tolastDayOfWeek);

      SwingUtilities.invokeLater(() -> {
        // Adding to SOUTH does not remove an earlier chart from the container, so old charts are
        // removed first.
        Arrays.stream(selectionPanel.getComponents()).filter(ChartPanel.class::isInstance)
            .forEach(selectionPanel::remove);
        selectionPanel.add(chartPanel, BorderLayout.SOUTH);
        table.setText(tableText);
        panel.getParent().repaint();
      });
    };

    Runnable actionReloadProfile = () -> {
      // The check and the set happen under one lock, so two reloads can't both get past it.
      synchronized (this) {
        if (reloadingProfile) {
          return;
        }
        reloadingProfile = true;
      }

      // make sure call returns immediately in gui and report done loading profile
      new Thread(() -> {
        VisitProfile fetched = visitProfileUtil.getVisitProfile(customer.getId());
        // The fetched profile is applied on the event thread, where the listeners also draw.
        SwingUtilities.invokeLater(() -> {
          VisitProfile prevProfile = profile;
          profile = fetched;
          // Appends one dot for each finished fetch.
          counter.setText(counter.getText() + ".");
          // The filter is set again only on the first load or when the profile's groups change. It
          // keeps groups that are in the profile or that have a default goal.
          if (prevProfile == null || !prevProfile.getResourceGroups().equals(profile.getResourceGroups())) {
            selector.addFilter(
                ((rg) -> profile.getResourceGroups().contains(rg.getId()) || VisitProfileDefaultGoalUtil.hasVisitProfileGoal(rg)));
          }
          // Picks the first available group when none is selected, so the first draw has a group
          // to show.
          if (selector.getSelectedResource() == null && !selector.getResources(true).isEmpty()) {
            selector.setSelectedResource(selector.getResources(true).get(0).getId());
          }
          // Cleared before drawing, so a reload requested from here on is accepted again.
          reloadingProfile = false;
          actionSetupGraphic.run();
        });
      }).start();
    };

    // Reloads only for updates to the profile already shown; events that arrive before the first
    // fetch finishes are ignored because profile is still null.
    profileUpdateHandler = (sender, event) -> {
      if (profile != null && profile.getId()
          .equals(event.getUpdated().getId())) {
        actionReloadProfile.run();
      }
    };

    serviceManager.getVisitProfileProvider().resourceUpdated()
        .addSideEffectHandler(profileUpdateHandler);
    partsOfDayCheck.values().forEach(check -> check.addActionListener(x -> actionSetupGraphic.run()));
    type.addActionListener((x) -> actionSetupGraphic.run());
    spinner.addChangeListener((x) -> actionSetupGraphic.run());
    selector.addSelectionListener((x) -> actionSetupGraphic.run());
    tableviewcombo.addActionListener((x) -> actionSetupGraphic.run());


    panel.setOpaque(false);
    panel.setLayout(new BorderLayout());
    panel.add(selectionPanel, BorderLayout.NORTH);
    panel.add(table, BorderLayout.CENTER);
    panel.add(counter, BorderLayout.SOUTH);

    // Starts the first fetch; the returned panel fills in when it finishes.
    actionReloadProfile.run();

    return panel;
  }

  /**
   * Detaches the handler registered in getVisitProfileTab; without this, update events for the
   * profile keep starting reloads for this tab.
   */
  public void removeEventHandlers() {
    if (profileUpdateHandler != null) {
      serviceManager.getVisitProfileProvider().resourceUpdated()
          .removeSideEffectHandler(profileUpdateHandler);
    }
  }

  /**
   * Both checks delegate to the goal editor, so getVisitProfileTab must have run first.
   */
  public boolean isInputValid() {
    return goalAttribute.isInputValid();
  }

  public boolean hasInputChanged() {
    return goalAttribute.hasInputChanged();
  }
}
