/*
 * Draws the visits of a set of routes on one date as a map layer. Each route's visits come either
 * from its visit controller or, as a fallback, from the route calendar. Child visits are collapsed
 * into their parent, and the layer paints connecting lines, marked points, start and end squares,
 * a distance total, the selected customer, and employee positions at a selected time. setRoutes
 * and setDate clear every per-day map and call fetchRoutes, which schedules fetchVisits one second
 * later on its own thread. The concurrent maps are therefore shared between painting and that
 * delayed thread.
 */
package dk.jalrolix.dispatch.map.layers;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelection;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocated;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.map.LayeredMapper;
import dk.jalrolix.dispatch.map.Mapper;
import dk.jalrolix.dispatch.map.MapperLayer;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.track.position.WGS84Position;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

public class DayRouteMapLayer implements MapperLayer {

	/**
	 * Read again from the mapNodePaintMode property on every paint; printRoutePoints looks for the
	 * substrings A, C, L, Lr, Lt1, Lt2 and Li in it.
	 */
	private String nodePaintMode;
	/**
	 * Only has an effect while paintFocused is true: it fades lines and points gradually instead
	 * of hiding them.
	 */
	private boolean paintTransparent;
	private boolean paintFocused;
	/**
	 * Maximum distance from the focus window, in the same units as When times, at which something
	 * is still drawn fully; the slider keeps it between 60 and 480.
	 */
	private int mapFocusTimeMaxDistance;
	private ServiceManager serviceManager;
	private Customer selectedCustomer = null;
	private Mapper mapper;
	/**
	 * One shared instance is added to every controller, so fetchRoutes can remove exactly it
	 * again.
	 */
	private Runnable listener = () -> mapper.repaint();
	private LocalDate currentDay;
	/**
	 * While this or currentDay is null, fetchRoutes only clears state and nothing is painted.
	 */
	private Set<String> currentRoutes;
	/**
	 * Replaced rather than edited, because reorderRoutes assigns a new list on every paint.
	 */
	private List<DayRouteHeader> dayRouteHeaders = new LinkedList<>();

	/**
	 * Filled per route id in fetchRoutes and never cleared, so colours of earlier routes stay
	 * cached.
	 */
	private Map<String, Color> colors = new TreeMap<>();

	/**
	 * Marks a day-route id whose visits are already stored; computeIfAbsent lets only the first of
	 * the controller path or the calendar path fill dayRouteVisits for that id.
	 */
	private Map<String, Boolean> isLoaded = new ConcurrentHashMap<>();
	/**
	 * Bounding rectangle of positions per day-route id, or empty when no visit had a position;
	 * reCenter unions the present ones.
	 */
	private Map<String, Optional<Rectangle2D>> currentZoom = new ConcurrentHashMap<>();
	private Map<String, List<ServiceVisit>> dayRouteVisits = new ConcurrentHashMap<>();
	/**
	 * Controller to the repaint listener added to it, so the listener is added once and can be
	 * removed on the next fetch.
	 */
	private Map<DisplayedVisitDayController<?, ?>, Runnable> listeners = new ConcurrentHashMap<>();

	private TransportDayRouteUtil transportUtil;
	/**
	 * Latched true once every current route has a zoom entry, and cleared only after reCenter
	 * succeeds.
	 */
	private boolean reCenter;
	/**
	 * Circles drawn in the last paint; mouse motion hit-tests against these.
	 */
	private List<Shape> mapNodes = new ArrayList<>();
	private boolean currentlyShowingMouseOver = false;
	private Point mousePosition = new Point();
	/**
	 * Screen point to customer name to visit times, rebuilt on each paint and drawn last so labels
	 * lie on top.
	 */
	private Map<Point, Map<String, List<WhenDate>>> mouseOverInfo = new HashMap<>();
	/**
	 * When set, this time span wins over a marked visit as the focus, and employee positions are
	 * drawn at its start.
	 */
	private When selectedTimeSpan = null;
	private When focusTimeSpan = null;

	/**
	 * On a release inside the item it clicks itself and stays armed, and does not pass the event
	 * to the default menu-item handling, which would close the popup; any other event goes the
	 * normal way.
	 */
	private class MyJCheckBoxMenuItem extends JCheckBoxMenuItem {
		public MyJCheckBoxMenuItem(String s) {
			super(s);
		}

		protected void processMouseEvent(MouseEvent evt) {
			if (evt.getID() == MouseEvent.MOUSE_RELEASED && contains(evt.getPoint())) {
				doClick();
				setArmed(true);
			} else
				super.processMouseEvent(evt);
		}
	}

