/*
 * Draws one route as a horizontal strip: a header on the left, then the route's trips and off-duty
 * periods placed by date across the visible date span. Trips and off-duty come from two handlers
 * that load a window wider than the visible span. A shared ResourceStateController holds selection
 * and the tentative route and date of visits being dragged, so several panels can show one drag.
 * Mouse input selects trips, drags them between dates and panels (finished through the
 * DragAndDropContainer callbacks), pans the span when dragging empty space, and resizes the
 * header. Text filters hide trips and off-duty, and block moves while set.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitOverlapUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitTitleMode;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialogFactory;
import dk.jalrolix.dispatch.gui.utils.DragAndDropContainer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceColorAttribute;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.sympa.Sympa;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.attributes.SympaTripDescription;
import dk.jalrolix.dispatch.sympa.attributes.SympaTripKundenavn;
import dk.jalrolix.dispatch.sympa.gui.SympaServiceAgreementDialog;
import dk.jalrolix.dispatch.sympa.gui.SympaServiceAgreementPopup;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractNamedResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Acts as a drop target: the DragAndDropController calls resourceDragged, resourceLeaving and
 * resourceReleased on every registered panel as a visit moves over it.
 */
public class RouteSummaryPanel extends RouteSummaryBackgroundPanel implements DragAndDropContainer {
	
	/**
	 * Holds the visible span; dragging empty space writes a shifted span back to it, and its
	 * listener calls setPeriod.
	 */
	protected DateSpanController dateSpanController;

	/**
	 * Shared with other panels; holds the selection and each visit's tentative route and date
	 * during a drag, which isVisible, createTrip and getRectangle read in place of the stored
	 * values.
	 */
	protected ResourceStateController resourceStateController;
	protected DragAndDropController dragAndDropController;

	private OffDutyHandler offDutyUpdater;
	private VisitByRouteHandler tripHandler;
	
	protected Route route;
	
	/**
	 * When set, prefixed to the route name in getTitle, and so also used by the header and by
	 * showRouteByFilter.
	 */
	protected String priorityIndicator;
	
	private TripPainter visitPainter;

	private HeaderPainter headerPainter;

	private TripToolTipText tripToolTipText;
	private Map<String, Rectangle> headerViolationsTooltips = new TreeMap<>();

	private ServiceManager serviceManager;

	/**
	 * Only changes the header colour to gray in paintComponent.
	 */
	private boolean offline = false;

	private SympaServiceAgreementPopup visitPopup;

	private HeaderPopup headerPopup;
	
	private SympaTripDescription descriptionAttribute;
	private SympaTripKundenavn kundenavnAttribute;

	/**
	 * Null means nothing is filtered; any non-null list, even an empty one, makes blockChanges
	 * true and so ignores drags and drops.
	 */
	private List<Pattern> visibilityFilter;

	/**
	 * Repaints on every state change, so a selection or drag made in another panel shows here too.
	 */
	private ResourceStateController.ResourceStateListener resourceStateListener = new ResourceStateController.ResourceStateListener() {
		@Override
		public void stateChanged() {
			repaint();
		}
	};

