/*
 * Offers route groups and single top-level routes as RouteSelection items in a drop-down and
 * rebuilds the item list lazily. Route and route group updates only mark the list stale, and the
 * next focus gain rebuilds it. fillGroupCombo detaches the caller's action listener while it
 * refills, keys every item in a TreeMap so groups ("1_") sort before routes ("2_"), and then
 * restores the earlier choice by id. The renderer shows group names in bold and shows a route as
 * its name plus its default employee.
 */
package dk.jalrolix.dispatch.gui.routechooser;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.attributes.RouteName;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.Version;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A simple drop down box, that allows selection of a routegroup or a single
 * route.
 */
public class RouteSelectionComboBox extends JComboBox<RouteSelection> {


	private ActionListener groupSelectedAction;
	private ServiceManager serviceManager;
	/**
	 * Starts true so the first focus gain fills the list. Route and route group updates set it
	 * again instead of rebuilding at once.
	 */
	private boolean outOfSync = true;
	private RouteName routeName = new RouteName();
	private ListCellRenderer<? super RouteSelection> myRenderer = new DefaultListCellRenderer() {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String text = "";
			RouteSelection g = (RouteSelection) value;

			if (g == null) {
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}

			if (g.getRouteGroup() != null) {
				text = g.getName();
			} else {
				// A single-route selection also holds the ids of its active child routes, so the
				// label uses the first id whose route is not a child.
				Route r = g.getRoutes().stream().map(serviceManager.getRouteService()::getResource).filter(c -> !RouteFamilyUtil.isChild(c)).findFirst().orElse(null);
				Employee e = serviceManager.getEmployeeService().getResource(r.getDefaultEmployee());
				String n = EmployeeFactory.getNameWithLogin(e);
				// The employee part is cut to at most 20 characters, so a 25-character name shows
				// only its first 20.
				text = routeName.getAttribute(r) + " (" + n.substring(0, Math.min(n.length(), 20)) + ")";
			}
			JComponent l = (JComponent) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			if (g.getRouteGroup() != null) {
				l.setFont(l.getFont().deriveFont(Font.BOLD));
			}
			return l;
		}
	};

	public RouteSelectionComboBox(ServiceManager sm, ActionListener groupSelectedAction) {
		this.groupSelectedAction = groupSelectedAction;
		this.serviceManager = sm;

		addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				if (outOfSync) {
					outOfSync = false;
					fillGroupCombo();
				}

			}
		});
		sm.getRouteService().resourceUpdated().addRefreshHandler((source, e) -> markOutOfSync());
		sm.getRouteGroupService().resourceUpdated().addRefreshHandler((source, e) -> markOutOfSync());
		// Resource group changes rebuild the list straight away instead of waiting for focus.
		sm.getResourceGroupController().addListener(() -> fillGroupCombo());

		addActionListener(groupSelectedAction);
		setRenderer(myRenderer);
	}

	public RouteSelection getSelectedGroup() {
		return (RouteSelection) getSelectedItem();
	}

	/**
	 * Rejects inactive resources, route family children, deleted versions and anything the
	 * resource group controller excludes. Children need no item of their own because a parent's
	 * selection already holds its active children.
	 */
	protected boolean acceptResource(AbstractResource r) {
		Version version = r.getVersion();
		if (r instanceof ActiveResource && !((ActiveResource) r).isActive()) {
			return false;
		}
		return !RouteFamilyUtil.isChild(r) && !version.isDeleted() && serviceManager.getResourceGroupController().isIncluded(r);
	}

	private void markOutOfSync() {
		outOfSync = true;
	}

	private void fillGroupCombo() {
		RouteSelection selected = getSelectedGroup();
		removeActionListener(groupSelectedAction);
		removeAllItems();

		SortedMap<String, RouteSelection> sortedSelections = new TreeMap<>();

		Map<String, List<Route>> groups = new TreeMap<>();
		// Adds single routes
		for (Route r : serviceManager.getRouteService().getResources()) {
			if (acceptResource(r)) {
				sortedSelections.put("2_" + routeName.getAttribute(r).toLowerCase() + r.getId(), new RouteSelection(r, serviceManager.getResourceService(Route.class)));


				for (ResourceReference rr : RouteGroupUtil.getRouteGroups(r)) {
					groups.computeIfAbsent(rr.getReferenceId(), x -> new LinkedList<>()).add(r);
				}
			}
		}

		// Asks the route group service for every group id that an accepted route references. The
		// results are discarded, and a failure is only printed, so the list is still built.
		try {
			groups.keySet().forEach(serviceManager.getRouteGroupService()::getResource);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Render multi route selection
		for (RouteGroup g : serviceManager.getRouteGroupService().getResources()) {
			if (acceptResource(g)) {
				List<Route> routes = groups.getOrDefault(g.getId(), Collections.emptyList());

				sortedSelections.put("1_" + g.getName().toLowerCase() + g.getId(), new RouteSelection(g, routes, serviceManager.getResourceService(Route.class)));
			}
		}
		RouteSelection stillSelected = null;
		for (RouteSelection r : sortedSelections.values()) {
			addItem(r);
			if (selected != null && r.getId().equals(selected.getId())) {
				stillSelected = r;
			}
		}

		if (stillSelected == null && selected == null) {
			// addItem selects the first item of an empty model. When nothing was selected before,
			// the selection is cleared here while the listener is still detached, so the listener
			// hears nothing.
			setSelectedItem(stillSelected);
			addActionListener(groupSelectedAction);
		} else {
			// avoiding firering two events if an item was found
			addActionListener(groupSelectedAction);
			// When something was selected before, the listener is attached first so it learns the
			// outcome: the item with the same id, or null if that item is gone.
			setSelectedItem(stillSelected);
		}

	}
}