	public DayRouteMapLayer(LayeredMapper mapper, ServiceManager serviceManager) {
		this.mapper = mapper;

		this.serviceManager = serviceManager;
		this.transportUtil = new TransportDayRouteUtil(serviceManager.getGeoDistanceService(),
						serviceManager.getCustomerService(), serviceManager.getEmployeeService(), serviceManager.getRouteService(), serviceManager.getPropertyService(),
						(ResourceProvider) serviceManager.getLocationService());
		// A value starting with D hides things outside the focus window, a value starting with F
		// fades them, and any other value leaves focus painting off.
		String focusTimePaintMode = serviceManager.getGuiProperty("mapFocusTimePaintMode", "");
		if (focusTimePaintMode.startsWith("D")) {
			paintFocused = true;
		} else if (focusTimePaintMode.startsWith("F")) {
			paintFocused = true;
			paintTransparent = true;
		}
		try {
			// Clamped to at least 60, so "30" gives 60 and "120" gives 120; a value that is not a
			// number falls back to 60.
			mapFocusTimeMaxDistance = Math.max(Integer.parseInt(serviceManager.getGuiProperty("xmapFocusTimeMaxDistance", "60")), 60);
		} catch (NumberFormatException exp) {
			mapFocusTimeMaxDistance = 60;
		}
		mapper.setCenterAction(() -> {
			reCenter();
		});
		// A new popup is built each time it is opened; the slider and the transparency item are
		// only usable while focus painting is on.
		mapper.setConfigAction(() -> {
			JPopupMenu popMenu = new JPopupMenu();
			JSlider slider = new JSlider(JSlider.HORIZONTAL);
			slider.setMinimum(60);
			Dictionary<Integer, JLabel> dict = new Hashtable<>(Map.of(60, new JLabel("1 time"), 480, new JLabel("8 timer  ")));
			slider.setLabelTable(dict);
			slider.setMajorTickSpacing(60);
			slider.setPaintLabels(true);
			slider.setPaintTicks(true);
			slider.setMaximum(480);
			slider.setValue(mapFocusTimeMaxDistance);
			slider.addChangeListener((e) -> mapFocusTimeMaxDistance = slider.getValue());
			slider.setEnabled(paintFocused);
			slider.addChangeListener((e) -> mapper.repaint());

			JCheckBoxMenuItem tMenuItem = new MyJCheckBoxMenuItem("Vis transparent");
			tMenuItem.setSelected(paintTransparent);
			tMenuItem.setEnabled(paintFocused);
			tMenuItem.addActionListener(e -> paintTransparent = tMenuItem.isSelected());

			tMenuItem.addActionListener(e -> mapper.repaint());

			JCheckBoxMenuItem fMenuItem = new MyJCheckBoxMenuItem("Vis kun x timer før/efter besøg i fokus");
			fMenuItem.setSelected(paintFocused);
			// Switching focus painting also enables or disables the two controls that depend on
			// it.
			fMenuItem.addActionListener(e -> {
				paintFocused = fMenuItem.isSelected();
				slider.setEnabled(paintFocused);
				tMenuItem.setEnabled(paintFocused);
			});

			fMenuItem.addActionListener(e -> mapper.repaint());
			popMenu.add(fMenuItem);
			popMenu.add(tMenuItem);
			popMenu.add(slider);

			return popMenu;
		});
		// Repaints only when the mouse is over a node, or when it has just left one, so moving
		// over empty map does not repaint.
		mapper.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {

			}

			@Override
			public void mouseMoved(MouseEvent e) {
				mousePosition = e.getPoint();
				boolean inShape = false;
				for (Shape s : mapNodes) {
					if (s.contains(e.getPoint())) {
						mousePosition = e.getPoint();
						inShape = true;
					}
				}
				if (inShape) {
					currentlyShowingMouseOver = true;
					mapper.repaint();
				} else if (currentlyShowingMouseOver) {
					currentlyShowingMouseOver = false;
					mapper.repaint();
				}

			}
		});
		// Only a change to a different Customer triggers a repaint; other resource types are
		// ignored.
		serviceManager.addContextListener((r, date) -> {
			if (r instanceof Customer && !Objects.equals(selectedCustomer, r)) {
				selectedCustomer = (Customer) r;
				mapper.repaint();
			}
		});
		// Clears the customer for any cleared resource type.
		serviceManager.addContextClearedListener(resourceType -> {
			selectedCustomer = null;
			mapper.repaint();
		});
	}

	public void setRouteGroup(RouteSelection g) {
		setRoutes(g.getRoutes());
	}

	public void setRoutes(Set<String> g) {
		this.currentRoutes = g;
		fetchRoutes();
		mapper.repaint();
	}

	public void setDate(LocalDate d) {
		this.currentDay = d;
		fetchRoutes();
		mapper.repaint();
	}

	/**
	 * May return null when no controller exists for the route and date; otherwise loadController
	 * ties it to this layer. That call is cheap on repeats because both of its steps use
	 * computeIfAbsent.
	 */
	protected DisplayedVisitDayController<?, ?> getVisitController(DayRouteHeader drh) {
		DisplayedVisitDayController<?, ?> visitController = serviceManager.getVisitController(drh.getRouteId(), drh.getDate());
		if (visitController != null) {
			loadController(visitController, drh);
		}
		return visitController;
	}

	/**
	 * Removing the old listeners first stops controllers from the previous selection from
	 * repainting this layer, and clearing isLoaded lets the same ids be loaded again.
	 */
	private void fetchRoutes() {
		listeners.forEach((controller, l) -> controller.removeRepaintListener(l));
		this.dayRouteHeaders = new LinkedList<>();
		listeners.clear();
		dayRouteVisits.clear();
		isLoaded.clear();
		currentZoom.clear();

		if (currentRoutes == null || currentDay == null) {
			return;
		}
		List<DayRouteHeader> headers = new LinkedList<>();
		for (String routeId : currentRoutes) {
			Route route = serviceManager.getRouteService().getResource(routeId);
			colors.put(route.getId(), RouteUtil.getRouteColor(route));

			// Each header is passed to getVisitController so controllers that are already loaded
			// fill their visits at once.
			DayRouteHeader drh = serviceManager.getDayRouteService().getDayRouteHeader(routeId, currentDay);
			headers.add(drh);
			getVisitController(drh);
		}
		this.dayRouteHeaders = headers;
		// A new single-thread executor is made per call; shutting it down right after scheduling
		// still runs the delayed task, after which its thread ends.
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.schedule(() -> fetchVisits(), 1, TimeUnit.SECONDS);
		executor.shutdown();
	}

	/**
	 * Registers the shared repaint listener once per controller. For a loaded controller it stores
	 * that controller's collapsed displayed visits once per composed day-route id, which also
	 * records the route's zoom.
	 */
	protected void loadController(DisplayedVisitDayController<?, ?> visitController, DayRouteHeader drh) {
		listeners.computeIfAbsent(visitController, (c) -> {
			visitController.addRepaintListener(listener);
			return listener;
		});
		if (visitController.isLoaded()) {
			String id = DayRouteHeader.getComposedId(visitController.getSourceId(), visitController.getCurrentDay());
			isLoaded.computeIfAbsent(id, (x) -> {
				dayRouteVisits.put(id, getVisitTransport(drh, getDisplayedVisits(drh, visitController)));
				return true;
			});
		}
	}

	/**
	 * Runs on the delayed thread. Routes whose id is not yet marked loaded get their visits for
	 * currentDay from the route calendar, tentative ones included, keyed by drh.getId(); these are
	 * collapsed only at paint time.
	 */
	protected void fetchVisits() {
		for (DayRouteHeader drh : dayRouteHeaders) {
			getVisitController(drh);
			isLoaded.computeIfAbsent(drh.getId(), (x) -> {
				List<ServiceVisit> visits = serviceManager.getRouteCalendar().getResourcesBySource(Route.class, drh.getRouteId(), currentDay, currentDay,
								TentativeFilter.include);
				dayRouteVisits.put(drh.getId(), visits);
				return true;
			});
		}
		mapper.repaint();
	}

	/**
	 * Recenters when this call adds a new id and the count then equals the number of current
	 * routes. With three routes, the third new entry triggers it. If reCenter throws, the flag
	 * stays set, so the next call tries again.
	 */
	protected void setZoom(String id, List<WGS84Position> visits) {
		int size = currentZoom.size();
		currentZoom.put(id, Optional.ofNullable(getZoom(visits)));
		this.reCenter = reCenter || (size < currentZoom.size() && currentZoom.size() == currentRoutes.size());
		if (reCenter) {
			try {
				reCenter();
				reCenter = false;
			} catch (RuntimeException ex) {
				System.err.print(ex.getMessage());
			}
			mapper.repaint();
		}
	}

	/**
	 * Latitude is stored as x and longitude as y; null positions are skipped, and the result is
	 * null when no position is left. The rectangle starts empty at the first point and grows with
	 * add.
	 */
	protected Rectangle2D getZoom(List<WGS84Position> visits) {
		Rectangle2D rec = null;
		for (WGS84Position p : visits) {
			if (p != null) {
				if (rec == null) {
					rec = new Rectangle2D.Double(p.getLatitude(), p.getLongitude(), 0, 0);
				}
				rec.add(p.getLatitude(), p.getLongitude());
			}
		}
		return rec;
	}

	/**
	 * Sets the paint order so the routes drawn last end on top. Partly selected and unselected
	 * routes come first, then fully selected ones and routes without a controller. Finally the
	 * front route is moved to the end.
	 */
	protected void reorderRoutes() {
		// make sure last is on top
		DayRouteHeader front = null;

		List<DayRouteHeader> partly = new LinkedList<>();
		List<DayRouteHeader> selected = new LinkedList<>();

		for (DayRouteHeader r : dayRouteHeaders) {
			DisplayedVisitDayController<?, ?> controller = getVisitController(r);
			if (controller != null) {
				if (controller.getSelectionMode() == DisplayedVisitDayController.SelectionMode.Selected) {
					selected.add(r);
				} else {
					partly.add(r);
				}
				// put visibly selected at top
				if (front == null && controller.getMovingVisit() != null &&

								controller.getMovingVisit().getRouteId() != null
								&& controller.getMovingVisit().getRouteId().endsWith(r.getRouteId())
								|| (controller.getMovingVisit() == null && controller.getMarkedVisit() != null)) {
					// By operator precedence, front is first set by a route whose moving visit's
					// route id ends with its own id. Any later route with a marked visit and no
					// moving visit replaces it.
					front = r;
				}
			} else {
				selected.add(r);
			}
		}
		partly.addAll(selected);
		if (front != null) {
			partly.remove(front);
			partly.add(front);
		}
		this.dayRouteHeaders = partly;
	}

	/**
	 * A moving visit takes precedence over the marked one and is returned at its moved place.
	 */
	private ServiceVisit getMarkedOrMovingVisit(DisplayedVisitDayController<?, ?> controller) {
		if (controller.getMovingVisit() != null) {
			return controller.getMovingVisit().getMovedServiceVisit();
		}
		return controller.getMarkedVisit();
	}

	/**
	 * Without a selected span, the first route in the current order that has a marked or moving
	 * visit supplies the focus; null means nothing is faded or hidden.
	 */
	private When getFocusWhen() {
		When focusTime;
		if (this.selectedTimeSpan != null) {
			focusTime = selectedTimeSpan;
		} else {
			focusTime = dayRouteHeaders.stream().map(this::getVisitController).filter(c -> Objects.nonNull(c))
							.map(this::getMarkedOrMovingVisit).filter(v -> Objects.nonNull(v)).map(ServiceVisit::when)
							.findFirst().orElse(null);
		}
		return focusTime;
	}

	@Override
	public void paintComponent(Graphics graphics) {
		Graphics2D g2d = (Graphics2D) graphics;
		// Reordering must come before getFocusWhen, which picks from the list in its new order.
		reorderRoutes();
		mapNodes = new ArrayList<>();
		mouseOverInfo = new HashMap<>();
		this.focusTimeSpan = getFocusWhen();
		// Sums transport distance of routes that are painted; unselected and empty routes add
		// nothing.
		double km = 0.0;
		Composite opacity = g2d.getComposite();
		boolean printCustomer = true;
		this.nodePaintMode = serviceManager.getGuiProperty("mapNodePaintMode", "");
		for (DayRouteHeader r : dayRouteHeaders) {
			DisplayedVisitDayController<?, ?> controller = getVisitController(r);

			final Color color;

			// A route without a controller is painted as fully selected.
			switch (controller != null ? controller.getSelectionMode() : DisplayedVisitDayController.SelectionMode.Selected) {
			case UnSelected:
				continue;
			case PartlySelected:
				color = grayScale(colors.get(r.getRouteId()));
				break;
			default:
				color = colors.get(r.getRouteId());
			}

			List<ServiceVisit> dispalyedVisits = getDisplayedVisits(r, controller);
			List<ServiceVisit> visits = getVisitTransport(r, dispalyedVisits);

			if (visits.isEmpty()) {
				continue;
			}
			// use only visible visits
			TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(r, getDisplayedVisits(r, controller));
			km += transportUtil.getDistance();

			Optional.ofNullable(transportUtil.getLocationBeforeRoute()).ifPresent(l -> {
				// The start square's opacity uses the first visit's start minus the transport time
				// before it. A visit from 480 with 30 before gives 450, while the line itself uses
				// 480.
				int vtime = 0;// at top
				if (!visits.isEmpty()) {
					ServiceVisit v = visits.get(0);
					vtime = v.when().getFrom();
					paintLine(g2d, l.getPosition(), v.getGeoLocation().getPosition(), false, color, vtime, true);
					vtime -= transportUtil.getTransportTimeBefore(v.getId());
				}
				printRouteLocation(g2d, l, false, color, vtime);

			});
			Optional.ofNullable(transportUtil.getLocationAfterRoute()).ifPresent(l -> {
				// The end square uses the last visit's midpoint plus the transport time after it.
				int vtime = 1800;// at bottom unless last
				if (!visits.isEmpty()) {
					ServiceVisit v = visits.get(visits.size() - 1);
					vtime = v.when().getMidpoint();
					paintLine(g2d, l.getPosition(), v.getGeoLocation().getPosition(), false, color, vtime, true);
					vtime += transportUtil.getTransportTimeAfter(v.getId());
				}
				printRouteLocation(g2d, l, false, color, vtime);

			});
			// Ids of the marked or moving visit, its parent and its candidate children, with null
			// ids dropped; empty when there is no controller or no such visit.
			Set<String> highlightVisits = Optional.ofNullable(controller).map(this::getMarkedOrMovingVisit)
							.map(v -> Stream.concat(Stream.of(v.getId(), ServiceVisitFamilyUtil.getParentId(v)),
											Optional.ofNullable(ServiceVisitFamilyUtil.getCandidateChildrenIds(v))
															.orElse(Set.of()).stream().map(ResourceReference::getReferenceId))
											.filter(id -> Objects.nonNull(id)).collect(Collectors.toSet()))
							.orElse(Set.of());
			// Present only when a moving visit has a route id; it is then true only if that id
			// equals this route.
			Optional<Boolean> movingOnRoute = Optional.ofNullable(controller)
							.map(DisplayedVisitDayController::getMovingVisit).map(MovedVisit::getRouteId)
							.map(r.getRouteId()::equals);
			// With a moving visit, the route is highlighted only if the visit is moving onto it;
			// otherwise it is highlighted when any visit is marked.
			boolean highlightRoute = movingOnRoute.orElse(!highlightVisits.isEmpty());

			paintRouteLines(g2d, visits, highlightRoute, color, false);
			printRoutePoints(g2d, visits, highlightVisits, color);

			// Stays true only while a customer is selected and no painted route visits them, so
			// their own marker is drawn only when no route already shows them.
			printCustomer &= (selectedCustomer != null
							&& !visits.stream().map(ServiceVisit::getCustomerId)
											.anyMatch(id -> selectedCustomer.getId().equals(id)));

		}
		// paintLine and printRoutePoints leave a partly transparent composite set, so it is
		// restored before the overlays are drawn.
		g2d.setComposite(opacity);

		if (printCustomer && selectedCustomer != null) {
			printSelectedCustomer(g2d, selectedCustomer);
		}
		printDistance(g2d, km);
		paintEmployees(g2d);
		printMouseOverInfo(g2d, mouseOverInfo);
	}

	/**
	 * Uses luma weights 0.299, 0.587 and 0.114, so pure red (1,0,0) becomes gray 0.299; alpha is
	 * dropped.
	 */
	public static Color grayScale(Color col) {
		float[] rgb = col.getRGBColorComponents(new float[3]);
		float f = (float) (0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]);

		rgb[2] = rgb[1] = rgb[0] = f;

		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * For each point, names are laid side by side, each with its sorted times below. Each column
	 * is as wide as its widest string plus 7. Every string gets a white box from its string
	 * bounds, whose y is above the baseline.
	 */
	private void printMouseOverInfo(Graphics2D g2d, Map<Point, Map<String, List<WhenDate>>> mouseOverInfo) {

		Font f = g2d.getFont();
		Font myFont = f.deriveFont(Font.PLAIN, f.getSize() - 0.5f);
		g2d.setFont(myFont);

		for (Point point : mouseOverInfo.keySet()) {
			int nameOffset = 0; // a little to the right 
			for (String name : mouseOverInfo.get(point).keySet()) {
				int x = (int) point.getX() + nameOffset;
				int timeOffset = 0; // a little under 
				Rectangle2D b = myFont.getStringBounds(name, g2d.getFontRenderContext());
				double maxw = b.getWidth();
				int y = (int) point.getY();
				g2d.setColor(Color.white);
				g2d.fillRect((int) b.getX() + x, (int) b.getY() + y, (int) b.getWidth() + 4, (int) b.getHeight());
				g2d.setColor(Color.black);
				g2d.drawString(name, x + 2, y);
				y = (int) (y + b.getHeight());
				List<WhenDate> sortedWhens = mouseOverInfo.get(point).get(name);
				// Sorts the stored list itself, in place.
				sortedWhens.sort(When::compareTo);
				for (WhenDate when : sortedWhens) {
					String timelabel = when.hoursToString();
					g2d.setColor(Color.white);
					b = myFont.getStringBounds(timelabel, g2d.getFontRenderContext());

					g2d.fillRect((int) b.getX() + x, (int) b.getY() + y + timeOffset, (int) b.getWidth() + 4,
									(int) b.getHeight());

					g2d.setColor(Color.black);
					g2d.drawString(timelabel, x + 2, y + timeOffset);
					timeOffset = (int) (timeOffset + b.getHeight());
					maxw = Math.max(maxw, b.getWidth());
				}
				nameOffset += (int) maxw + 7; // todo: better solution
			}
		}
		g2d.setFont(f);

	}

	/**
	 * Fixed gray box in the top-left corner.
	 */
	private void printDistance(Graphics2D g2d, double km) {

		Font f = g2d.getFont();
		g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 1.5f));
		g2d.setColor(Color.gray);
		g2d.fillRect(0, 0, 150, 15);
		g2d.setColor(Color.white);
		g2d.drawString(String.format("Total transport: %.1f km ", km), 5, 11);
		g2d.setFont(f);

	}

	/**
	 * With max 60 and focus 600 to 660 (midpoint 630, duration 60), time 700 is 40 away. It gets 1
	 * - 40/60 ≈ 0.33 when fading, and 1 when hiding. Time 750 is 90 away and gets 0 in both modes.
	 */
	private float getOpacity(int when) {
		if (this.focusTimeSpan != null && paintFocused) {
			if (paintTransparent) {
				double timediff = getTimeDistanceToFocusWindow(when, focusTimeSpan);
				double g = Math.min(1, timediff / (double) mapFocusTimeMaxDistance);
				return (float) (1 - g);
			} else {
				int timediff = getTimeDistanceToFocusWindow(when, focusTimeSpan);
				return timediff <= mapFocusTimeMaxDistance ? 1f : 0f;
			}
		}
		return 1f;
	}

	/**
	 * Distance beyond the edge of the window, which is zero for any time inside it.
	 */
	private int getTimeDistanceToFocusWindow(int time, When focusTime) {
		return Math.max(0, Math.abs(focusTime.getMidpoint() - time) - focusTime.getDuration() / 2);
	}

	/**
	 * A loaded controller gives its visits at their moved places, leaving out those moved off the
	 * route. Otherwise the stored visits are used, and an empty list when there are none.
	 */
	protected List<ServiceVisit> getDisplayedVisits(DayRouteHeader r,
					DisplayedVisitDayController<?, ?> controller) {
		List<ServiceVisit> dispalyedVisits;
		if (controller != null && controller.isLoaded()) {
			dispalyedVisits = controller.getDisplayedVisits(true).stream().map(MovedVisit::getMovedServiceVisit)
							.filter(
											v -> !DisplayedVisitDayController.movedOutsideRoute(v, controller))
							.toList();
		} else if (dayRouteVisits.containsKey(r.getId())) {
			dispalyedVisits = dayRouteVisits.get(r.getId());
		} else {
			dispalyedVisits = List.of();
		}
		return dispalyedVisits;
	}

	/**
	 * Keeps the first of each run of consecutive visits that share a parent. Visits without a
	 * parent are always kept, and a parent met again after another visit shows again.
	 */
	protected List<ServiceVisit> getVisitTransport(DayRouteHeader r, List<ServiceVisit> dispalyedVisits) {

		TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(r, dispalyedVisits);
		// filter children, so only the parent is shown
		String previousParent = "";
		LinkedList<ServiceVisit> visits = new LinkedList<>();
		for (ServiceVisit v : transportUtil.getVisits()) {
			String parent = ServiceVisitFamilyUtil.getParentId(v);
			if (parent == null || !parent.equals(previousParent)) {
				visits.add(v);
			}
			previousParent = parent;
		}

		// Zoom covers the start and end locations, the selected customer and every kept visit. It
		// is only updated when there are displayed visits, and this runs on every paint.
		if (!dispalyedVisits.isEmpty()) {
			GeoLocation customerLocation = Optional.ofNullable(selectedCustomer).map(GeoLocated::getGeoLocation)
							.orElse(null);
			List<WGS84Position> positions = Stream.concat(Stream.of(transportUtil.getLocationBeforeRoute(),
							transportUtil.getLocationAfterRoute(), customerLocation),
							visits.stream().map(GeoLocated::getGeoLocation))
											.filter(l -> l != null).map(GeoLocation::getPosition).toList();
			setZoom(r.getId(), positions);
		}
		return visits;
	}

	/**
	 * Each segment's time is the midpoint between the previous visit's end and the next visit's
	 * start; 540 and 560 give 550.
	 */
	protected void paintRouteLines(Graphics2D g2d, List<ServiceVisit> visits, boolean highlight, Color color,
					boolean dashed) {
		ServiceVisit prev = null;
		for (ServiceVisit v : visits) {
			if (prev != null) {
				int linetime = (prev.when().getTo() + v.when().getFrom()) / 2;
				paintLine(g2d, prev.getGeoLocation().getPosition(), v.getGeoLocation().getPosition(), highlight, color,
								linetime, dashed);
			}
			prev = v;
		}

	}

	/**
	 * Does nothing when either end has no position. The width is 5 when highlighted and 3
	 * otherwise, and dashes are 3 long; the stroke is restored but the composite is left as set.
	 */
	protected void paintLine(Graphics2D g2d, WGS84Position from, WGS84Position to, boolean highlight, Color color,
					int time, boolean dashed) {
		if (from == null || to == null) {
			return;
		}
		Stroke stroke = g2d.getStroke();
		if (dashed) {
			g2d.setStroke(new BasicStroke(highlight ? 5 : 3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,
							new float[] { 3 }, 0));
		} else {
			g2d.setStroke(new BasicStroke(highlight ? 5 : 3));
		}
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity(time)));

		g2d.setColor(color);
		int x1 = mapper.lonToDisplayX(from.getLongitude());
		int y1 = mapper.latToDisplayY(from.getLatitude());
		int x2 = mapper.lonToDisplayX(to.getLongitude());
		int y2 = mapper.latToDisplayY(to.getLatitude());

		g2d.drawLine(x1, y1, x2, y2);
		// The thin black outline is drawn only when no time span is selected.
		if (highlight && selectedTimeSpan == null) {
			// outline
			g2d.setColor(Color.black);
			g2d.setStroke(new BasicStroke(1));
			g2d.drawLine(x1, y1, x2, y2);
			g2d.setColor(color);
			g2d.setStroke(new BasicStroke(5));
		}
		g2d.setStroke(stroke);
	}

	protected void printRoutePoints(Graphics2D g2d, List<ServiceVisit> visits, Set<String> highlightVisits, Color color) {
		Font f = g2d.getFont();
		Stroke stroke = g2d.getStroke();
		int i = 0;
		for (ServiceVisit v : visits) {
			// Counts every visit, including those skipped below for having no position, so each
			// number matches the visit's place in the list.
			i++;
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity(v.when().getMidpoint())));
			WGS84Position p = v.getGeoLocation().getPosition();
			if (p == null) {
				continue;
			}
			int x = mapper.lonToDisplayX(p.getLongitude());
			int y = mapper.latToDisplayY(p.getLatitude());
			// highlighted visits are drawn bigger
			int size = highlightVisits.contains(v.getId()) ? 13 : 10;

			g2d.setColor(color);
			g2d.fillArc(x - size, y - size, 2 * size, 2 * size, 0, 360);

			if (highlightVisits.contains(v.getId())) {

				g2d.setColor(Color.white);
				g2d.setStroke(new BasicStroke(4));
				g2d.drawArc(x - size + 2, y - size + 2, 2 * size - 4, 2 * size - 4, 0, 360);
				g2d.setStroke(new BasicStroke(2));
			}
			g2d.setColor(Color.black);
			Ellipse2D circle = new Ellipse2D.Double(x - size, y - size, 2 * size, 2 * size);
			g2d.draw(circle);
			// The hover state comes from the previous paint's nodes and the last mouse position;
			// the label is placed 15 pixels to the right.
			if (this.currentlyShowingMouseOver && circle.contains(this.mousePosition)) {
				addPointToMouseoverInfo(new Point(x + 15, y), v.getCustomer().getFullName(), v.when());
			}
			// TODO: show tooltip when mouse is nearby, but not on some label
			mapNodes.add(circle);
			if (nodePaintMode.contains("A")) {
				// Draws a clock-like wedge. A visit from 540 lasting 60 gives an angle of
				// 360·120/600 = 72 and a sweep of 36. The wedge starts 72 degrees clockwise from
				// the top and runs clockwise; starts before 420 pin to the top, and offsets are
				// capped at 600.
				int angle = (int) (360 * Math.min(600, Math.max((v.when().getFrom() - 420), 0)) / 600.);
				int time = (int) (360 * v.when().getDuration() / 600.);

				g2d.setColor(color.darker());
				g2d.fillArc(x - size, y - size, 2 * size, 2 * size, 90 - angle, -time);

				g2d.setStroke(new BasicStroke(2f));
				g2d.setColor(Color.black);
				g2d.drawArc(x - size, y - size, 2 * size, 2 * size, 90 - angle, -time);
			}
			g2d.setStroke(stroke);

			g2d.setColor(Color.black);
			if (nodePaintMode.contains("C")) {
				g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 2.5f));
				g2d.drawString(v.getCustomer().getFullName(), x + 13, y + 10);
			}
			// Any Lr in the mode turns off every label variant and falls through to numbering.
			if (nodePaintMode.contains("L") && !nodePaintMode.contains("Lr")) {
				// label with time or initials instead of the number
				if (nodePaintMode.contains("Lt1")) {
					g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 4.5f));
					g2d.drawString(When.toHourString(v.when().getFrom()), x - 9, y + 3);
					// Each label variant ends the iteration, so the number is not drawn.
					continue;
				}
				if (nodePaintMode.contains("Lt2")) {
					String[] hourminute = When.toHourString(v.when().getFrom()).split(":");
					g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 2.5f));
					g2d.drawString(hourminute[0], x - 5, y);
					g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 3.5f));
					g2d.drawString(hourminute[1], x - 4, y + 8);
					continue;
				}
				if (nodePaintMode.contains("Li")) {

					// External customers get their initials; others get the first character of
					// their service agreement description.
					if (v.getCustomer().getType() == Customer.Type.External) {
						g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 4.5f));
						g2d.drawString(getInitials(v.getCustomer().getFullName()), x - 8, y + 3);
					} else {
						g2d.setFont(f.deriveFont(Font.BOLD | Font.ITALIC, f.getSize() - 4.5f));
						g2d.drawString(v.getServiceAgreement().getDescription().substring(0, 1), x - 4, y + 3);
					}
				}
				continue;
			}
			// default:
			if (i >= 10) {
				g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 3.5f));
				g2d.drawString(Integer.toString(i), x - 5, y + 4);
			} else {
				g2d.setFont(f);
				g2d.drawString(Integer.toString(i), x - 3, y + 5);
			}
		}
		g2d.setFont(f);
		g2d.setStroke(stroke);
	}

	/**
	 * Several visits landing on the same point collect their names and times under it.
	 */
	private void addPointToMouseoverInfo(Point point, String name, WhenDate when) {
		mouseOverInfo.computeIfAbsent(point, (x) -> new HashMap<>()).computeIfAbsent(name, (x) -> new LinkedList<>())
						.add(when);
	}

	/**
	 * Draws one marker per route at the selected span's start. It goes on the visit that contains
	 * that time, or is interpolated along the gap between two visits. Routes are not filtered by
	 * selection mode here.
	 */
	private void paintEmployees(Graphics2D g2d) {
		if (this.selectedTimeSpan == null) {
			return;
		}
		paintSelectedTimeSpan(g2d, selectedTimeSpan);

		int time = selectedTimeSpan.getFrom();
		for (DayRouteHeader r : dayRouteHeaders) {
			DisplayedVisitDayController<?, ?> controller = getVisitController(r);
			List<ServiceVisit> visits = getVisitTransport(r, getDisplayedVisits(r, controller));
			ServiceVisit prevVisit = null;
			Point prevPos = null;
			for (ServiceVisit v : visits) {
				WGS84Position p = v.getGeoLocation().getPosition();
				if (p == null) {
					continue;
				}
				Color color = colors.get(r.getRouteId());
				int x = mapper.lonToDisplayX(p.getLongitude());
				int y = mapper.latToDisplayY(p.getLatitude());
				if (v.when().contains(time)) {
					paintEmployee(g2d, x, y, color);
					break;
				} else if (prevVisit != null && prevVisit.when().getTo() < time && time < v.when().getFrom()) {
					// interpolate
					double ratio = (time - prevVisit.when().getTo())
									/ ((double) v.when().getFrom() - prevVisit.when().getTo());
					int ex = (int) (ratio * (x - prevPos.getX()) + prevPos.getX());
					int ey = (int) (ratio * (y - prevPos.getY()) + prevPos.getY());

					paintEmployee(g2d, ex, ey, color);
					break;
				}
				// Only visits with a position advance prevVisit, so gaps span positionless visits.
				prevVisit = v;
				prevPos = new Point(x, y);
			}
		}

	}

	/**
	 * Drawn just below the distance box.
	 */
	private void paintSelectedTimeSpan(Graphics2D g2d, When selectedTimeSpan) {
		Font f = g2d.getFont();
		g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 1.5f));
		g2d.setColor(Color.gray);
		g2d.fillRect(0, 0 + 15, 150, 15);
		g2d.setColor(Color.white);
		g2d.drawString(String.format("Tidspunkt: %s", WhenDate.toHourString(selectedTimeSpan.getFrom())), 5, 11 + 15);
		g2d.setFont(f);
	}

	/**
	 * A head circle above a body square, horizontally centred; the body's top edge sits on the
	 * given point.
	 */
	private void paintEmployee(Graphics2D g2d, int x, int y, Color color) {
		int size = 9;
		x = x - size / 2;
		y = y - size;

		Stroke s = g2d.getStroke();
		g2d.setStroke(new BasicStroke(1.5f));

		g2d.setColor(color);
		g2d.fillOval(x, y, size, size);
		g2d.fillRect(x, y + size, size, size);
		g2d.setColor(Color.black);
		g2d.drawOval(x, y, size, size);
		g2d.drawRect(x, y + size, size, size);
		g2d.setStroke(s);
	}

	/**
	 * First character of each space-separated word, uppercased and joined.
	 */
	private String getInitials(String fullName) {
		return Arrays.stream(fullName.split(" ")).map(s -> s.substring(0, 1).toUpperCase())
						.collect(Collectors.joining());
	}

	/**
	 * The composite is set before the position check, so it changes even when nothing is drawn.
	 */
	protected void printRouteLocation(Graphics2D g2d, GeoLocation l, boolean highlight, Color color, int time) {
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity(time)));
		WGS84Position p = l.getPosition();
		if (p == null) {
			return;
		}

		Font f = g2d.getFont();
		Stroke stroke = g2d.getStroke();

		int x = mapper.lonToDisplayX(p.getLongitude());
		int y = mapper.latToDisplayY(p.getLatitude());
		int size = highlight ? 13 : 6;

		g2d.setColor(color);
		g2d.fillRect(x - size, y - size, 2 * size, 2 * size);

		g2d.setColor(Color.black);
		g2d.drawRect(x - size, y - size, 2 * size, 2 * size);

		g2d.setFont(f.deriveFont(Font.BOLD | Font.ITALIC, f.getSize() - 3.5f));
		g2d.drawString("S", x - 3, y + 4);

		g2d.setFont(f);
		g2d.setStroke(stroke);

	}

	protected void printSelectedCustomer(Graphics2D g2d, Customer c) {
		WGS84Position p = c.getGeoLocation().getPosition();
		if (p == null) {
			return;
		}

		Font f = g2d.getFont();
		Stroke stroke = g2d.getStroke();

		int x = mapper.lonToDisplayX(p.getLongitude());
		int y = mapper.latToDisplayY(p.getLatitude());
		int size = 13;

		g2d.setColor(Color.black);
		g2d.fillOval(x - size, y - size, 2 * size, 2 * size);

		g2d.setColor(Color.white);
		g2d.drawOval(x - size, y - size, 2 * size, 2 * size);

		g2d.setColor(Color.white);

		String label = getInitials(c.getFullName());

		// Labels longer than two letters use a smaller font and start further left.
		if (label.length() > 2) {
			g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 3.5f));
			g2d.drawString(label, x - 9, y + 4);
		} else {
			g2d.setFont(f.deriveFont(Font.BOLD, f.getSize() - 2.5f));
			g2d.drawString(label, x - 6, y + 4);
		}
		g2d.setFont(f);
		g2d.setStroke(stroke);

	}

	/**
	 * Unions every present route rectangle and shows it as (min latitude, min longitude, max
	 * latitude, max longitude); does nothing when no route has a position.
	 */
	public void reCenter() {
		Rectangle2D zoom = currentZoom.values().stream().filter(Optional::isPresent).map(Optional::get).reduce((a, b) -> {
			b.add(a);
			return b;
		}).orElse(null);
		if (zoom == null) {
			return;
		}
		mapper.show(zoom.getMinX(), zoom.getMinY(), zoom.getMaxX(), zoom.getMaxY());
	}

	/**
	 * Passing null clears the span, so focus falls back to a marked or moving visit and no
	 * employees are drawn.
	 */
	public void setSelectedTimeSpan(When when) {
		this.selectedTimeSpan = when;
		mapper.repaint();

	}
}