	/**
	 * The handlers must exist before updateRoute runs, because updateRoute calls setEmployee and
	 * setRoute on them.
	 */
	public RouteSummaryPanel(Route r, ServiceManager serviceManager, DateSpanController dateSpanController, 
			ResourceStateController resourceStateController, 
			DragAndDropController dragAndDropController) {
		this.serviceManager = serviceManager;
		this.dateSpanController = dateSpanController;
		this.resourceStateController = resourceStateController;
		this.dragAndDropController = dragAndDropController;
		this.dragAndDropController.addContainer(this);
		this.resourceStateController.addResourceStateListener(resourceStateListener);
		this.offDutyUpdater = new OffDutyHandler(serviceManager, this);
		this.tripHandler = new VisitByRouteHandler(serviceManager, this, resourceStateController);
		this.updateRoute(r);
		this.visitPainter = new TripPainter(serviceManager, VisitTitleMode.VisitDescription);
		this.headerPainter = new HeaderPainter(serviceManager, headerViolationsTooltips);
		this.visitPopup = new SympaServiceAgreementPopup(this, serviceManager);
		this.headerPopup = new HeaderPopup(serviceManager, resourceStateController);
		this.tripToolTipText = new TripToolTipText(serviceManager);

		// Both attributes supply the texts that trip filtering matches against, in getFilterText.
		descriptionAttribute = new SympaTripDescription(serviceManager.getActivityTypeService());
		kundenavnAttribute = new SympaTripKundenavn();
		
		// A non-null tooltip text registers the component with Swing's ToolTipManager, which then
		// calls the getToolTipText(MouseEvent) override below.
		this.setToolTipText("");
		// mouseListener is an instance field initializer, so it already exists when the
		// constructor body runs; the one adapter serves both click and motion events.
		this.addMouseListener(mouseListener);
		this.addMouseMotionListener(mouseListener);
		this.dateSpanController.addDateSpanListener(new DateSpanController.DateSpanListener() {
			@Override
			public void dateSpanChanged(LocalDate from, LocalDate to, Object source) {
				setPeriod(from, to);
			}
		});

		// When the focused context is a ServiceAgreement, every trip here with the same customer
		// and trip key is selected and the rest are deselected; any other resource leaves trip
		// null and deselects all of this panel's trips.
		serviceManager.addContextListener((resource, date) -> {
			// While a click selection is in progress, focusOn may change the context, and this
			// early return keeps that selection from being replaced.
			if (resourceStateController.isSelecting()) return; // Selecting overrides context
			String trip = null;
			String customer = null;
			if (resource instanceof ServiceAgreement) {
				ServiceAgreement sa = (ServiceAgreement)resource;
				customer = sa.getCustomer().getId();
				trip = TripUtil.getTrip(sa);
			}
			for (Trip t:tripHandler.getTrips()) {
				RotaVisit v = t.getVisit();
				// trip and customer are set together in the ServiceAgreement branch, so a non-null
				// trip means customer is non-null too.
				if (trip != null && customer.equals(v.getCustomerId()) && trip.equals(TripUtil.getTrip(t.getServiceAgreement()))) {
					resourceStateController.addSelected(v);
				} else {
					resourceStateController.removeSelected(v);					
				}
			}
		});		
	}

	/**
	 * Width is kept; all three sizes get the new height so that any layout manager honours it.
	 */
	public void setHeight(int h) {
		this.setSize(new Dimension((int) this.getSize().getWidth(), h));
		this.setPreferredSize(new Dimension((int) this.getPreferredSize().getWidth(), h));
		this.setMaximumSize(new Dimension((int) this.getMaximumSize().getWidth(), h));
		this.repaint();
	}

