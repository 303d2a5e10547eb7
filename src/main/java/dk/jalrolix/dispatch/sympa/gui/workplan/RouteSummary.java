/*
 * Shows one row panel per active route in a single-column grid, ordered by a computed sort key and
 * filtered by resource group and search text. Routes reach addOrUpdateRoute through initialize and
 * the route service's refresh handler, and the panels map is keyed by route id. Every change of
 * period, groups, sort mode or filter ends in updateFilter, which rebuilds the row order from
 * getSortedPanels. Row height and header width are kept in user preferences.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.QualificationFulfillment;
import dk.jalrolix.dispatch.qualifications.QualificationType;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.version.AbstractNamedResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RouteSummary extends JPanel {
				
	/**
	 * Static, so the header width and row height stored here are shared by every instance and kept
	 * between runs.
	 */
	private static Preferences pref = LocalPreferences.userAndProductRoot().node(RouteSummary.class.getName());
	
	Map<String, RouteSummaryPanel> panels = new TreeMap<>();
	private EventHandler<VersionRefreshResourceEvent<Route>> routeHandler = (source, e) -> addOrUpdateRoute(e.getValue().getResource());

	private ServiceManager serviceManager;

	private ResourceStateController resourceStateController;

	private DragAndDropController dragAndDropController;

	private DateSpanController dateSpanController;

	private QualificationUtil qualificationUtil;
	
	Set<String> currentGroups = new TreeSet<String>();

	private GridLayout layout;

	private List<ServiceAgreement> serviceAgreementFocus = new LinkedList<>();

	private boolean sortByAvailability = false;

	private LocalDate from;

	private LocalDate to;
	
	MouseWheelListener mouseWheelListener = new MouseWheelListener() {

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			int clicks = e.getWheelRotation();

			// SHIFT + wheel
			if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
		    	// Shift plus wheel changes the stored row height by one per click, clamped to
		    	// 5..50; e.g. height 48 with 4 clicks gives 50.
		    	int height = getPanelHeight() + clicks;
		    	height = Math.max(5, height);
		    	height = Math.min(50, height);
		    	setPanelHeight(height);			
			// ALT + wheel
			} else if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0) {
				// Alt plus wheel pulls both ends inward for positive clicks and pushes them
				// outward for negative ones; e.g. 1st..31st with 2 clicks gives 3rd..29th. If
				// fewer than 7 days would remain (1st..8th with 1 click gives 2nd..7th), the span
				// becomes from..from+7 instead.
				LocalDate f = from.plusDays(clicks);
				LocalDate t = to.minusDays(clicks);
				if (ChronoUnit.DAYS.between(f, t) < 7) {
					f = from;
					t = from.plusDays(7);
				}
				dateSpanController.setDateSpan(f, t, RouteSummary.this);
			}
			RouteSummary.this.revalidate();
			RouteSummary.this.repaint();
		}

	};

	private List<Pattern> filterText;

	private boolean filterHide;

	/**
	 * Shared by all panels; a click on any row moves keyboard focus to this view.
	 */
	private MouseAdapter rquestFocus =  new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			requestFocusInWindow();
		}
	};

	public static int getHeaderWidth() {
		return pref.getInt("headerWidth", 200);
	}

	public static void setHeaderWidth(int width) {
		pref.putInt("headerWidth", width);		
	}

	public RouteSummary(ServiceManager serviceManager, DateSpanController dateSpanController, DragAndDropController dragAndDropController, ResourceStateController resourceStateController) {
		layout = new GridLayout(1, 1, 0, 0);
		setLayout(layout);
		this.serviceManager = serviceManager;
		this.dragAndDropController = dragAndDropController;
		this.resourceStateController = resourceStateController;
		this.dateSpanController = dateSpanController;
		this.qualificationUtil = new QualificationUtil(serviceManager.getQualificationService());
		
		dateSpanController.addDateSpanListener(new DateSpanController.DateSpanListener() {
			@Override
			public void dateSpanChanged(LocalDate from, LocalDate to, Object source) {
				setPeriod(from, to);
			}
		});
		
		serviceManager.getRouteService().resourceUpdated().addRefreshHandler(routeHandler);

		// Filter out changes in currently shown routes
		serviceManager.getResourceGroupController().addListener(new ResourceGroupController.ReesourceGroupControllerListener() {
			public void resourceGroupChanged() {
				// The groups are copied at once, while rebuilding the rows is deferred to the
				// Swing event thread.
				currentGroups.clear();
				currentGroups.addAll(serviceManager.getResourceGroupController().getCurrentGroups());
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateFilter();
					}
				});
			}
		});
		
		//setup scrolling and resizing of route summary panels
		addMouseWheelListener(mouseWheelListener);
	}

	private void setPanelHeight(int height) {
		// Stored before it is applied, so panels created later in addOrUpdateRoute get the same
		// height.
		pref.putInt("routeSummaryPanelHeight", height);
		for (RouteSummaryPanel p : this.panels.values()) {
			p.setHeight(height);
		}
	}

	private int getPanelHeight() {
		return pref.getInt("routeSummaryPanelHeight", 30);
	}

	public void initialize() {
		for (Route r: serviceManager.getRouteService().getResources()) {
			addOrUpdateRoute(r);
		}		
	}

	/**
	 * Panels returned by getSortedPanels are placed at index 0, 1, 2 and so on. Any panel shown
	 * before but not returned is removed. In Swing, adding a component that is already in the
	 * container moves it to the new index.
	 */
	final void updateFilter()  {
		
		//first collect all panels currently shown
		Set<RouteSummaryPanel> toRemove = new HashSet<>();
		for (Component c : getComponents()) {
			if (c instanceof RouteSummaryPanel) {
				RouteSummaryPanel p = (RouteSummaryPanel) c;
				toRemove.add(p);
			}
		}
		
		//then sort and add the rest
		int i = 0;				
		for (RouteSummaryPanel p : getSortedPanels()) {
			//make sure the panel can provide focus (for escape key handling)
			p.removeMouseListener(rquestFocus);
			p.addMouseListener(rquestFocus);
			//now add panel
			add(p, i++);
			//make sure it is not removed later
			toRemove.remove(p);
		}
		
		for (RouteSummaryPanel p: toRemove) {
			remove(p);
		}
		

		// Rows are padded to at least 20, so with few routes each row keeps a 1/20 share of the
		// height; e.g. 3 panels still give 20 rows.
		int c = getComponentCount();
		c += Math.max(0, 20 - c);
		layout.setColumns(1);
		layout.setRows(c);
		repaint();
		revalidate();
	}


	/**
	 * Routes without a known default employee are keyed "x" plus the id. Routes with an employee
	 * use the name key, prefixed by availability or qualification scores when those sort modes are
	 * on. Appending a NUL and the route id stops equal keys from overwriting each other in the
	 * TreeMap.
	 */
	protected List<RouteSummaryPanel> getSortedPanels() {
		Map<String, RouteSummaryPanel> sorted = new TreeMap<>();
		for (RouteSummaryPanel p: panels.values()) {
			String id = p.getRoute().getDefaultEmployee();
			Employee e = id != null  ? serviceManager.getEmployeeService().getResource(id) : null;
			String key = "x" + id;
			if (e != null) {
				key = getNameSortKey(p, e);
				if (sortByAvailability) {
					// Sums the days in each available slot. 999999 minus the sum, zero-padded to
					// six digits, puts routes with more free days first; e.g. 12 days gives
					// "999987".
					long slots = p.getAvailableSlots(from, to,14).entrySet().stream()
							.mapToLong(s -> ChronoUnit.DAYS.between(s.getKey(), s.getValue()))
							.sum();
					key = String.format("%06d%s", 999999-slots, key);
					p.setPriorityIndicator(String.format("%d", slots));
				} else if (serviceAgreementFocus.isEmpty()) {
					p.setPriorityIndicator(null);
				} else {
					QualificationFulfillment qf = getQualificationSortKey(e);
					// Subtracting from 1 sorts higher fulfillment first; e.g. a hard score of 0.75
					// gives "0.2500", and the soft score breaks ties.
					key = String.format("%.4f|%.4f|%s",
							1-qf.getFulfillmentScore(QualificationType.Hard),
							1-qf.getFulfillmentScore(QualificationType.Soft),
							key);
					p.setPriorityIndicator(String.format("%d/%d + %d/%d",
							qf.getFulfilledCount(QualificationType.Hard),
							qf.getRequirementsCount(QualificationType.Hard),
							qf.getFulfilledCount(QualificationType.Soft),
							qf.getRequirementsCount(QualificationType.Soft)
							));					
				}
			}
			if (showRoute(p)) {
				sorted.put(key + "\0" + p.getRoute().getId(), p);
			}
		}		
		return new ArrayList<>(sorted.values());
	}

	/**
	 * Only the first focused agreement counts; this is called only when the list is non-empty.
	 */
	private QualificationFulfillment getQualificationSortKey(Employee e) {		
		return serviceAgreementFocus.stream()
		.map(sa -> qualificationUtil.getQualificationFulfillment(e, sa))
		.findFirst()
		.orElse(null);
	}

	/**
	 * The prefix is the first comma-separated value of the "gruppe" property, or else the trip
	 * profession name, or else nothing. E.g. gruppe "B,C", name Ann and id 7 give "BAnn:7".
	 */
	private String getNameSortKey(RouteSummaryPanel p, Employee e) {
		String key = e.getFullName() + ":" + e.getId();
		String g = e.getProperty("gruppe");
		if (g != null) {
			key = g.split(",")[0] + key;
		} else {
			key = TripUtil.getTripProfession(e, serviceManager.getQualificationService()).map(AbstractNamedResource::getName).orElse("") + key;
		}
		return key;
	}

	public void removePanel(RouteSummaryPanel p) {
		remove(p);
		// Unlike updateFilter, this sets the row count to the exact component count, with no
		// padding to 20.
		layout.setColumns(1);
		layout.setRows(getComponentCount());
	}

	/**
	 * As a side effect, the panel gets the text patterns as its visibility filter only while
	 * filterHide is set. A route is listed only if it passes both the group test and the panel's
	 * own filter test.
	 */
	protected boolean showRoute(RouteSummaryPanel p) {
		p.setVisibilityFilter(filterHide ? filterText : null);
		return showRouteByGroup(p.getRoute()) && p.showRouteByFilter(filterText, from, to);
	}

	protected boolean showRouteByGroup(Route r) {
		if (currentGroups.isEmpty()) {
			return true;
		}
		Set<String> groups = ResourceGroupUtil.getGroupIds(r);
		for (String g : groups) {
			if (currentGroups.contains(g)) {
				return true;
			}
		}		
		return false;
	}


	/**
	 * Locks panels while changing them. An existing panel is updated if its route is active and
	 * dropped if not. A new panel is made only for an active route, and it gets the current period
	 * and stored height. updateFilter runs after the lock is released.
	 */
	protected void addOrUpdateRoute(Route r) {
		synchronized (panels) {
			RouteSummaryPanel p = panels.get(r.getId());
			if (p != null) {
				if (r.isActive()) {
					p.updateRoute(r);
				} else {
					panels.remove(r.getId());
					remove(p);
				}
			} else if (r.isActive()) {
				p = new RouteSummaryPanel(r, serviceManager,dateSpanController, resourceStateController, dragAndDropController);
				p.setPeriod(from, to);
				p.setHeight(getPanelHeight());
				panels.put(r.getId(), p);
			}
			if (p != null) {
				p.setVisible(showRoute(p));
			}
		}
		updateFilter();
	}

	private void setPeriod(LocalDate from, LocalDate to) {
		this.from = from;
		this.to = to;
		for(RouteSummaryPanel p: panels.values()) {
			p.setPeriod(from, to);
		}
		updateFilter();
	}

	protected void setSortParameters(List<ServiceAgreement> sas, boolean byAvailability) {
		serviceAgreementFocus = sas;
		sortByAvailability = byAvailability;
		updateFilter();
		this.requestFocusInWindow();
	}

	/**
	 * Commas in the text become &&, so a comma means AND; null or empty text clears the filter.
	 */
	public void setFilterText(String text) {
		filterText = null;
		if (text != null && !text.isEmpty()) {
			filterText = formatSearchString(text.replaceAll(",", "&&"));
		}
		updateFilter();
	}

	public void setFilterHide(Boolean hide) {
		filterHide = hide;
		updateFilter();
	}

	/**
	 * Turns search text into one case-insensitive pattern per && term, each an alternation of its
	 * // parts, or null when nothing remains. E.g. "ole // aase, nord" arrives as "ole // aase&&
	 * nord" and becomes "ole//([åÅ]|aa)se&&nord", which yields the patterns
	 * (?:ole)|(?:([åÅ]|aa)se) and (?:nord).
	 */
	public static List<Pattern> formatSearchString(String searchString) {
		// Build regex
		String text = searchString.replaceAll("\\s*//\\s*", "//");
		text = text.replaceAll("\\s*&&\\s*", "&&"); // This one is not used in queries, but may be used as a means of introducing AND
		text = text.replaceAll("\\(|\\)", ""); // () are not allowed in queries
		text = text.replaceAll("[\\[\\]{}*+\\\\]", "\\\\$0"); // Brackets, braces, * + and \ are matched literally
		// A run of question marks collapses to one literal ?.
		text = text.replaceAll("\\?+", "\\\\?"); // Single/multiple ? are escaped
		// Dangling operators are dropped, so no empty alternative or term is built.
		text = text.replaceAll("/+$", ""); // remove trailing OR
		text = text.replaceAll("&+$", ""); // remove trailing AND
		text = text.replaceAll("\\s+$", ""); // remove trailing spaces
		text = text.replaceAll("\\s+", "\\\\s+"); // Spaces are matched as regex spaces
		// Match æ, ø and å in either case, and allow aa in place of å
		text = text.replaceAll("[æÆ]", "[æÆ]");
		text = text.replaceAll("[øØ]", "[øØ]");
		text = text.replaceAll("[åÅ]", "([åÅ]|aa)");
		text = text.replaceAll("aa|Aa|AA|aA", "([åÅ]|aa)");

		List<Pattern> patterns;
		if (text.length() != 0) {
			patterns = getAndRegex(text);
		} else {
			patterns = null;
		}
		return patterns;
	}


	private static List<Pattern> getAndRegex(String text) {
		return Pattern.compile("&&").splitAsStream(text)
				.map(RouteSummary::getOrRegex)
				.map(p -> Pattern.compile(p, Pattern.CASE_INSENSITIVE))
				.collect(Collectors.toList());
		
	}

	private static String getOrRegex(String p) {
		return Pattern.compile("//").splitAsStream(p)
				.map(a -> "(?:" + a + ")")
				.collect(Collectors.joining("|"));
	}


}
