/*
 * Builds a Swing panel that graphs a customer's visit profile for one resource group. Above the
 * graph sits a bar with a resource group selector, read-only part-of-day checkboxes, a week-count
 * spinner and a goal toggle. Customer context changes, filter changes and profile refresh events
 * start actionReloadProfile, which fetches the profile on a background thread. Back on the event
 * thread it stores the profile and runs populatePanel. That closure derives parts of day from the
 * selected routes, narrows the selector to matching groups and queues the graph rebuild. The
 * closures share the customer, profile and reloadingProfile fields.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.combobox.ResourceGroupComboBox;
import dk.jalrolix.dispatch.gui.customer.VisitProfileGraph;
import dk.jalrolix.dispatch.gui.tabs.VisitProfileTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoal;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoalUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

public class VisitProfilePanel {
	private ServiceManager serviceManager;
	private VisitProfile profile;
	/**
	 * Makes populatePanel return at once when it is already running, for example if its own
	 * selection changes notify the selection listener.
	 */
	private boolean reloadingProfile = false;
	private Customer customer;
        private PartOfDayUtil partOfDayUtil;
        private VisitProfileGoalUtil visitProfileGoalUtil;
	
	public VisitProfilePanel(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
                partOfDayUtil = new PartOfDayUtil(serviceManager.getPropertyService());
                visitProfileGoalUtil = new VisitProfileGoalUtil(partOfDayUtil);
	}
	
	public Component getVisitProfilePanel() {
		JPanel p = new JPanel(new BorderLayout());
		ResourceGroupComboBox selector = new ResourceGroupComboBox(serviceManager, false) {
			@Override
			public void allowNullSelection() {
			}
		};
		JPanel selectorPanel = new JPanel();
		selectorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		selectorPanel.add(selector);
                List<PartOfDay> parts = partOfDayUtil.getPartsOfDay();
		// One checkbox per part of day, keyed by the part; Collectors.toMap throws
		// IllegalStateException if the list holds equal parts twice.
		Map<PartOfDay,JCheckBox> partsOfDayCheck = parts.stream().collect(Collectors.toMap(Function.identity(), 
                        x -> new JCheckBox(x.getName(), true)));
                // Added in the list's order, since the map has none, and disabled because
                // populatePanel sets their state from the routes.
                parts.stream().map(partsOfDayCheck::get).peek(x -> x.setEnabled(false)).forEach(selectorPanel::add);
		// Default 4, range 1 to 8 in steps of 1; the value is passed to the graph as the number of
		// weeks.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(4, 1, 8, 1));
		spinner.setToolTipText("Antal viste uger");
		selectorPanel.add(spinner);
		String title = "Vis mål";
		JCheckBox type = new JCheckBox(title);
		type.setToolTipText("Vis målopfyldelse, aktuel");
		type.setSelected(false);
		selectorPanel.add(type);

		Runnable populatePanel = () -> {
			// dont do anything if customer and routeselection is not set
			if (reloadingProfile || customer == null || serviceManager.getRouteSelection() == null)
				return;
			try {
				reloadingProfile = true;

				VisitProfileGoal profileGoal = visitProfileGoalUtil.getVisitProfileGoal(customer);
                                // Each selected route's covering time span is reduced to the part
                                // of day holding its midpoint; a route spanning 07:00 to 11:00
                                // counts for the part containing 09:00, and routes without a
                                // covering span are dropped.
                                Set<PartOfDay> partsOfDayByRoute = serviceManager.getRouteSelection().getRoutes().stream()
                                        .map(serviceManager.getRouteService()::getResource)
                                        .map(RouteUtil::getRouteWhen)
                                        .map(When::coveringWhen)
                                        .filter(Objects::nonNull)
                                        .map(when -> partOfDayUtil.getTimeSlot(when.getMidpoint()))
                                        .distinct()
                                        .collect(Collectors.toSet());
                                partsOfDayCheck.forEach((part,check) -> check.setSelected(partsOfDayByRoute.contains(part)));
                                // The order follows the map's iteration, not the order of the
                                // parts list.
                                List<PartOfDay> partsOfDay = partsOfDayCheck.entrySet().stream()
                                    .filter(e -> e.getValue().isSelected())
                                    .map(Map.Entry::getKey)
                                    .distinct()
                                    .collect(Collectors.toList());

				ResourceGroup selected = selector.getSelectedResource();
				// The selection is cleared before the filter changes and restored below only if
				// still allowed.
				selector.setSelectedResource(null);
				// Keeps groups that the profile lists under at least one checked part and that the
				// group controller includes; with no profile or no checked part, no group passes.
				selector.setFilter(rg -> {
					return profile != null && partsOfDay.stream().anyMatch(part -> profile.byPartOfDay(part).getResourceGroups().contains(rg.getId()))
							&& serviceManager.getResourceGroupController().isIncluded(rg.getId());
				});

				List<String> selectable = ResourceUtil.getIds(selector.getResources(true));

				// The previous group is kept when still selectable, otherwise the first one is
				// chosen; with none, the selection stays null and no graph is added.
				if (selected != null && selectable.contains(selected.getId())) {
					selector.setSelectedResource(selected.getId());
				} else if (!selectable.isEmpty()) {
					selector.setSelectedResource(selectable.get(0));
				}
				// The selector is enabled only when there is a real choice, so more than one
				// group.
				selector.setEnabled(selectable.size() > 1);

				// Panel changes are posted to the event thread and run after this update.
				SwingUtilities.invokeLater(() -> {
					p.removeAll();
					p.add(selectorPanel, BorderLayout.NORTH);
					ResourceGroup rg = selector.getSelectedResource();
					if (rg != null) {
						String resourceGroup = rg.getId();

                                                // The group's goals are merged with the customer's
                                                // goals, and the customer's value wins on a shared
                                                // part: group {A=2.0} and customer {A=3.0} give
                                                // A=3.0. Null goal maps are skipped.
                                                Map<PartOfDay,Double> goals = Stream.of(
                                                        visitProfileGoalUtil.getVisitProfileGoal(rg).getGoal(resourceGroup),
                                                        profileGoal.getGoal(resourceGroup)).filter(Objects::nonNull)
                                                    .flatMap(m -> m.entrySet().stream())
                                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b));

                                                LocalDate from = VisitProfileTableToolbar.getFrom();
                                                LocalDate to = VisitProfileTableToolbar.getTo();
						ChartPanel graph = new VisitProfileGraph(serviceManager.getPropertyService())
								.getGraph(customer,
										profile,
										goals,
										resourceGroup,
                                                                                partsOfDay,
										(Integer) spinner.getValue(),
                                                                                from,
                                                                                to,
										type.isSelected() ? "emplyeeCountGoal" : "emplyeeCount");
						p.add(graph, BorderLayout.CENTER);
					}
					p.repaint();
					p.getParent().repaint();
				});
			} finally {
				// The flag is reset even if populating throws, so later events still redraw.
				reloadingProfile = false;
			}
		};

		// load profile (panel is only visible if filter showVisitProfile is on):
		Consumer<Customer> actionReloadProfile = customer -> {
			// True for the first customer and whenever the id differs from the one shown.
			boolean changedCustomer = this.customer == null || !Objects.equals(customer.getId(), this.customer.getId());
			this.customer = customer;
			// The filter decides visibility; when it is off, no fetch is started.
			boolean show = serviceManager.isFilterEnabled("showVisitProfile");
			p.setVisible(show);
			if (show) {
				SwingUtilities.invokeLater(() -> {
					// change profile tab focus
					VisitProfileDialog.onFocusOn(p, customer);
					// about to change customer/selected resource

					if (changedCustomer) {
						// remove old profile
						p.removeAll();
						// The loading placeholder replaces the graph only when the customer
						// changes; a reload for the same customer keeps the old graph until the
						// new one is drawn.
						p.add(selectorPanel, BorderLayout.NORTH);
						p.add(new JLabel("Henter..."), BorderLayout.CENTER);
						p.repaint();
					}

					// fetch the profile off the event thread
					Thread t = new Thread(() -> {
						// The profile provider is queried on a new thread so the event thread is
						// not blocked.
						VisitProfileProvider cache = serviceManager.getVisitProfileProvider();
						VisitProfile fetched = cache.getVisitProfile(customer.getId());
						SwingUtilities.invokeLater(() -> {
							// ignore a profile fetched for a customer that is no longer current
							if (!Objects.equals(customer.getId(), this.customer.getId()))
								return;
							// The profile is set on the event thread right before populatePanel
							// reads it.
							profile = fetched;
							populatePanel.run();
						});
					});
					t.start();
				});
			}
		};
		// Changing the group, the goal toggle or the week count redraws with the profile already
		// loaded.
		selector.addSelectionListener(y -> populatePanel.run());
		type.addActionListener(x -> populatePanel.run());
		spinner.addChangeListener(x -> populatePanel.run());

		// Only Customer contexts start a reload; other context types are ignored.
		serviceManager.addContextListener((r, d) -> {
			if (r instanceof Customer)
				actionReloadProfile.accept((Customer) r);
		});
		// On a filter change, the current Customer context is looked up through the customer
		// service and reloaded, which also shows or hides the panel.
		serviceManager.addFilterListener(e -> Optional.ofNullable(serviceManager.getCurrentContext(Customer.class))
				.map(serviceManager.getCustomerService()::getResource)
				.ifPresent(actionReloadProfile::accept));
		// Reloads only when the updated resource has the same id as the profile now shown.
		serviceManager.getVisitProfileProvider().resourceUpdated().addRefreshHandler((s, e) -> {
			// if visit profile is updated for current customer
			if (profile != null && profile.getId().equals(e.getUpdated().getId())) {
				actionReloadProfile.accept(customer);
			}
		});
		// Each call registers a new set of listeners on the service manager for its own panel.
		return p;
	}

}
