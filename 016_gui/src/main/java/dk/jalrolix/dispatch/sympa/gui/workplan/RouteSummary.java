/*
 * Shows one RouteSummaryPanel per active route in a single-column grid, ordered anew on each
 * updateFilter call. Route refresh events, initialize, date-span changes, group selection, filter
 * text and sort settings all lead to updateFilter, which sorts the visible panels, places them in
 * the container in that order and removes the rest. The sort key is the employee's group or
 * profession and name, optionally prefixed by free-slot days or qualification fulfilment.
 * formatSearchString turns filter text into case-insensitive patterns. Panel height and header
 * width persist in user preferences.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupListener;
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
import java.util.Collection;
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

public class RouteSummary extends JPanel {
	private static Preferences pref = LocalPreferences.userAndProductRoot().node(RouteSummary.class.getName());
	
	/**
	 * Route id to panel, including hidden panels; addOrUpdateRoute changes it under a lock on this
	 * map.
	 */
	Map<String, RouteSummaryPanel> panels = new TreeMap<>();
	private EventHandler<VersionRefreshResourceEvent<Route>> routeHandler = (source, e)->{
		addOrUpdateRoute(e.getValue().getResource());
	};
	private ServiceManager serviceManager;
	private ResourceStateController resourceStateController;
	private DragAndDropController dragAndDropController;
	private DateSpanController dateSpanController;
	private QualificationUtil qualificationUtil;
	/**
	 * Group ids chosen in the resource group controller; when empty, every route passes
	 * showRouteByGroup.
	 */
	Set<String> currentGroups = new TreeSet<>();
	private GridLayout layout;
	private List<ServiceAgreement> serviceAgreementFocus = new LinkedList<>();
	private boolean sortByAvailability = false;
	
	private LocalDate from, to;
	private List<Pattern> filterText;
	private boolean filterHide;
	
	MouseWheelListener mouseWheelListener = new MouseWheelListener() {
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			int clicks = e.getWheelRotation();
			// Shift plus wheel changes every panel's height by the click count, kept within 5 to
			// 50; Alt plus wheel moves both ends of the date span inward by the click count, or
			// outward for negative clicks.
			if((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK )!= 0){
				int height = RouteSummary.this.getPanelHeight() + clicks;
				height = Math.max(5, height);
				height = Math.min(50, height);
				RouteSummary.this.setPanelHeight(height);
			}else if((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0){
				LocalDate f = RouteSummary.this.from.plusDays(clicks);
				LocalDate t = RouteSummary.this.to.minusDays(clicks);
				// A span shorter than 7 days resets to a week from the current start. Example: 1
				// to 15 March with 4 clicks gives 5 to 11 March, 6 days apart, so the span becomes
				// 1 to 8 March.
				if(ChronoUnit.DAYS.between(f, t)<7){
					f = RouteSummary.this.from;
					t = RouteSummary.this.from.plusDays(7);
				}
				RouteSummary.this.dateSpanController.setDateSpan(f, t, RouteSummary.this);
			}
			RouteSummary.this.revalidate();
			RouteSummary.this.repaint();
		}
	};

	/**
	 * Read from this class's preferences node, 200 when unset.
	 */
	public static int getHeaderWidth(){
		return pref.getInt("headerWidth", 200);
	}
	
	public static void setHeaderWidth(int width){
		pref.putInt("headerWidth", width);
	}
	
	/**
	 * Create the panel.
	 */
	public RouteSummary(ServiceManager serviceManager, DateSpanController dateSpanController, DragAndDropController dragAndDropController, ResourceStateController resourceStateController) {
		this.layout = new GridLayout(1, 1, 0, 0);
		setLayout(layout);
		
		this.serviceManager = serviceManager;
		this.dragAndDropController = dragAndDropController; 
		this.resourceStateController = resourceStateController;
		this.dateSpanController = dateSpanController;
		
		qualificationUtil = new QualificationUtil(serviceManager.getQualificationService());
		
		dateSpanController.addDateSpanListener(new DateSpanController.DateSpanListener() {
			@Override
			public void dateSpanChanged(LocalDate from, LocalDate to, Object source) {
				RouteSummary.this.setPeriod(from, to);
			}
		});
		
		serviceManager.getRouteService().resourceUpdated().addRefreshHandler(routeHandler);
		
		serviceManager.getResourceGroupController().addListener(new ResourceGroupListener() {
			@Override
			public void groupsChanged(Collection<String> groups, Object source) {
				currentGroups = new TreeSet<>(groups);
				for(RouteSummaryPanel p: panels.values()){
					p.setVisible(showRoute(p));
				}
				updateFilter();
			}
		});
		
		addMouseWheelListener(mouseWheelListener);
	}
	
	/**
	 * Stores the height and applies it to every panel in the map, hidden ones included.
	 */
	private void setPanelHeight(int height) {
		pref.putInt("routeSummaryPanelHeight", height);
		for(RouteSummaryPanel p: this.panels.values()){
			p.setHeight(height);
		}
	}

	private int getPanelHeight() {
		return pref.getInt("routeSummaryPanelHeight", 30);
	}
	
	public void initialize(){
		for(Route r: serviceManager.getRouteService().getResources()){
			addOrUpdateRoute(r);
		}
	}
	
	final void updateFilter(){
		//Count and update panels
		Set<RouteSummaryPanel> toRemove = new HashSet<>();
		for(Component c: this.getComponents()){
			if(c instanceof RouteSummaryPanel){
				toRemove.add((RouteSummaryPanel)c);
			}
		}
		
		int i = 0;
		for(RouteSummaryPanel p: this.getSortedPanels()){
			// Removing first keeps the focus listener from being attached twice, since panels are
			// re-added on every call.
			p.removeMouseListener(rquestFocus);
			p.addMouseListener(rquestFocus);
			// Adding at index i moves a panel that is already a child to its sorted position.
			add(p, i++);
			toRemove.remove(p);
		}
		for(RouteSummaryPanel p: toRemove){
			this.remove(p);
		}
		
		int c = this.getComponentCount();
		c += Math.max(0, 20-c); // pad at least 20 panels
		// GridLayout gives every row the same height, so with fewer than 20 panels the spare rows
		// stay empty instead of stretching the panels.
		layout.setColumns(1);
		layout.setRows(c);

		this.repaint();
		this.revalidate();
	}
	
	
	
	protected List<RouteSummaryPanel> getSortedPanels() {
		Map<String, RouteSummaryPanel> sorted = new TreeMap<String, RouteSummaryPanel>();
		for(RouteSummaryPanel p: panels.values()){
			String id = p.getRoute().getDefaultEmployee();
			Employee e = id!=null?serviceManager.getEmployeeService().getResource(id):null;
			
			// Routes without a default employee, or whose employee is not found, keep this key
			// built from the employee id.
			String key = "x"+id;
			if(e != null){
				key = getNameSortKey(p, e);
				if(sortByAvailability){
					// Sums the days between start and end of each slot getAvailableSlots returns
					// for the period.
					long slots = p.getAvailableSlots(from, to, 14).entrySet().stream().mapToLong(s->ChronoUnit.DAYS.between(s.getKey(), s.getValue())).sum();
					// Subtracting from 999999 and zero-padding to six digits makes string order
					// put more free days first. Example: 12 days gives 999987 and 3 days gives
					// 999996, so the 12-day route sorts first.
					key = String.format("%06d%s", 999999-slots,key);
					p.setPriorityIndicator(String.format("%d", slots));
				}else{
					if(serviceAgreementFocus.isEmpty()){
						p.setPriorityIndicator(null);
					}else{
						QualificationFulfillment qf = getQualificationSortKey(e);
						// Scores are subtracted from 1 so higher hard, then soft, fulfilment sorts
						// first; a fully met hard score prints as 0.0000.
						key = String.format("%.4f|%.4f|%s", 1-qf.getFulfillmentScore(QualificationType.Hard), 1-qf.getFulfillmentScore(QualificationType.Soft),key);
						p.setPriorityIndicator(String.format("%d/%d + %d/%d", qf.getFulfilledCount(QualificationType.Hard), qf.getRequirementsCount(QualificationType.Hard), qf.getFulfilledCount(QualificationType.Soft), qf.getRequirementsCount(QualificationType.Soft)));
					}
				}
			}
			if(showRoute(p)){
				// The route id is appended so panels with equal keys do not replace each other
				// in the map.
				sorted.put(key+":"+p.getRoute().getId(), p);
			}
		}
		return new ArrayList<>(sorted.values());
	}
	
	private QualificationFulfillment getQualificationSortKey(Employee e) {
		// Only the first service agreement in focus is scored; getSortedPanels calls this only
		// when the list is not empty.
		return this.serviceAgreementFocus.stream().map(sa-> qualificationUtil.getQualificationFulfillment(e, sa)).findFirst().orElse(null);
	}

	private String getNameSortKey(RouteSummaryPanel p, Employee e) {
		// The key starts with the first comma-separated entry of the gruppe property or, without
		// it, the trip profession name or an empty string, followed by full name and id.
		String key = e.getFullName()+":"+e.getId();
		String g = e.getProperty("gruppe");
		if(g != null){
			key = g.split(",")[0]+key;
		}else{
			key = TripUtil.getTripProfession(e, serviceManager.getQualificationService()).map(AbstractNamedResource::getName).orElse("")+key;
		}
		return key;
	}

	/**
	 * Unlike updateFilter, the row count here is the exact number of children, with no padding.
	 */
	public void removePanel(RouteSummaryPanel p) {
		this.remove(p);
		layout.setColumns(1);
		layout.setRows(this.getComponentCount());
	}
	
	protected boolean showRoute(RouteSummaryPanel p){
		// The panel's visibility filter gets the patterns only when filterHide is set; the route
		// is shown if its groups pass and showRouteByFilter accepts the patterns for the current
		// period.
		p.setVisibilityFilter(filterHide?filterText:null);
		return showRouteByGroup(p.getRoute()) && p.showRouteByFilter(filterText, from, to);
	}

	protected boolean showRouteByGroup(Route r) {
		// Passes when no groups are chosen or when any group id of the route is among them.
		if(currentGroups.isEmpty()) return true;
		Set<String> groups = ResourceGroupUtil.getGroupIds(r);
		for(String g: groups){
			if(currentGroups.contains(g)){
				return true;
			}
		}
		return false;
	}
	
	protected void addOrUpdateRoute(Route r){
		// An existing panel of an inactive route leaves both the map and the container; a new
		// route gets a panel only if active, with the current period and the stored height.
		synchronized(this.panels){
			RouteSummaryPanel p = this.panels.get(r.getId());
			if(p!=null){
				if(r.isActive()){
					p.updateRoute(r);
				}else{
					this.panels.remove(r.getId());
					this.remove(p);
				}
			}else{
				if(r.isActive()){
					p = new RouteSummaryPanel(r, serviceManager, dateSpanController, resourceStateController, dragAndDropController);
					p.setPeriod(from, to);
					p.setHeight(getPanelHeight());
					this.panels.put(r.getId(), p);
				}
			}
			if(p!=null)
				p.setVisible(showRoute(p));
		}
		// Runs outside the lock, after the map change is done.
		updateFilter();
	}
	
	private void setPeriod(LocalDate from, LocalDate to) {
		this.from = from;
		this.to = to;
		for(RouteSummaryPanel p: this.panels.values()){
			p.setPeriod(from, to);
		}
		updateFilter();
	}

	protected void setSortParameters(List<ServiceAgreement> sas, boolean byAvailability) {
		this.serviceAgreementFocus = sas;
		this.sortByAvailability = byAvailability;
		updateFilter();
		this.requestFocusInWindow();
	}
	
	public void setFilterText(String text){
		this.filterText = null;
		if(text!=null&&!text.isEmpty()){
			// Commas act as the AND separator, the same as &&.
			this.filterText = formatSearchString(text.replaceAll(",", "&&"));
		}
		updateFilter();
	}
	
	public void setFilterHide(Boolean hide){
		this.filterHide = hide;
		updateFilter();
	}
	
	public static List<Pattern> formatSearchString(String searchString) {
		// Spaces around the // (OR) and && (AND) separators are dropped first so they do not
		// become part of the patterns.
		String text = searchString.replaceAll("\\s*//\\s*", "//");
		text = text.replaceAll("\\s*&&\\s*", "&&");
		// Parentheses are stripped, brackets, braces, "*", "+" and backslashes are escaped, runs of
		// "?" become one literal "?", trailing separators and spaces are trimmed, and inner
		// whitespace matches any run.
		text = text.replaceAll("\\(|\\)", "");
		text = text.replaceAll("[\\[\\]{}*+\\\\]", "\\\\$0");
		text = text.replaceAll("\\?+", "\\\\?");
		text = text.replaceAll("/+$", "");
		text = text.replaceAll("&+$", "");
		text = text.replaceAll("\\s+$", "");
		text = text.replaceAll("\\s+", "\\\\s+");
		
		// These steps run after escaping, so the brackets and groups they insert stay regex
		// syntax; æ and ø match either case, and å also matches aa.
		text = text.replaceAll("[æÆ]", "[æÆ]");
		text = text.replaceAll("[øØ]", "[øØ]");
		text = text.replaceAll("[åÅ]", "([åÅ]|aa)");
		// Any case mix of aa becomes the same group, so searching aa also finds å.
		text = text.replaceAll("aa|Aa|AA|aA", "([åÅ]|aa)");
		
		List<Pattern> patterns = null;
		// Null is returned when nothing remains, so input of only separators or spaces sets no
		// filter.
		if(text.length()!=0){ // add pattern
			patterns = getAndRegex(text);
		}
		return patterns;
	}
	
	/**
	 * Each &&-separated term becomes one case-insensitive pattern whose //-separated alternatives
	 * getOrRegex joins. Example: setFilterText("bus, aa") gives bus&&([åÅ]|aa) and the patterns
	 * (?:bus) and (?:([åÅ]|aa)).
	 */
	private static  List<Pattern> getAndRegex(String text){
		return Pattern.compile("&&").splitAsStream(text)
				.map(RouteSummary::getOrRegex)
				.map(p->Pattern.compile(p, Pattern.CASE_INSENSITIVE))
				.collect(Collectors.toList());
	}
	
	private static String getOrRegex(String p){
		return Pattern.compile("//").splitAsStream(p).map(a->"(?:"+a+")").collect(Collectors.joining("|"));
	}
	
	
	/**
	 * Clicking a panel requests keyboard focus for this summary; updateFilter attaches this
	 * listener to each sorted panel.
	 */
	private MouseAdapter rquestFocus = new MouseAdapter(){
		public void mouseClicked(MouseEvent e) {
			requestFocusInWindow();
		};
	};
}
