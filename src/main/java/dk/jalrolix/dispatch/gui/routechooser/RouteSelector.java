/*
 * Shows one checkbox per accepted route group and top-level route, and keeps the checked ones as
 * sort keys in selectedRoutes. Every checkbox toggle, every resource group change and every route
 * update that alters membership turns those keys into a RouteSelectionList via getSelectedRoutes
 * and raises it on groupsSelected. fillRouteCheckboxList must run before any box can be checked.
 * selectedRoutes outlives refills, so boxes come back checked by key. A plain click keeps only
 * that box checked and closes an enclosing popup, while a shift-click adds to the selection.
 */
package dk.jalrolix.dispatch.gui.routechooser;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.attributes.RouteName;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class RouteSelector extends JPanel {

	private static final long serialVersionUID = 3059273716549085647L;
	private ServiceManager sm;
	/**
	 * Holds keys such as "1_" + lowercase group name + id or "2_" + lowercase route name + id.
	 * Iteration therefore visits groups before routes.
	 */
	private SortedSet<String> selectedRoutes = new TreeSet<>();
	private SortedMap<String, RouteSelection> sortedSelections = new TreeMap<>();
	private Map<String, JCheckBox> checkboxes = new HashMap<>();
	private EventHandlerCollection<ValueEventArgs<RouteSelectionList>> groupsSelected;

	public RouteSelector(
			ServiceManager sm,
			EventHandlerCollection<ValueEventArgs<RouteSelectionList>> groupsSelected) {

		this.sm = sm;
		this.groupsSelected = groupsSelected;
		sm.getResourceGroupController().addListener(() -> {
			// A change in included resource groups can change what getSelectedRoutes accepts, so
			// the current selection is raised again.
			groupsSelected.raise(this, new ValueEventArgs<>(getSelectedRoutes()));
		});

		sm.getRouteService().resourceUpdated().addRefreshHandler(
				(source, e) -> {
					RouteSelectionList selection = getSelectedRoutes();
					// Raises only when a route was actually added to or removed from some
					// selection.
					if (selection.update(e.getUpdated())) {
						// Update means that the previously added selection, might be outdated, therefore we should resend it
						groupsSelected.raise(this, new ValueEventArgs<>(selection));
					}
				}
		);

		setLayout(new GridLayout(0, 1));
	}

	public RouteSelectionList getSelectedRoutes() {

		List<RouteSelection> show = new ArrayList<>();

		Set<String> routeIds = new TreeSet<>();

		for (String id : selectedRoutes) {
			RouteSelection routeSelection = sortedSelections.get(id);

			if (routeSelection != null) {
				RouteGroup routeGroup = routeSelection.getRouteGroup();
				// addAll returns false when it adds nothing new. A group whose routes are {r1,
				// r2}, visited first, therefore makes a later single selection of r1 drop out, and
				// an empty group is always skipped.
				if ((routeGroup != null && !acceptResource(routeGroup)) || !routeIds.addAll(routeSelection.getRoutes())) {
					continue;
				}
				show.add(routeSelection);
			}
		}

		return new RouteSelectionList(show);
	}

	protected boolean acceptResource(RouteGroup r) {
		return !r.getVersion().isDeleted() && sm.getResourceGroupController().isIncluded(r);
	}

	protected boolean acceptResource(Route r) {
		// Inactive routes and family children get no checkbox, since a parent's selection already
		// holds its active children.
		if (!r.isActive() || RouteFamilyUtil.isChild(r)) {
			return false;
		}
		return !r.getVersion().isDeleted() && sm.getResourceGroupController().isIncluded(r);
	}

	public void fillRouteCheckboxList() {
		removeAll();
		sortedSelections = new TreeMap<>();

		Map<String, List<Route>> groups = new TreeMap<>();
		// Adds single routes
		for (Route r : sm.getRouteService().getResources()) {
			if (acceptResource(r)) {

				String name = new RouteName().getAttribute(r);

				Employee e = sm.getEmployeeService().getResource(r.getDefaultEmployee());
				String employee = EmployeeFactory.getNameWithLogin(e, null);

				// When no name comes back for the default employee, the label is the route name
				// alone.
				if (employee != null) {
					name += " (" + employee + ")";
				}

				RouteSelection routeselection = new RouteSelection(r, name, sm.getResourceService(Route.class));
				String id = "2_" + r.getName().toLowerCase() + r.getId();
				sortedSelections.put(id, routeselection);

				for (ResourceReference rr : RouteGroupUtil.getRouteGroups(r)) {
					List<Route> routes = groups.get(rr.getReferenceId());
					if (routes == null) {
						routes = new LinkedList<>();
						groups.put(rr.getReferenceId(), routes);
					}
					routes.add(r);
				}
			}
		}

		// Render multi route selection
		for (RouteGroup g : sm.getRouteGroupService().getResources()) {
			if (acceptResource(g)) {

				List<Route> routes = groups.getOrDefault(g.getId(), Collections.emptyList());

				String name = g.getName() != null ? g.getName() : "";
				String id = "1_" + name.toLowerCase() + g.getId();
				sortedSelections.put(id, new RouteSelection(g, routes, sm.getResourceService(Route.class)));
			}
		}

		// Cleared so that the map refers only to the checkboxes created in this refill.
		checkboxes.clear();
		sortedSelections.entrySet().stream().
				map(e -> createCheckBox(e.getValue(), e.getKey())).
				forEach(this::add);
	}

	private JCheckBox createCheckBox(RouteSelection selection, String id) {
		JCheckBox cb = new JCheckBox(selection.getName());
		if (selection.getRouteGroup() != null) {
			cb.setFont(cb.getFont().deriveFont(Font.BOLD));
		}

		checkboxes.put(id, cb);
		// Restores the checked state from keys kept across refills.
		cb.setSelected(selectedRoutes.contains(id));

		ActionListener al = (e) -> {
			updateSelection(id, cb.isSelected(), KeyboardUtil.isShiftPressed());
		};
		cb.addActionListener(al);

		return cb;
	}

	protected void updateSelection(String id, boolean add, boolean multiselect) {
		if (add) {
			if (!multiselect) {
				clearSelections(id);

				// A single pick tags the enclosing popup with the firePopupMenuCanceled client
				// property and then hides it.
				if (getParent() instanceof JPopupMenu) {
					((JPopupMenu) getParent()).putClientProperty("JPopupMenu.firePopupMenuCanceled", true);
					getParent().setVisible(false);
				}
			}
			selectedRoutes.add(id);
		} else {
			selectedRoutes.remove(id);
		}
		groupsSelected.raise(this, new ValueEventArgs<>(getSelectedRoutes()));
	}

	private void clearSelections(String except) {
		selectedRoutes.stream().filter(r -> !r.equals(except)).
				map(checkboxes::get).
				filter(Objects::nonNull).
				forEach(cb -> {
					// Unchecks the other boxes with their action listeners detached and then
					// reattaches them in the same order, so updateSelection does not run for those
					// ids.
					ActionListener[] listeners = cb.getActionListeners();
					Stream.of(listeners).forEach(cb::removeActionListener);
					cb.setSelected(false);
					Stream.of(listeners).forEach(cb::addActionListener);
				});
		// Clears the kept id as well; updateSelection adds it back straight after.
		selectedRoutes.clear();
	}

}