	MouseAdapter mouseListener = new MouseAdapter() {
		
		// Set on a press near the header's right edge and cleared on release; while true, dragging
		// sets the header width.
		private boolean resizeHeader = false;
		
		public void mouseClicked(MouseEvent e) {
			Trip t = getTrip(e.getPoint());
			// A double click on a trip opens its agreement's dialog; on empty space it opens an
			// empty agreement dialog, but only when a date can be found under the cursor.
			if (e.getClickCount() == 2) {
				if (t != null) {
					ServiceAgreement sa = t.getServiceAgreement();
					ResourceDialogFactory.getServiceAgreementDialog(RouteSummaryPanel.this, serviceManager, sa.getCustomer(), sa);
				} else {
					LocalDate date = getDateOnScreen(e.getXOnScreen());
					if (date != null) {
						new SympaServiceAgreementDialog(RouteSummaryPanel.this, serviceManager, null, null);
					}
				}
			}
		};
		
		public void mousePressed(MouseEvent e) {
			pressedPointOnScreen = new Point(e.getXOnScreen(), e.getYOnScreen());
			pressedTrip = getTrip(e.getPoint());
			// Panning is computed from the span start at press time, not from the last drag step,
			// so the offset never builds up.
			anchorDate = dateSpanController.getFrom();
			// Reset once per gesture: the press runs handleSelection, and the drag calls that
			// follow return early.
			selectionHandled = false;

			handleSelection(e, pressedTrip);

			if (pressedTrip != null) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					resourceClicked(RouteSummaryPanel.this, pressedTrip, e);
				}
			} else {
				// A press on empty space drops any tentative drag states.
				resourceStateController.clearStates();
				
				if (isHeader(e.getX()) && e.getButton() == MouseEvent.BUTTON3) {
					headerClicked(RouteSummaryPanel.this, e);
				} else {
					// The band is |headerWidth - x - 2| < 4; for a header width of 200 that is x
					// from 195 to 201.
					resizeHeader = Math.abs(RouteSummary.getHeaderWidth() - e.getX() - 2) < 4;
				}
			}
		}
		
		public void mouseDragged(MouseEvent e) {
			handleSelection(e, pressedTrip);
			
			if (pressedTrip != null) {
				dragAndDropController.resourceDragged(pressedTrip.getVisit(), e);
				repaint();
			} else {
				// Example: anchor 1 March, press over 10 March, cursor now over 12 March gives an
				// offset of 2 days, so newFrom is 27 February; the span keeps its length in days.
				LocalDate currentDate = getDateOnScreen(e.getXOnScreen());
				LocalDate pressedDate = getDateOnScreen((int) pressedPointOnScreen.getX());
				LocalDate newFrom = anchorDate.minusDays(ChronoUnit.DAYS.between(pressedDate, currentDate));
				long days = ChronoUnit.DAYS.between(dateSpanController.getFrom(), dateSpanController.getTo());
				dateSpanController.setDateSpan(newFrom, newFrom.plusDays(days), this);
				
			}
			
			if (resizeHeader) {
				RouteSummary.setHeaderWidth(e.getX());
				RouteSummaryPanel.this.repaint();
			}
		}
		
		public void mouseReleased(MouseEvent e) {
			// Only a press that started on a trip ends a drag; the shared press state is cleared
			// here.
			if (pressedTrip != null) {
				dragAndDropController.resourceReleased(pressedTrip.getVisit(), e);
				pressedPointOnScreen = null;
				pressedTrip = null;
				resourceStateController.clearStates();
			}
			
			resizeHeader = false;
		};
		
		// Shift with nothing yet selected selects every trip of the clicked visit; shift on a
		// selected trip deselects it, except with the right button, so the popup can act on the
		// current selection; shift on an unselected trip adds it.
		protected void handleSelection(MouseEvent e, Trip trip) {
			if (selectionHandled) return;
			
			selectionHandled = true;
			if (trip != null) {
				if (e.isShiftDown()) {
					boolean first = resourceStateController.getSelected().isEmpty();
					if (first) {
						// A right click does not move focus, so opening the popup leaves the
						// context unchanged.
						if (e.getButton() != MouseEvent.BUTTON3) {
							serviceManager.focusOn(pressedTrip.getServiceAgreement());
						}
												
						// Select all trips belonging to the same visit
						tripHandler.getTrips()
							.stream()
							.filter(t -> sameRotaVisit(trip,t))
							.map(Trip::getVisit)
							.forEach(v -> resourceStateController.addSelected(v));
						resourceStateController.addSelected(trip.getVisit());
					} else {
						if (resourceStateController.isSelected(trip.getVisit())) {
							if (e.getButton() != MouseEvent.BUTTON3) {
								resourceStateController.removeSelected(trip.getVisit());
							}
						} else {
							resourceStateController.addSelected(trip.getVisit());
						}
					}
				} else {
					// setSelecting is called before focusOn so that, while isSelecting() is true,
					// the context listener in the constructor returns early and keeps this single
					// selection.
					resourceStateController.clearSelection();
					resourceStateController.addSelected(trip.getVisit());
					resourceStateController.setSelecting();
					serviceManager.focusOn(pressedTrip.getServiceAgreement());
				}
			} else {
				resourceStateController.clearSelection();
			}
		}

	};

	/**
	 * These fields are static, so every panel shares them; a drag that starts in one panel gives
	 * the press point that translatedDate reads in another.
	 */
	private static Point pressedPointOnScreen;
	private static Trip pressedTrip;
	private static LocalDate anchorDate;
	
	/**
	 * Trips are of the same visit when their visits' ids are equal.
	 */
	private boolean sameRotaVisit(Trip t1, Trip t2) {
		return t1.getVisit().getId().equals(t2.getVisit().getId());
	}

	protected boolean isHeader(int x) {
		return x < RouteSummary.getHeaderWidth();
	}

	private static boolean selectionHandled;

	/**
	 * Each selected visit's agreement is looked up by id; ids that do not resolve are dropped. The
	 * menu is built for the clicked trip together with those agreements.
	 */
	public void resourceClicked(RouteSummaryPanel panel, Trip trip, MouseEvent e) {
		List<ServiceAgreement> sas = resourceStateController.getSelected().stream()
			.map(RotaVisit::getServiceAgreementId)
			.map(((ResourceProviderGetResource<ServiceAgreement>)serviceManager.getServiceAgreementService())::getResource)
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
		JMenu popup = visitPopup.getPopupMenu(trip.getServiceAgreement(), sas);
		popup.getPopupMenu().show(panel,  e.getX(), e.getY());
	}

	public void headerClicked(RouteSummaryPanel panel, MouseEvent e) {
		JPopupMenu popup = headerPopup.getStatusPopup(route, this);
		popup.show(panel, e.getX(), e.getY());
	}

	/**
	 * A non-null visibility filter blocks moves; paintTrips also passes this flag to the painter.
	 */
	private boolean blockChanges() {
		return visibilityFilter != null;
	}
	
	/**
	 * Each selected visit gets a tentative date; only the visit with the dragged id takes this
	 * panel's route, while the others keep their stored route.
	 */
	@Override
	public void resourceDragged(List<? extends AbstractResource> visits, MouseEvent e) {
		if (blockChanges()) return;
		
		visits.forEach(visit -> {
			for (RotaVisit v:resourceStateController.getSelected()) {
				LocalDate to = newVisitDate(v, e);
				String route = v.getId().equals(visit.getId()) ? this.route.getId() : v.getRoute();
				resourceStateController.setResourceState(v, route, to);
			}
		});
		repaint();
	}

	/**
	 * A visit with a null version is placed on the date under the cursor; any other visit keeps
	 * its offset from its anchor date.
	 */
	private LocalDate newVisitDate(RotaVisit v, MouseEvent e) {
		if (v.getVersion().isNull()) {
			// Absolute date
			return getDateOnScreen(e.getXOnScreen());
		} else {
			// Relative to pressedDate					
			return translatedDate(e, v.getAnchorDate());
		}

	}

	/**
	 * Clears the tentative state of the leaving visits, so they fall back to their stored route
	 * and date until another panel sets new ones.
	 */
	@Override
	public void resourceLeaving(List<? extends AbstractResource> visits, MouseEvent e) {
		visits.stream().map(AbstractResource::getId).forEach(resourceStateController::clearResourceState);
		repaint();
	}

	/**
	 * Example: anchor 5 May, press over 10 May, cursor over 13 May gives 8 May. With no recorded
	 * press point, the date under the cursor is used.
	 */
	private LocalDate translatedDate(MouseEvent e, LocalDate from) {
		if (pressedPointOnScreen != null) {
			LocalDate currentDate = getDateOnScreen(e.getXOnScreen());
			LocalDate pressedDate = getDateOnScreen((int) pressedPointOnScreen.getX());
			LocalDate to = from.plusDays(ChronoUnit.DAYS.between(pressedDate, currentDate));				
			return to;
		} else {
			LocalDate currentDate = getDateOnScreen(e.getXOnScreen());
			return currentDate;
		}
	}
	
	/**
	 * Expects visits to hold at least one entry, since its first id marks the visit that lands on
	 * this route.
	 */
	@Override
	public void resourceReleased(List<? extends AbstractResource> visits, MouseEvent e) {
		if (blockChanges()) return;
		
		List<RotaVisit> updates = resourceStateController
			.getSelected()
			.stream()
			.map(v -> {
				LocalDate to = newVisitDate(v, e);
				String route = v.getId().equals(visits.get(0).getId()) ? this.route.getId() : v.getRoute();
				// A visit whose route and date are both unchanged yields no update.
				if (route.equals(v.getRoute()) && to.equals(v.getAnchorDate())) {
					return null; // not moved
				}
				return getUpdateVisit(v, route, new WhenDate(to, v.when()));
			})
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
		
		if (!updates.isEmpty()) {
			int r = JOptionPane.showConfirmDialog(this, "Flyt udsendelse?", "Bekr\u00e6ft", JOptionPane.OK_CANCEL_OPTION);
			if (r == JOptionPane.OK_OPTION) {
				try {
					// Each visit is marked dirty before it is written; an exception ends the loop
					// and shows an error, and updates already passed to setResource are not undone
					// here.
					updates.forEach(v -> {
						resourceStateController.setResourceDirty(v.getId());
						VersionModifier modifier = serviceManager.getVersionModifier(v.getVersion());
						serviceManager.getRota().setResource(v, modifier);
					});
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Kunne ikke flytte udsendelse", "Fejl", JOptionPane.OK_CANCEL_OPTION);
				}
			}
		}

		// Runs whether the user confirmed or cancelled, so tentative positions always revert to
		// the stored data.
		resourceStateController.clearStates();
		resourceStateController.clearSelection();
		repaint();
	}
	
	/**
	 * A visit whose version id is not 0 keeps its id and version and gets an empty property map. A
	 * visit whose version id is 0 is recreated under a new random id with its properties copied
	 * and no version passed.
	 */
	private RotaVisit getUpdateVisit(RotaVisit visit, String route, WhenDate when) {
		Map<String, String> propertyUpdate = new TreeMap<>();
		if (visit.getVersion().getId() != 0L) { // committed
			// Move visit
			RotaVisit moved = RotaVisitFactory.createRotaVisit(visit.getId(), visit.getCustomer(), visit.getServiceAgreement(),
					when.getLocalDate(), route, when, propertyUpdate, visit.getVersion());
			return moved;
		} else {
			propertyUpdate.putAll(visit.getProperties());
			RotaVisit created = RotaVisitFactory.createRotaVisit(UUID.randomUUID().toString(), visit.getCustomer(),
					visit.getServiceAgreement(), when.getLocalDate(), route, when, propertyUpdate);
			return created;
		}		
	}

	/**
	 * Returns the first visible trip whose rectangle holds the point, so the handler's list order
	 * settles overlapping hits; points in the header never match.
	 */
	protected Trip getTrip(Point p) {
		if (!isHeader((int) p.getX())) {
			return tripHandler.getTrips()
					.stream()
					.filter(t -> isVisible(t))
					.filter(t -> contains(t,p))
					.findFirst()
					.orElse(null);
		} else {
			return null;
		}
	}
	
	protected OffDuty getOffDuty(Point p) {
		if (!isHeader((int) p.getX())) {
			return offDutyUpdater.getOffDuty()
					.stream()
					.filter(t -> isVisible(t))
					.filter(t -> contains(t,p))
					.findFirst()
					.orElse(null);
		} else {
			return null;
		}
	}
	
	protected boolean contains(Trip t, Point p) {
		Rectangle r = getRectangle(t);
		return r.contains(p);
	}
	
	protected boolean contains(OffDuty t, Point p) {
		Rectangle r = getRectangle(t);
		return r.contains(p);
	}

	public void setVisibilityFilter(List<Pattern> filter) {
		this.visibilityFilter = filter;
	}

	/**
	 * The overlap test is strict: with the visible span from 1 to 8 January, a trip from 8 to 9
	 * January is hidden. A trip whose tentative route is another panel's is hidden here as well.
	 */
	protected boolean isVisible(Trip trip) {
		boolean withinPeriod = trip.getFrom().isBefore(showTo) && trip.getTo().isAfter(showFrom);
		boolean includedByFilter = includedByFilter(visibilityFilter, getFilterText(trip.getServiceAgreement()));
		return withinPeriod && includedByFilter && resourceStateController.getResourceRoute(trip.getVisit()).equals(this.route.getId());
	}

	protected boolean isVisible(OffDuty offDuty) {
		boolean withinPeriod = offDuty.getFrom().isBefore(showTo) && offDuty.getTo().isAfter(showFrom);
		boolean includedByFilter = includedByFilter(visibilityFilter, List.of(getOffDutyText(offDuty)));
		return withinPeriod && includedByFilter;
	}
		
	public Route getRoute() {
		return route;
	}

	/**
	 * Both bounds start at today, so the first setPeriod whose span reaches past today on either
	 * side triggers a load.
	 */
	LocalDate loadedFrom = LocalDate.now();
	LocalDate loadedTo = LocalDate.now();
	
	/**
	 * Reloads only when the visible span leaves the loaded one, widening the exceeded side by 84
	 * days and keeping the other bound. Example: loaded 1 January to 31 March, shown 20 December
	 * to 10 January gives 27 September to 31 March. On failure the loaded bounds stay as they
	 * were, so the next call tries again.
	 */
	@Override
	public void setPeriod(LocalDate from, LocalDate to) {
		super.setPeriod(from,  to);
		boolean reload = false;
		if (showFrom.isBefore(loadedFrom)) {
			reload = true;
			from = showFrom.minusDays(7*12);
		} else {
			from = loadedFrom;
		}
		if (showTo.isAfter(loadedTo)) {
			reload = true;
			to = showTo.plusDays(7*12);
		} else {
			to = loadedTo;
		}
		if (reload) {
			try {
				tripHandler.setPeriod(from, to);
				offDutyUpdater.setPeriod(from, to);
				loadedFrom = from;
				loadedTo = to;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.repaint();
	}
	
	
	/**
	 * Uses the tentative date from the state controller, so a visit being dragged is drawn where
	 * it would land.
	 */
	protected Trip createTrip(RotaVisit v) {
		LocalDate date = resourceStateController.getResourceDate(v);
		ServiceAgreement sa = serviceManager.getServiceAgreementService().getResource(v.getServiceAgreementId());
		Trip t = new Trip(date, v, sa);
		return t;
	}	
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
		// Off-duty is painted first so trips lie on top, and the header is painted last over both.
		paintOffDuty(g2);
		paintTrips(g2);

		Color headerColor = RouteUtil.getRouteColor(route);
		if (headerColor == null) headerColor = Color.WHITE;
		headerPainter.paintHeader(g2, route, getTitle(), getSubtitle(), !offline ? headerColor : Color.GRAY, new Rectangle(1, 1, RouteSummary.getHeaderWidth(), this.getHeight() - 2));
	}

	public String getTitle() {
		return priorityIndicator != null ? priorityIndicator + " " + route.getName() : route.getName();
	}

	public void setPriorityIndicator(String priorityIndicator) {
		this.priorityIndicator = priorityIndicator;
	}

	/**
	 * The subtitle is the default employee's profession name; when that employee's "gruppe"
	 * property has at least two comma-separated parts, the second part is put in front, so "a,b"
	 * gives "b: " followed by the profession.
	 */
	public String getSubtitle() {
		String subTitle = "";
		if (this.route.getDefaultEmployee() != null) {
			Employee e = serviceManager.getEmployeeService().getResource(this.route.getDefaultEmployee());
			if (e != null) {
				subTitle = TripUtil.getTripProfession(e, serviceManager.getQualificationService()).map(AbstractNamedResource::getName).orElse("");
				String group = e.getProperty("gruppe");
				if (group != null && group.split(",").length > 1) {
					subTitle = group.split(",")[1] + ": " + subTitle;
				}
			}
		}
		return subTitle;
	}

	private void paintTrips(Graphics2D g2) {
		
		// Merges visits tentatively placed on this route with the loaded trips; distinct removes
		// duplicates according to Trip's equality.
		List<Trip> visibles = Stream.concat(resourceStateController.getResourceByRoute(this.route.getId())
				.stream()
				.map(visit -> createTrip(visit))
				, tripHandler.getTrips().stream())
				.filter(t -> isVisible(t))
				.distinct()
				.collect(Collectors.toList());
		
		// Must run before getRectangle, which reads the group size and overlap indent that this
		// sets.
		VisitOverlapUtil.calculateOverlap(visibles, false);
		ResourceColorAttribute<ActivityType> colorHandler = new ResourceColorAttribute<>();
		for (Trip t : visibles) {
			Rectangle r = getRectangle(t);
			ServiceAgreement sa = t.getServiceAgreement();
			// HashSet iteration order is not defined, so when several types resolve to a colour,
			// the colour shown is the first one reached.
			Set<String> types = sa != null ? new HashSet<>(Arrays.asList(ActivityTypeUtil.getActivityTypes(sa))) : Set.of();
 
			Color color = types.stream()
				.map(((ResourceProviderGetResource<ActivityType>)serviceManager.getActivityTypeService())::getResource)
				.filter(Objects::nonNull)
				.map(colorHandler::getAttributeRaw)
				.findFirst()
				.orElse(Color.WHITE);
			visitPainter.paintTrip(g2, r, color, resourceStateController.isSelected(t.getVisit()), t, false, blockChanges());
		}
	}
	
	/**
	 * A trip under the cursor takes priority over off-duty beneath it; null shows no tooltip.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		Trip trip = getTrip(event.getPoint());
		if (trip != null) {
			return tripToolTipText.getToolTipText(event, trip);
		}
		
		OffDuty offduty = getOffDuty(event.getPoint());
		if (offduty != null) {
			return offduty.getNote();
		}
		return null;
	}

	/**
	 * Spans from the start of the first day to the end of the last (offset 1), vertically from 20%
	 * to 90% of the height; for a height of 50, y is 10 and the height 35.
	 */
	private Rectangle getRectangle(OffDuty offduty) {
		int x1 = getXfromDate(offduty.getFrom(), 0);
		int x2 = getXfromDate(offduty.getTo(), 1);

		float f = this.getHeight() / 10f;
		int y = (int) (f * 2);
		int height = (int) (f * 7);

		Rectangle r = new Rectangle(x1, y, x2 - x1, height);
		return r;		
	}

	private Rectangle getRectangle(Trip t) {
		LocalDate from = resourceStateController.getResourceDate(t.getVisit());
		LocalDate to = from.plusDays(t.getDays());
		int x1 = getXfromDate(from, 0);
		// TODO: Include mouse over effect
		int x2 = getXfromDate(to, 0);

		/*
			Height is 90% of the layer height, divided by the number of overlapping activities.
			If this activity stands on top of another, i.e. has an overlap indent > 1, it is moved down
			accordingly, keeping the top of the activities 1/10 from the top.
			Last, there is 1 pixel above and below each activity.  
		*/

		int h = (int) (this.getHeight() * 0.9 / Math.max(1, t.getGroupSize()));
		// Example: panel height 60 and group size 2 give h = 27; indent 2 gives y = 2 + 27 = 29,
		// and the rectangle starts at 30 with a height of 25.
		int y = Math.round(h/10) + h*Math.max(0, t.getOverlapIndent()-1);

		Rectangle r = new Rectangle(x1, y+1, x2 - x1, h - 2); 
		return r;
	}
	
	/**
	 * Requested approvals are filled white but outlined in the type colour. Text is clipped to the
	 * rectangle with a font size of at most 12, and the colour, stroke, font, clip and composite
	 * are restored afterwards.
	 */
	private void paintOffDuty(Graphics2D g2) {
		Color c = g2.getColor();
		ResourceColorAttribute<ActivityType> colorHandler = new ResourceColorAttribute<>();
		Composite comp = g2.getComposite();		
		for (OffDuty offduty:offDutyUpdater.getOffDuty().stream().filter(this::isVisible).collect(Collectors.toList())) {
			ActivityType type = offduty.getActivityType();
			Color color = colorHandler.getAttributeRaw(type);
			
			if (offduty.getActivityApproval() == Sympa.VactionApproval.Requested) {
				g2.setColor(Color.WHITE);
			} else {
				g2.setColor(color);
			}
			
			Rectangle r = getRectangle(offduty);
			
			g2.fill(r);
			Stroke stroke = g2.getStroke();
			g2.setStroke(new BasicStroke(3));
			g2.setColor(color);
			g2.draw(r);
			g2.setStroke(stroke);

			String name = getOffDutyText(offduty);
			Shape clip = g2.getClip();
			g2.setClip(r);
			Font font = g2.getFont();
			g2.setColor(Color.BLACK);
			g2.setFont(font.deriveFont(Font.BOLD, Math.min(12, (int) r.getHeight() / 1.5f)));
			Rectangle2D b = g2.getFont().getStringBounds(name, g2.getFontRenderContext());
			if (b.getWidth() > 1) {
				int xx = (int) r.getX() + 4;
				g2.drawString(name, xx, (int) (r.getY() + r.getHeight() / 2 + b.getHeight() / 2 - 2));
			}
			g2.setFont(font);
			g2.setClip(clip);
		}
		g2.setColor(c);
		g2.setComposite(comp);
	}

	private String getOffDutyText(OffDuty offduty) {
		ActivityType type = offduty.getActivityType();
		String name = type.getName();
		// The note is shown only to users allowed to read notes; filtering uses the same text, so
		// it can match notes only for them.
		if (offduty.getActivityNote() != null && hasAccessToNotes()) {
			name += " (" + offduty.getActivityNote() + ")";
		}
		return name;
	}

	/**
	 * System admins always pass; other users pass when any of their roles has a "scope" property
	 * that is "*" after trimming.
	 */
	protected boolean hasAccessToNotes() {
		if (this.serviceManager.isSystemAdmin()) {
			return true;
		} else {
			Employee e = serviceManager.getLoggedInEmployee();

			return RoleUtil.getRoles(e).stream()
					.map(ResourceReference::getReferenceId)
					.map(((ResourceProviderGetResource<Role>)serviceManager.getRoleService())::getResource)
					.map(r -> r.getProperty("scope"))
					.filter(Objects::nonNull)
					.map(String::trim)
					.filter(value -> "*".equals(value))
					.findAny()
					.isPresent();
		}
	}

	/**
	 * The off-duty handler follows the route's default employee, and the trip handler follows the
	 * route itself.
	 */
	public void updateRoute(Route r) {
		this.route = r;
		this.offDutyUpdater.setEmployee(this.route.getDefaultEmployee());
		this.tripHandler.setRoute(r);
		this.repaint();
	}

	public void setOffline(boolean b) {
		this.offline  = b;
		repaint();
	}
	
	/**
	 * Unlike isVisible, this overlap test is inclusive, so a trip ending exactly on the from date
	 * still counts.
	 */
	private List<String> getFilterByTrips(LocalDate from, LocalDate to) {
		return tripHandler.getTrips()
			.stream()
			.filter(t -> !to.isBefore(t.getFrom()) && !from.isAfter(t.getTo()))
			.map(Trip::getServiceAgreement)
			.map(this::getFilterText)
			.flatMap(List::stream)
			.collect(Collectors.toList());
	}

	private List<String> getFilterByOffDuty(LocalDate from, LocalDate to) {
		return offDutyUpdater.getOffDuty()
				.stream()
				.filter(t -> !to.isBefore(t.getFrom()) && !from.isAfter(t.getTo()))
				.map(this::getOffDutyText)
				.collect(Collectors.toList());
	}

	/**
	 * Every pattern must find a match in at least one text: the title, the subtitle, or the texts
	 * of trips and off-duty in the range; different patterns may match different texts.
	 */
	public boolean showRouteByFilter(List<Pattern> filterText, LocalDate from, LocalDate to) {
		if (filterText == null) return true;

		List<String> filterBy = new LinkedList<>();
		filterBy.add(getTitle());
		filterBy.add(getSubtitle());
		filterBy.addAll(getFilterByTrips(from, to));
		filterBy.addAll(getFilterByOffDuty(from, to));

		return includedByFilter(filterText, filterBy);
	}
	
	/**
	 * A null list passes everything, and an empty list also passes, since allMatch over no
	 * patterns is true.
	 */
	private boolean includedByFilter( List<Pattern> filterText, List<String> filterBy) {
		return filterText == null || filterText.stream().allMatch(p -> filterBy.stream().anyMatch(t -> p.matcher(t).find()));
	}
	
	/**
	 * The description text and the kundenavn text of the agreement.
	 */
	private List<String> getFilterText(ServiceAgreement sa) {
		// String.valueOf(Object) turns a null attribute into the text "null"
		// instead of failing.
		return Arrays.asList(String.valueOf(descriptionAttribute.getAttribute(sa)),
				String.valueOf(kundenavnAttribute.getAttribute(sa)));
	}

	/**
	 * Delegates to the trip handler, which works on its loaded trips.
	 */
	public Map<LocalDate, LocalDate> getAvailableSlots(LocalDate from, LocalDate to, int freeDays) {
		return tripHandler.getAvailableSlots(from, to, freeDays);
	}
}
