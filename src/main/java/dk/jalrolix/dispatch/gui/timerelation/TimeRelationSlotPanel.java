package dk.jalrolix.dispatch.gui.timerelation;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.dayroute.panel.DragGhost;
import dk.jalrolix.dispatch.gui.utils.DragAndDropContainer;
import dk.jalrolix.dispatch.gui.utils.FilterListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationSlot;
import dk.jalrolix.dispatch.time.relation.TimeRelationType;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TimedResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Custom-painted view of one {@link ServiceVisit} (the head) and its time-relation partners.
 * <p>
 * The head sits in the center; five slots around it hold its partners: {@code Before} (above) and
 * {@code After} (below), {@code Containment} (left) and {@code CoStart}/{@code CoEnd} (right, stacked).
 * </p><p>
 * {@link #setHead(ServiceVisit)} reads the constraints owned by the head and its children plus the head's
 * fulfillments, and fills each slot with a {@link TimeRelationSlotData}. Before/After connectors are labelled
 * with their allowed minute window, and cards with raised time-relation violations get a warning triangle.
 * </p><p>
 * Resources can be dropped onto empty slots to create a relation, filled slots can be dragged to another
 * empty slot to move their relation, a hovered connector shows an icon that removes its relation, and
 * clicking a Before/After window label opens a popup to edit the window.
 * </p>
 */
public class TimeRelationSlotPanel extends JPanel implements DragAndDropContainer {

    /**
     * While false, actualGapMinutes is not called and no gap number is drawn.
     */
    private static final boolean SHOW_ACTUAL_GAP = false;
    
	private final Logger log = Logger.getLogger(getClass().getName());

	/**
	 * The unit is <code>px</code>
	 */
    public static final int BOX_WIDTH = 75;
    public static final int BOX_HEIGHT = 28;
    private static final int GAP = 18;
    private static final int HORIZONTAL_GAP = 36; // gap between the head box and the side slot boxes
    /**
     * Math.round yields 32.
     */
    private static final int VERTICAL_GAP = Math.round(32.399998f);
    private static final int HORIZONTAL_PADDING = 5;

    private static final int ARROW_LENGTH = 6;
    private static final int ARROW_WIDTH = 5;
    private static final int CONNECTOR_HIT_PADDING = 6;

    // Remove-relation affordance: a small icon revealed on hover at the connector between the head and a
    // filled slot, which deletes that specific relation.
    private static final int REMOVE_ICON_SIZE = 16;
    private static final int REMOVE_ICON_ARC = 6;
    private static final Color REMOVE_ICON_BORDER_COLOR = new Color(140, 140, 140);
    private static final Color REMOVE_ICON_BACKGROUND_COLOR = new Color(245, 245, 245);
    private static final Color REMOVE_ICON_CROSS_COLOR = new Color(190, 30, 30);
    private static final int REMOVE_ICON_CROSS_PADDING = 4;
    private static final int REMOVE_ICON_ARROW_GAP = 4;

    private static final Stroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 1.0f, new float[]{4.0f}, 0.0f);
    // A dotted (round-capped dot, wide gap) stroke for all relation connectors, so they read as one
    // uniform style.
    private static final Stroke CONNECTOR_STROKE = new BasicStroke(1.5f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND, 1.0f, new float[]{0.1f, 4.0f}, 0.0f);
    // Mid-grey for connectors of empty slots.
    private static final Color CONNECTOR_COLOR = new Color(160, 160, 160);
    private static final Color INTERVAL_LABEL_COLOR = new Color(120, 120, 120);
    private final ServiceManager serviceManager;
    private final ServiceVisitFamilyUtil familyUtil;

    /**
     * head and slots are read by refresh handlers, which hand work over with invokeLater; readers
     * copy them into a local before use.
     */
    private volatile ServiceVisit head;
    private volatile Map<TimeRelationSlot, TimeRelationSlotData> slots;
    /**
     * No-op defaults, so handlers need not be set.
     */
    private Consumer<TimeRelationSlot> onSlotClicked = c -> {
    };
    private Consumer<ServiceVisit> onHeadChanged = v -> {
    };

    /** Last slot the dragged resource hovered over, for visual feedback. */
    private TimeRelationSlot highlightedSlot;
    /** Ghost of the dragged resource drawn at the pointer. */
    private DragGhost dragGhost;
    /** The removable connector currently under the cursor (its hover affordance is shown), or null. */
    private TimeRelationSlot hoveredRemovableSlot;
    /** The window-editable slot under the cursor (its clickable-label affordance is shown), or null. */
    private TimeRelationSlot hoveredWindowEditableSlot;
    /** The single currently-open interval editor popup, if any. */
    private JPopupMenu activeWindowEditorPopup;
    /** Set when a click-away already closed the popup on press, so the same click doesn't also reopen it. */
    private boolean popupDismissedByThisPress;
    /**
     * Allowed-minute-window shown on the connector label for each slot, live-updated while an editor spinner
	 * changes. Absent entry → read the window from the slot's current constraints in {@link #slots}.
	 */
    private final Map<TimeRelationSlot, Integer[]> previewIntervalBounds = new EnumMap<>(TimeRelationSlot.class);
    /** The filled slot where the current drag gesture started, or {@code null} when the gesture isn't a move. */
    private TimeRelationSlot dragSourceSlot;
    /** The partner resource captured at drag start, since the slot's partner is needed again at release. */
    private TimedResource dragSourcePartner;
    /** Whether the current mouse gesture actually dragged, so the click ending it is ignored. */
    private boolean draggedThisGesture;

    /**
     * Toggling this filter changes whether the panel acts as drop target, so the drop target head
     * and background are re-synced.
     */
    private final FilterListener timeRelationFilterListener = f -> {
        if (f.is("showTimeRelations")) {
            syncDropTargetHead();
        }
    };

    /**
     * The subtypes getViolations keeps; everything else is dropped before the triangle check.
     */
    private static final Set<SubType> TIME_RELATION_SUBTYPES = EnumSet.of(SubType.Visit_UnfulfilledTimeRelationConstraint,
            SubType.RotaVisit_UnfulfilledTimeRelationConstraint, SubType.Visit_MissingTimeRelationConstraintFulfillment,
            SubType.RotaVisit_MissingTimeRelationConstraintFulfillment);
    
    public TimeRelationSlotPanel(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
        this.familyUtil = new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar());
        // Height is three box rows plus two vertical gaps: 3 * 28 + 2 * 32 = 148.
        setPreferredSize(new Dimension(307, 3 * BOX_HEIGHT + 2 * VERTICAL_GAP));
        syncDropTargetHead();

        // Any non-null text registers the panel with the tooltip manager. The shown text comes
        // from getToolTipText(MouseEvent), which returns null outside the boxes.
        setToolTipText("bingo"); // tooltip is always ON, because getToolTipText() is checked dynamically

        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A click-away already closed the interval-editor popup on the press, before this mousePressed
                // fired. Remember it so the upcoming same click can't also reopen the popup it just closed.
                popupDismissedByThisPress = activeWindowEditorPopup != null
                        && !activeWindowEditorPopup.isShowing();
                // The closed popup is forgotten, so the next press isn't counted as a dismissal
                // again.
                if (popupDismissedByThisPress) {
                    activeWindowEditorPopup = null;
                }
                // Every press starts a fresh gesture. A drag source is recorded only for a filled
                // slot that isUnambiguouslyMovable accepts, so other presses never start a move.
                dragSourceSlot = null;
                dragSourcePartner = null;
                draggedThisGesture = false;
                TimeRelationSlot slot = filledSlotUnderPoint(e.getPoint());
                if (slot != null && isUnambiguouslyMovable(slots.get(slot))) {
                    dragSourceSlot = slot;
                    dragSourcePartner = slots.get(slot).partner();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Only gestures that started on a movable filled slot drive the drag; other drags
                // inside the panel are ignored.
                if (dragSourcePartner == null) {
                    return;
                }
                draggedThisGesture = true;
                // Drags started here go through the same handler as external ones, with fromSelf
                // set so the source slot is excluded from eligibility.
                resourceDragged(List.of(dragSourcePartner), e, true);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release without movement moves nothing. draggedThisGesture stays set here so
                // the following mouseClicked can swallow the click; the next press resets it.
                if (dragSourcePartner != null && draggedThisGesture) {
                    resourceReleased(List.of(dragSourcePartner), e, true);
                }
                dragSourceSlot = null;
                dragSourcePartner = null;
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Captured before the reset, because the flag describes only the press that
                // started this click.
                boolean popupWasOpen = popupDismissedByThisPress;
                popupDismissedByThisPress = false;
                if (draggedThisGesture) {
                    draggedThisGesture = false;
                    return;
                }
                // The remove icon lies inside the Before/After connector region, which also opens
                // the window editor. The icon is checked first, so a click on it never opens the
                // editor.
                TimeRelationSlot removeIconSlot = removeIconSlotUnderPoint(e.getPoint());
                if (removeIconSlot != null) {
                    removeSingleRelationAndRefresh(removeIconSlot, slots.get(removeIconSlot));
                    return;
                }
                TimeRelationSlot windowEditSlot = windowEditableSlotUnderPoint(e.getPoint());
                if (windowEditSlot != null) {
                    openWindowEditorPopup(windowEditSlot, slots.get(windowEditSlot));
                    return;
                }
                // A click on a filled partner card still falls through to focusing the head below,
                // unless the click just dismissed the popup.
                TimeRelationSlot slot = filledSlotUnderPoint(e.getPoint());
                if (slot != null) {
                    onSlotClicked.accept(slot);
                }
                // A click that just dismissed the window-editor popup doesn't also focus the head.
                if (popupWasOpen) return;
                if (head != null) {
                	serviceManager.focusOn(head);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                TimeRelationSlot hovered = connectorSlotUnderPoint(e.getPoint());
                TimeRelationSlot hoveredWindowEditable = windowEditableSlotUnderPoint(e.getPoint());
                if (hovered != hoveredRemovableSlot || hoveredWindowEditable != hoveredWindowEditableSlot) {
                    hoveredRemovableSlot = hovered;
                    hoveredWindowEditableSlot = hoveredWindowEditable;
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (hoveredRemovableSlot != null || hoveredWindowEditableSlot != null) {
                    hoveredRemovableSlot = null;
                    hoveredWindowEditableSlot = null;
                    repaint();
                }
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        // Reload from the graph whenever the panel becomes shown.
        addHierarchyListener(e -> {
            // Update events are ignored while the panel is hidden (handleVisitResourceUpdate
            // checks isShowing), so becoming shown re-reads the head to catch up.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                ServiceVisit current = head;
                if (current != null) {
                    setHead(TimeRelationSlotUtil.refreshVisit(serviceManager, current));
                }
            }
        });
    }

    /** Sets the handler invoked with the slot of the partner card that was clicked. */
    public void setOnSlotClicked(Consumer<TimeRelationSlot> onSlotClicked) {
        this.onSlotClicked = onSlotClicked;
    }

    /**
     * Registers the panel as drag-and-drop container and starts listening for visit, rota visit and violation
     * updates and filter changes. Pair with {@link #dispose()}.
     */
    public void activate() {
        serviceManager.getDragAndDropController().addContainer(this);
        serviceManager.getRouteCalendar().resourceUpdated().addRefreshHandler(serviceVisitRefreshHandler);
        serviceManager.getRota().resourceUpdated().addRefreshHandler(rotaVisitRefreshHandler);
        serviceManager.getValidationService().resourceUpdated().addRefreshHandler(violationRefreshHandler);
        serviceManager.addFilterListener(timeRelationFilterListener);
    }

    /** Undoes the registrations made by {@link #activate()}. */
    public void dispose() {
        serviceManager.getDragAndDropController().removeContainer(this);
        serviceManager.getRouteCalendar().resourceUpdated().removeRefreshHandler(serviceVisitRefreshHandler);
        serviceManager.getRota().resourceUpdated().removeRefreshHandler(rotaVisitRefreshHandler);
        serviceManager.getValidationService().resourceUpdated().removeRefreshHandler(violationRefreshHandler);
        serviceManager.removeFilterListener(timeRelationFilterListener);
    }

    // Re-read the head when the head, a family member, or one of its partners is updated;
	// repaint when a violation originating from one of them changes.
    private final EventHandler<VersionRefreshResourceEvent<ServiceVisit>> serviceVisitRefreshHandler = (s, e) -> {
        handleVisitResourceUpdate(e.getUpdated().getId());
    };
    private final EventHandler<VersionRefreshResourceEvent<RotaVisit>> rotaVisitRefreshHandler = (s, e) -> {
        handleVisitResourceUpdate(e.getUpdated().getId());
    };
	private final EventHandler<VersionRefreshResourceEvent<Violation>> violationRefreshHandler = (s, e) -> {
    	ServiceVisit current = head;
        // Violations are read during painting, so a repaint is enough and the slot map stays as it
        // is.
        if (current != null && isShowing() && isRelevantViolationOrigin(current, e.getUpdated().getOriginReferenceId())) {
            repaint();
        }
    };

    private void handleVisitResourceUpdate(String updatedId) {
        ServiceVisit current = head;
        if (current != null && isShowing() && isRelevantUpdate(current, updatedId)) {
            // The refresh runs later on the event dispatch thread. head is read again there
            // because setHead may have run in between, and the refresh applies to the visit shown
            // at that time.
            SwingUtilities.invokeLater(() -> {
                ServiceVisit stillCurrent = head; // may have re-headed while queued
                if (stillCurrent != null) {
                    setHead(TimeRelationSlotUtil.refreshVisit(serviceManager, stillCurrent));
                }
            });
        }
    }

    // True when a resource whose id is computed by idOf is the head, one of its partners, or one of its children - the things that can
    // change this panel's contents. Shared by the update matcher (idOf = getId) and the violation matcher (idOf = violationOriginId).
    private boolean matchesAny(ServiceVisit current, String targetId, Function<TimedResource, String> idOf) {
    	if (Objects.equals(targetId, idOf.apply(current))) return true;
    	// slots is read once, so the loop sees a single map even if setHead replaces it meanwhile.
    	Map<TimeRelationSlot, TimeRelationSlotData> currentSlots = slots;
		if (currentSlots != null) {
    		for (TimeRelationSlotData data : currentSlots.values()) {
    			if (data.partner() != null && Objects.equals(idOf.apply(data.partner()), targetId)) {
    				return true;
    			}
    		}
    	}
    	// Children are fetched fresh on each call; the slot map holds only partners, not children.
    	return new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar())
    			.getChildren(current, false).stream().anyMatch(c -> Objects.equals(idOf.apply(c), targetId));
    }

    // A resource update is relevant when it concerns the head, its children, or one of its partners.
    private boolean isRelevantUpdate(ServiceVisit current, String updatedId) {
    	return matchesAny(current, updatedId, AbstractResource::getId);
    }

    // A violation is relevant when its origin is the head, one of its children, or one of the displayed partners.
    private boolean isRelevantViolationOrigin(ServiceVisit current, String originReferenceId) {
    	return matchesAny(current, originReferenceId, this::violationOriginId);
    }

    // Violations for a rota-owned visit are raised against its rota visit, whose id the visit carries as origin id.
    private String violationOriginId(TimedResource resource) {
    	if (resource instanceof RotaVisit) return resource.getId();
    	if (resource instanceof ServiceVisit v && TimeRelationSlotUtil.isRotaOwned(resource)) return v.getOriginId();
    	return resource.getId();
    }

    // Reads the head's relations and returns the slot map: per slot the constraints owned by the head and
	// its children, the head's fulfillment occupying the slot, and the resolved partner.
	public Map<TimeRelationSlot, TimeRelationSlotData> forHead(ServiceVisit head) {
		// The head comes first in members, so within a slot its own constraints precede its
		// children's, and get(0) elsewhere picks a head-owned constraint when there is one.
		List<ServiceVisit> members = Stream.concat(Stream.of(head), familyUtil.getChildren(head, false).stream()).collect(Collectors.toList());
		TimeRelationUtil<ServiceVisit> constraintUtil = serviceManager.getTimeRelationUtil(ServiceVisit.class);
		// Collect the constraints of the head and its children.
		List<OwnedConstraint> allOwned = new ArrayList<>();
		for (ServiceVisit member : members) {
			for (TimeRelationConstraint c : constraintUtil.getTimeRelationConstraints(member)) {
				allOwned.add(new OwnedConstraint(c, member));
			}
		}
    	Set<TimeRelationFulfillment> fulfillments = TimeRelationUtil.getTimeRelationFulfillments(head);
    	Map<TimeRelationSlot, TimeRelationSlotData> result = new EnumMap<>(TimeRelationSlot.class);
    	// Every slot gets an entry, even an empty one, so code holding a non-null slots map calls
    	// get(slot) without a null check.
    	for (TimeRelationSlot slot : TimeRelationSlot.values()) {
    		List<OwnedConstraint> ownedForSlot = allOwned.stream()
    				.filter(oc -> oc.constraint().getSlot() == slot).collect(Collectors.toList());
    		// If several fulfillments occupy one slot, only the first one the set yields is kept.
    		TimeRelationFulfillment fulfillment = fulfillments.stream()
    				.filter(f -> f.occupiedSlot() == slot).findFirst().orElse(null);
    		// Partner stays null when there is no fulfillment or it can't be resolved; painting
    		// then draws that slot as an empty frame.
    		TimedResource partner = fulfillment != null
    				? TimeRelationSlotUtil.resolvePartner(serviceManager, head, fulfillment.getReferenceId())
    				: null;
    		result.put(slot, new TimeRelationSlotData(ownedForSlot, fulfillment, partner));
    	}
    	return result;
    }

    /**
     * Shows the given visit as head and re-reads its relations; {@code null} clears the panel.
     */
    public void setHead(ServiceVisit head) {
        // head is assigned before syncDropTargetHead, which reads it, so the drop target follows
        // the new head.
        this.head = head;
        syncDropTargetHead();
        // A null head leaves slots null, and the panel then paints only empty frames.
        this.slots = head != null ? forHead(head) : null;
        // Drop preview, hover and popup state belonging to the previous head.
        previewIntervalBounds.clear();
        hoveredRemovableSlot = null;
        hoveredWindowEditableSlot = null;
        if (activeWindowEditorPopup != null) {
            activeWindowEditorPopup.setVisible(false);
            activeWindowEditorPopup = null;
        }
        repaint();
        // Other drag-and-drop containers are repainted as well, now that the drop target head has
        // changed.
        serviceManager.getDragAndDropController().repaintShowingContainers();
        // Also invoked with null when the panel is cleared.
        onHeadChanged.accept(head);
    }

    /** Sets the handler invoked with the new head whenever {@link #setHead(ServiceVisit)} is called. */
    public void setOnHeadChanged(Consumer<ServiceVisit> onHeadChanged) {
        this.onHeadChanged = onHeadChanged;
    }

    /** True when the panel shows a head and the time-relation filter is on. */
    private boolean isModeActive() {
        return head != null && serviceManager.isFilterEnabled("showTimeRelations");
    }

    /**
     * Tells the manager the head to use as drop target while the mode is active ({@code null} otherwise), and shows
     * the mode by the background colour.
     */
    private void syncDropTargetHead() {
        boolean active = isModeActive();
        serviceManager.setDropTargetHead(active ? head : null);
        setBackground(active ? Color.WHITE : UIManager.getColor("Panel.background"));
    }

    /** Trial window to paint on a connector for a Before/After slot, overriding the stored constraint. */
    public void setPreviewInterval(TimeRelationSlot slot, int lo, Integer hi) {
        previewIntervalBounds.put(slot, new Integer[] {lo, hi});
        repaint();
    }

    /** Drops all live-editor preview windows, reverting the panel to the stored graph constraints. */
    public void clearPreviewIntervals() {
        if (!previewIntervalBounds.isEmpty()) {
            previewIntervalBounds.clear();
            repaint();
        }
    }

    public ServiceVisit getHead() {
        return head;
    }

    public Map<TimeRelationSlot, TimeRelationSlotData> getSlots() {
        return slots;
    }

    /** Bounds of the head box, centred in the panel. */
    public Rectangle getCenterBounds() {
        // Integer halves: with BOX_WIDTH 75, the box starts 37 px left of the centre.
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        return new Rectangle(cx - BOX_WIDTH / 2, cy - BOX_HEIGHT / 2, BOX_WIDTH, BOX_HEIGHT);
    }

    public Rectangle getSlotBounds(TimeRelationSlot slot) {
        Rectangle center = getCenterBounds();
        switch (slot) {
            case Before:
                return new Rectangle(center.x, center.y - VERTICAL_GAP - BOX_HEIGHT, BOX_WIDTH, BOX_HEIGHT);
            case After:
                return new Rectangle(center.x, center.y + BOX_HEIGHT + VERTICAL_GAP, BOX_WIDTH, BOX_HEIGHT);
            case Containment:
                return new Rectangle(center.x - HORIZONTAL_GAP - BOX_WIDTH, center.y, BOX_WIDTH, BOX_HEIGHT);
            case CoStart:
                return new Rectangle(center.x + BOX_WIDTH + HORIZONTAL_GAP, coStartEndPairTop(center), BOX_WIDTH,
                        BOX_HEIGHT);
            case CoEnd:
                return new Rectangle(center.x + BOX_WIDTH + HORIZONTAL_GAP, coStartEndPairTop(center) + BOX_HEIGHT + GAP,
                        BOX_WIDTH, BOX_HEIGHT);
            default:
                throw new IllegalStateException("Unhandled slot: " + slot);
        }
    }

    // Top of the stacked CoStart/CoEnd pair, vertically centred on the head box.
    //   pairHeight: BOX_HEIGHT + GAP + BOX_HEIGHT = 74
    private int coStartEndPairTop(Rectangle center) {
        int pairHeight = 2 * BOX_HEIGHT + GAP;
        // With the head's top at y, the pair's top is y + 14 - 37 = y - 23. CoStart spans y-23 to
        // y+5 and CoEnd spans y+23 to y+51, symmetric around the head's middle at y+14.
        return center.y + center.height / 2 - pairHeight / 2;
    }

    /** Tooltip: the head's description on its centre box, the partner's description over a filled slot box. */
    @Override
    public String getToolTipText(MouseEvent e) {
        if (head != null && getCenterBounds().contains(e.getPoint())) {
            return TimeRelationSlotUtil.describe(serviceManager, head);
        }
        if (slots != null) {
            for (TimeRelationSlot slot : TimeRelationSlot.values()) {
                TimeRelationSlotData data = slots.get(slot);
                // Slots whose partner couldn't be resolved show no tooltip.
                if (!data.isEmpty() && data.partner() != null && getSlotBounds(slot).contains(e.getPoint())) {
                    return TimeRelationSlotUtil.describe(serviceManager, data.partner());
                }
            }
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Connectors are painted first so the boxes cover the line ends. The remove icon and the
        // ghost come after the boxes so they stay on top.
        paintConnectors(g2);
        if (head == null) {
            paintEmptySlot(g2, getCenterBounds());
            for (TimeRelationSlot slot : TimeRelationSlot.values()) {
                paintEmptySlot(g2, getSlotBounds(slot));
            }
            return;
        }
        // paintVisitBox prunes this set in place to raised violations, and the pruned set is then
        // reused by partnerViolations for the partner cards.
        Set<Violation> headViolations = getViolations(head);
        paintVisitBox(g2, getCenterBounds(), head, headViolations);
        for (TimeRelationSlot slot : TimeRelationSlot.values()) {
            TimeRelationSlotData data = slots.get(slot);
            Rectangle bounds = getSlotBounds(slot);
            if (data.isEmpty()) {
                paintEmptySlot(g2, bounds);
            } else if (data.partner() instanceof ServiceVisit) {
                paintVisitBox(g2, bounds, (ServiceVisit) data.partner(), partnerViolations(data, headViolations));
            } else if (data.partner() instanceof RotaVisit) {
                paintRotaVisitBox(g2, bounds, (RotaVisit) data.partner(), partnerViolations(data, headViolations));
            } else {
                // A filled slot whose partner couldn't be resolved is drawn as an empty frame.
                paintEmptySlot(g2, bounds); // partner unresolved
            }
            if (slot == highlightedSlot) {
                // Thin black outline around the box - no fill, no padding.
                Color old = g2.getColor();
                Stroke oldStroke = g2.getStroke();
                g2.setColor(Color.BLACK);
                g2.setStroke(new BasicStroke(1f));
                g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g2.setStroke(oldStroke);
                g2.setColor(old);
            }
        }
        if (hoveredRemovableSlot != null) {
            paintRemoveIcon(g2, hoveredRemovableSlot);
        }
        // Drawn last so it appears above all slot boxes.
        if (dragGhost != null) {
            dragGhost.paintDragGhost(g2);
        }
    }

    // Bounds of the remove-relation icon shown on a hovered connector.
    private Rectangle removeIconBounds(TimeRelationSlot slot) {
        Rectangle gap = connectorHitRegion(slot);
        int half = REMOVE_ICON_SIZE / 2;
        int cy = gap.y + gap.height / 2;
        // Before/After: the icon sits just left of the arrow so it doesn't cover it.
        // The side slots: the icon is centred on the gap between the two boxes.
        int cx = slot == TimeRelationSlot.Before || slot == TimeRelationSlot.After
                ? beforeAfterArrowX() - half - REMOVE_ICON_ARROW_GAP
                : gap.x + gap.width / 2;
        return new Rectangle(cx - half, cy - half, REMOVE_ICON_SIZE, REMOVE_ICON_SIZE);
    }

    private void paintRemoveIcon(Graphics2D g2, TimeRelationSlot slot) {
        Rectangle bounds = removeIconBounds(slot);
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        g2.setColor(REMOVE_ICON_BACKGROUND_COLOR);
        g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, REMOVE_ICON_ARC, REMOVE_ICON_ARC);
        g2.setColor(REMOVE_ICON_BORDER_COLOR);
        g2.setStroke(new BasicStroke(1f));
        // The border is drawn one pixel smaller so its 1 px stroke stays inside the filled
        // background.
        g2.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, REMOVE_ICON_ARC, REMOVE_ICON_ARC);
        g2.setColor(REMOVE_ICON_CROSS_COLOR);
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int left = bounds.x + REMOVE_ICON_CROSS_PADDING;
        // With a 16 px icon and 4 px padding, the cross spans 8 px each way.
        int right = bounds.x + bounds.width - REMOVE_ICON_CROSS_PADDING;
        int top = bounds.y + REMOVE_ICON_CROSS_PADDING;
        int bottom = bounds.y + bounds.height - REMOVE_ICON_CROSS_PADDING;
        g2.drawLine(left, top, right, bottom);
        g2.drawLine(left, bottom, right, top);
        g2.setStroke(oldStroke);
        g2.setColor(oldColor);
    }

    // Dashed frame for an unfilled slot, sized to its slot rectangle.
    private void paintEmptySlot(Graphics2D g2, Rectangle bounds) {
        Color old = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        g2.setColor(Color.GRAY);
        g2.setStroke(DASHED_STROKE);
        g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g2.setStroke(oldStroke);
        g2.setColor(old);
    }

    // The relation connectors. Containment, CoStart and CoEnd are dotted lines between the slot box and the head box;
    // Before/After are vertical arrows with allowed-interval labels.
    private void paintConnectors(Graphics2D g2) {
        Rectangle center = getCenterBounds();
        Rectangle before = getSlotBounds(TimeRelationSlot.Before);
        Rectangle after = getSlotBounds(TimeRelationSlot.After);
        Rectangle containment = getSlotBounds(TimeRelationSlot.Containment);
        Rectangle coStart = getSlotBounds(TimeRelationSlot.CoStart);
        Rectangle coEnd = getSlotBounds(TimeRelationSlot.CoEnd);
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(CONNECTOR_STROKE);
        // CoStart / CoEnd: from the slot's top-left / bottom-left corner to the head's top-right / bottom-right corner.
        g2.setColor(connectorColor(TimeRelationSlot.CoStart));
        g2.drawLine(coStart.x, coStart.y, center.x + center.width, center.y);
        g2.setColor(connectorColor(TimeRelationSlot.CoEnd));
        g2.drawLine(coEnd.x, coEnd.y + coEnd.height, center.x + center.width, center.y + center.height);
        // Containment connector: from slot's right to head's left.
        g2.setColor(connectorColor(TimeRelationSlot.Containment));
        g2.drawLine(containment.x + containment.width, containment.y + containment.height / 2,
                center.x, center.y + center.height / 2);
        g2.setStroke(oldStroke);
        g2.setColor(oldColor);
        // Before and After arrows at 30% of the head box width.
        int x = beforeAfterArrowX();
        paintVerticalRelationArrow(g2, x, before.y + before.height, center.y, TimeRelationSlot.Before);
        paintVerticalRelationArrow(g2, x, center.y + center.height, after.y, TimeRelationSlot.After);
    }

    // Connector colour: black for a slot that holds a relation (constraint and/or fulfillment), the light middle-grey otherwise.
    private Color connectorColor(TimeRelationSlot slot) {
        TimeRelationSlotData data = slots != null ? slots.get(slot) : null;
        return data != null && !data.isEmpty() ? Color.BLACK : CONNECTOR_COLOR;
    }

    /** 30% into the head box from its left edge; used by both Before and After. */
    private int beforeAfterArrowX() {
    	Rectangle center = getCenterBounds();
        // round(75 * 0.3) = round(22.5) = 23 px right of the head's left edge.
        return center.x + Math.round(center.width * 0.3f);
    }

    // A dotted vertical connector at x between topY and bottomY with arrow heads at both ends, labelled with the
    // slot's allowed minute window.
    private void paintVerticalRelationArrow(Graphics2D g2, int x, int topY, int bottomY, TimeRelationSlot slot) {
    	Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        g2.setColor(connectorColor(slot));
        g2.setStroke(CONNECTOR_STROKE);
        g2.drawLine(x, topY, x, bottomY);
        g2.setStroke(oldStroke);
        paintArrowHead(g2, x, topY, false);     // up    at the upper node
        paintArrowHead(g2, x, bottomY, true);   // down   at the lower node
        g2.setColor(oldColor);
        
        Font oldFont = g2.getFont();
    	g2.setFont(oldFont.deriveFont(Font.PLAIN, 10f));
    	FontMetrics fm = g2.getFontMetrics();
    	int midY = (topY + bottomY) / 2;
    	// The baseline sits half an ascent below the arrow's midpoint, so the label is vertically
    	// centred on it.
    	int textY = midY + fm.getAscent() / 2 - 1;
    	Integer[] bounds = intervalBounds(slot);
        if (bounds != null) {
        	g2.setColor(slot == hoveredWindowEditableSlot ? Color.BLACK : INTERVAL_LABEL_COLOR);
        	String label = bounds[1] == null
        			? "\u2265 " + bounds[0] + " min"
        			: "[" + bounds[0] + "-" + bounds[1] + "] min";
        	g2.drawString(label, x + ARROW_WIDTH + 6, textY);
        	g2.setColor(oldColor);
        }
        
        // The actual scheduled gap left of the arrow: RED when it falls outside the allowed window, else BLACK.
        Integer actualGap = SHOW_ACTUAL_GAP ? actualGapMinutes(slot) : null;
        if (actualGap != null) {
        	String actualText = String.valueOf(actualGap);
        	// An actual gap below lo, or above hi when hi is set, is drawn red.
        	boolean outsideAllowedWindow = bounds != null && (actualGap < bounds[0] || (bounds[1] != null && actualGap > bounds[1]));
        	g2.setColor(outsideAllowedWindow ? Color.RED : Color.BLACK);
        	g2.drawString(actualText, x - ARROW_WIDTH - 6 - fm.stringWidth(actualText), textY);
        	g2.setColor(oldColor);
        }
        
        g2.setFont(oldFont);
    }

    // One arrow head at (x, tipY); downward = toward larger y.
    private void paintArrowHead(Graphics2D g2, int x, int tipY, boolean pointingDown) {
        // A downward head with its tip at y=100 has wings at y=94 and x±5, so it is 10 px wide and
        // 6 px long.
        int wingY = pointingDown ? tipY - ARROW_LENGTH : tipY + ARROW_LENGTH;
        int[] xs = {x, x - ARROW_WIDTH, x + ARROW_WIDTH};
        int[] ys = {tipY, wingY, wingY};
        g2.fillPolygon(xs, ys, 3);
    }

    /** Minute gap between the head and a Before/After partner from scheduled times; {@code null} otherwise. */
    private Integer actualGapMinutes(TimeRelationSlot slot) {
    	ServiceVisit currentHead = head;
    	Map<TimeRelationSlot, TimeRelationSlotData> currentSlots = slots;
    	if (currentHead == null || currentSlots == null) return null;
        TimeRelationSlotData data = currentSlots.get(slot);
        if (data == null || data.isEmpty() || data.partner() == null) return null;
        // Positive when the partner ends before the head starts: a head from 600 with a Before
        // partner ending at 560 gives 40. A negative value means the two overlap.
        if (slot == TimeRelationSlot.Before) return currentHead.when().getFrom() - data.partner().when().getTo();
        if (slot == TimeRelationSlot.After) return data.partner().when().getFrom() - currentHead.when().getTo();
        return null;
    }

    /**
     * The connector label interval {@code {lower, upper-or-null}} in absolute minutes: the preview if any, else taken from
     * the slot's first constraint or, when the head is the fulfiller, from the partner's constraint of that kind.
     * {@code null} when the slot is empty or no bounds are known.
     */
    private Integer[] intervalBounds(TimeRelationSlot slot) {
    	// A live preview from the editor wins over the stored constraint until
    	// clearPreviewIntervals or setHead drops it.
    	Integer[] preview = previewIntervalBounds.get(slot);
        if (preview != null) return preview;
        Map<TimeRelationSlot, TimeRelationSlotData> currentSlots = slots;
        if (currentSlots == null) return null;
        TimeRelationSlotData data = currentSlots.get(slot);
        if (data == null || data.isEmpty()) return null;
        
        TimeRelationConstraint constraint;
        if (!data.constraints().isEmpty()) {
        	constraint = data.constraints().get(0).constraint();
        } else if (TimeRelationFulfillment.isFulfiller(data.fulfillment())) {
        	List<TimeRelationConstraint> partnerConstraints = TimeRelationSlotUtil.getConstraintsForKind(serviceManager, data.partner(),
        			data.fulfillment().getSlot());
        	constraint = partnerConstraints.isEmpty() ? null : partnerConstraints.get(0);
        } else { // no constraint to read the window from. No label.
        	constraint = null;
        }
        if (constraint == null) return null;
        
        // Absolute values undo the Before negation, and min/max put the smaller edge first
        // whichever was larger: earliest -75 and latest -30 give {30, 75}, labelled "[30-75] min".
        Integer a = constraint.getEarliest() != null ? Math.abs(constraint.getEarliest()) : null;
        Integer b = constraint.getLatest() != null ? Math.abs(constraint.getLatest()) : null;
        if (a == null && b == null) return null;
        if (a != null && b != null) return new Integer[] {Math.min(a, b), Math.max(a, b)};
        // With only one edge set, that edge becomes the lower bound and the label reads "≥ n min",
        // whether it came from earliest or latest.
        return new Integer[] {a != null ? a : b, null};
    }

    private void paintVisitBox(Graphics2D g2, Rectangle bounds, ServiceVisit visit, Set<Violation> violations) {
        Color routeColor = getRouteColor(visit);
        g2.setColor(routeColor);
        g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g2.setColor(Color.BLACK);
        g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        paintVisitText(g2, bounds, visit);
        paintViolationTriangleIfNeeded(g2, bounds, violations);
    }

    /**
     * The violations that belong to a partner card: its own, plus - when the head is the demander - the head's
     * unfulfilled-constraint violations.
     */
    private Set<Violation> partnerViolations(TimeRelationSlotData data, Set<Violation> headViolations) {
        Set<Violation> violations = new HashSet<>(getViolations(data.partner()));
        if (TimeRelationFulfillment.isDemander(data.fulfillment())) {
            headViolations.stream().filter(v -> v.getSubType() == SubType.Visit_UnfulfilledTimeRelationConstraint
                    || v.getSubType() == SubType.RotaVisit_UnfulfilledTimeRelationConstraint).forEach(violations::add);
        }
        return violations;
    }

    @SuppressWarnings("unchecked")
	private Set<Violation> getViolations(TimedResource resource) {
        if (resource instanceof ServiceVisit v) return getViolations(v);
        if (resource instanceof RotaVisit v) return getViolations(v);
        return new HashSet<Violation>();
    }

	private Set<Violation> getViolations(ServiceVisit visit) {
        // Violations of a rota-owned visit are looked up on its rota visit by the visit's origin
        // id. If that lookup gives null, the RotaVisit overload returns an empty set.
        if (TimeRelationSlotUtil.isRotaOwned(visit)) {
            return getViolations(serviceManager.getRota().getResource(visit.getOriginId()));
        }
    	// Only the visit's own date is queried, and deleted violations are pruned.
    	Set<Violation> violations = new HashSet<>(ResourceUtil.pruneDeleted(serviceManager.getValidationService()
    			.getResourcesBySource(ServiceVisit.class, visit.getId(), visit.getDate(), visit.getDate())));
        // Also the unfulfilled-constraint violations of the visits this visit fulfills.
        TimeRelationUtil.getTimeRelationFulfillments(visit).stream()
                .filter(TimeRelationFulfillment::isFulfiller)
                .flatMap(f -> ResourceUtil.pruneDeleted(serviceManager.getValidationService()
                        .getResourcesBySource(ServiceVisit.class, f.getReferenceId(), visit.getDate(), visit.getDate())).stream())
                .filter(v -> v.getSubType() == SubType.Visit_UnfulfilledTimeRelationConstraint)
                .forEach(violations::add);
        // Only the four time-relation subtypes survive, so other validation results never raise
        // the triangle.
        violations.removeIf(v -> !TIME_RELATION_SUBTYPES.contains(v.getSubType()));
        return violations;
    }

    @SuppressWarnings("unchecked")
	private Set<Violation> getViolations(RotaVisit visit) {
        if (visit == null) {
            return new HashSet<>();
        }
        // Rota visit violations are queried for the anchor date only.
        LocalDate anchor = visit.getAnchorDate();
        Set<Violation> violations = new HashSet<>(ResourceUtil.pruneDeleted(serviceManager.getValidationService()
                .getResourcesBySource(RotaVisit.class, visit.getId(), anchor, anchor)));
        TimeRelationUtil.getTimeRelationFulfillments(visit).stream()
                .filter(TimeRelationFulfillment::isFulfiller)
                .flatMap(f -> ResourceUtil.pruneDeleted(serviceManager.getValidationService()
                        .getResourcesBySource(RotaVisit.class, f.getReferenceId(), anchor, anchor)).stream())
                .filter(v -> v.getSubType() == SubType.RotaVisit_UnfulfilledTimeRelationConstraint)
                .forEach(violations::add);
        violations.removeIf(v -> !TIME_RELATION_SUBTYPES.contains(v.getSubType()));
        return violations;
    }

    // Draws a warning triangle in the bottom-right corner if any raised violation remains; drops the others from the set.
	private void paintViolationTriangleIfNeeded(Graphics2D g2, Rectangle bounds, Set<Violation> violations) { 
		// Non-raised violations are removed from the caller's set, so painting changes the set it
		// was given.
		violations.removeIf(v -> v.getState() != ViolationState.Raised);
    	if (violations.isEmpty()) return;
        Color old = g2.getColor();
        g2.setColor(Color.RED);
        int warningx = bounds.x + bounds.width;
        int warningy = bounds.y + bounds.height - 2;
        // The outer red triangle is 16 px wide and 16 px high, with its tip 9 px left of the box's
        // right edge and its base 2 px above the bottom. The white inner triangle with the
        // two-pixel black bar and dot forms the exclamation mark.
        int[] xPoints = {warningx - 9, warningx - 1, warningx - 17};
        int[] yPoints = {warningy - 16, warningy, warningy};
        g2.fillPolygon(xPoints, yPoints, 3); // red fill
        g2.setColor(Color.WHITE);
        xPoints = new int[] { warningx - 9, warningx - 4, warningx - 14 };
        yPoints = new int[] { warningy - 11, warningy - 2, warningy - 2};
        g2.fillPolygon(xPoints, yPoints, 3); // white fill
        g2.setColor(Color.BLACK);
        g2.drawLine(warningx - 10, warningy - 10, warningx - 10, warningy - 6);
        g2.drawLine(warningx - 10, warningy - 4, warningx - 10, warningy - 3);
        g2.drawLine( warningx - 9, warningy - 10,  warningx - 9,  warningy - 6);
        g2.drawLine( warningx - 9,  warningy - 4,  warningx - 9,  warningy - 3);
        g2.setColor(old);
    }

    // A partner card for a rota visit: a route-coloured box without border, with its description and its time
    // on the head's date.
    private void paintRotaVisitBox(Graphics2D g2, Rectangle bounds, RotaVisit visit, Set<Violation> violations) {
        Color routeColor = getRotaRouteColor(visit);
        g2.setColor(routeColor);
        g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        paintRotaVisitText(g2, bounds, visit);
        paintViolationTriangleIfNeeded(g2, bounds, violations);
    }

    // Colour of the visit's origin route, falling back to the visit's own route.
    private Color getRouteColor(ServiceVisit visit) {
        String originRouteId = new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar())
                .getOriginRoute(visit);
        // The origin route wins over the visit's own route. A missing or unknown route gives
        // white.
        return resolveRouteColor(originRouteId != null ? originRouteId : visit.getRouteId());
    }

    private Color getRotaRouteColor(RotaVisit visit) {
        return resolveRouteColor(visit.getRoute());
    }

    private Color resolveRouteColor(String routeId) {
        if (routeId == null) {
            return Color.WHITE;
        }
        Route route = serviceManager.getRouteService().getResource(routeId);
        if (route == null) {
            return Color.WHITE;
        }
        Color routeColor = RouteUtil.getRouteColor(route);
        return routeColor != null ? routeColor : Color.WHITE;
    }

    // Description text at top, time interval at bottom in smaller font.
    private void paintVisitText(Graphics2D g2, Rectangle bounds, ServiceVisit visit) {
        String description = new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar())
                .getDescription(visit, ", ");
        // Leaves a 3 px margin on each side of the text.
        String truncated = TimeRelationSlotUtil.truncate(g2.getFontMetrics(), description, bounds.width - 6);
        g2.setColor(Color.BLACK);
        g2.drawString(truncated, bounds.x + 3, bounds.y + 12);
        String time = visit.when().toHourInterval();
        paintTimeInterval(g2, bounds, time);
    }

    // Rota visit card text: description at top, its time on the head's date (if any) at bottom.
    private void paintRotaVisitText(Graphics2D g2, Rectangle bounds, RotaVisit visit) {
        String description = TimeRelationSlotUtil.describe(serviceManager, visit);
        String truncated = TimeRelationSlotUtil.truncate(g2.getFontMetrics(), description, bounds.width - 6);
        g2.setColor(Color.BLACK);
        g2.drawString(truncated, bounds.x + 3, bounds.y + 12);
        // Without a head, the rota visit's default time is shown.
        When when = head != null ? visit.when(head.getDate()) : visit.when();
        paintTimeInterval(g2, bounds, when.toHourInterval());
    }

    // The time-interval line shown smaller at the card's bottom.
    private void paintTimeInterval(Graphics2D g2, Rectangle bounds, String time) {
        Font font = g2.getFont();
        // The time line uses a font three points smaller than the current one.
        g2.setFont(font.deriveFont(Font.PLAIN, font.getSize() - 3));
        g2.drawString(time, bounds.x + 3, bounds.y + bounds.height - 4);
        g2.setFont(font);
    }

    @Override
    public void resourceDragged(List<? extends AbstractResource> resources, MouseEvent e) {
        resourceDragged(resources, e, false);
    }

    // The first dragged timed resource with a non-null version, or null.
    private static TimedResource dragSourceVisit(List<? extends AbstractResource> resources) {
        // Only the first timed resource with a non-null version is used, and other dragged
        // resources are ignored. A drag without such a resource clears the feedback.
        return resources.stream().filter(TimedResource.class::isInstance).map(TimedResource.class::cast)
                .filter(v -> !v.getVersion().isNull()).findFirst().orElse(null);
    }

    // The shared dragged handler. {@code fromSelf} is true when the drag started on one of this panel's slots; that slot is then excluded from the eligibility checks.
    private void resourceDragged(List<? extends AbstractResource> resources, MouseEvent e, boolean fromSelf) {
        TimedResource dragged = dragSourceVisit(resources);

        if (head != null && dragged != null) {
        	TimeRelationSlot target = slotUnderPoint(toPanelPoint(e));
            TimeRelationSlot excludingSourceSlot = fromSelf ? dragSourceSlot : null;
            // The highlight appears only over an eligible target. The ghost follows the pointer
            // whenever the resource could ever partner the head, even between slots.
            highlightedSlot = target != null && isEligibleDrop(dragged, target, excludingSourceSlot) ? target : null;
            if (TimeRelationSlotUtil.isEverEligiblePartner(serviceManager, head, dragged, excludingSourceSlot)) {
            	dragGhost = createDragGhost(e, dragged);
            } else {
            	dragGhost = null;
            }
            repaint();
        } else {
            clearDragFeedback();
        }
    }

    // A ghost of the dragged resource near the mouse point, coloured by its route.
    private DragGhost createDragGhost(MouseEvent e, TimedResource dragged) {
        Point ghostCenter = toPanelPoint(e);
        // The ghost's left edge is 12 px left of the pointer (75 / 6 = 12), and its top is 8 px
        // above.
        Point topLeft = new Point(ghostCenter.x - BOX_WIDTH / 6, ghostCenter.y - 8);
        return new DragGhost(topLeft, resolveDragGhostColor(dragged), !TimeRelationSlotUtil.isRotaOwned(dragged));
    }

    @Override
    public void resourceLeaving(List<? extends AbstractResource> resources, MouseEvent e) {
        clearDragFeedback();
    }

    private void clearDragFeedback() {
        if (highlightedSlot != null || dragGhost != null) {
            highlightedSlot = null;
            dragGhost = null;
            repaint();
        }
    }

    private Color resolveDragGhostColor(TimedResource dragged) {
        if (dragged instanceof ServiceVisit) {
            return getRouteColor((ServiceVisit) dragged);
        }
        if (dragged instanceof RotaVisit) {
            return getRotaRouteColor((RotaVisit) dragged);
        }
        return Color.WHITE;
    }

    @Override
    public void resourceReleased(List<? extends AbstractResource> resources, MouseEvent e) {
        resourceReleased(resources, e, false);
    }

    // The shared released handler: a drag from this panel moves the source slot's relation, a drag from elsewhere
    // creates a new relation on an empty, eligible slot.
    private void resourceReleased(List<? extends AbstractResource> resources, MouseEvent e, boolean fromSelf) {
        TimeRelationSlot target = slotUnderPoint(toPanelPoint(e));
        TimedResource dragged = dragSourceVisit(resources);
        // Feedback is cleared on every release, before eligibility is checked, so a rejected drop
        // leaves nothing highlighted.
        highlightedSlot = null;
        dragGhost = null;
        repaint();

        // A drag started on this panel always ends here, whether or not the target accepts it.
        if (fromSelf) {
            moveSlotIfEligible(target, dragged);
            return;
        }

        // External drops only create a relation on an empty slot; filled slots are never
        // overwritten.
        if (head != null && target != null && dragged != null && slots.get(target).isEmpty() && isEligibleDrop(dragged, target)) {
            try {
                // The order check decides whether a Before/After window is derived from the
                // current gap or set to the fixed default.
                createRelation(target, dragged, isOrderConsistent(dragged, target));
            } catch (RuntimeException ex) {
                // Logged here and rethrown, so the failure still reaches the caller.
                log.log(Level.SEVERE, "CV createRelation failed", ex);
                throw ex;
            }
        }
    }

    // A filled slot with exactly one constraint, or without constraints but with a fulfillment where the head is the fulfiller.
	private boolean isUnambiguouslyMovable(TimeRelationSlotData data) {
		if (data == null || data.isEmpty()) return false;
    	if (!data.constraints().isEmpty()) return data.constraints().size() == 1;
    	return TimeRelationFulfillment.isFulfiller(data.fulfillment());
	}

    // Moves the relation of the drag source slot to the empty target slot: re-kinds the single constraint in place where
    // possible, otherwise removes the old relation and creates a new one.
    private void moveSlotIfEligible(TimeRelationSlot target, TimedResource dragged) {
        TimeRelationSlot source = dragSourceSlot;
		// The target must be empty. Eligibility excludes the source slot, whose fulfillment goes
		// away with the move.
		if (head == null || dragged == null || target == null || source == null || !slots.get(target).isEmpty() || !isEligibleDrop(dragged, target, source)) return;
		TimeRelationSlotData sourceData = slots.get(source);
		// Checked again against the current slot map, which may have been replaced since the
		// press.
		if (!isUnambiguouslyMovable(sourceData)) return;
		boolean orderConsistent = isOrderConsistent(dragged, target);
		try {
			// Re-kinding in place keeps the constraint id. The fallback below creates a new
			// constraint with a fresh id and makes the head the demander, whatever role the head
			// had before.
			if (rekindMoveIfSingleConstraint(sourceData, target, dragged, orderConsistent)) {
				setHead(TimeRelationSlotUtil.refreshVisit(serviceManager, head));
				onSlotClicked.accept(target);
			} else {
				// Remove the old relation, then create the new one.
				removeSingleRelation(source, sourceData);
				// Refreshed between removal and creation so createRelation builds on the head
				// without the old relation.
				setHead(TimeRelationSlotUtil.refreshVisit(serviceManager, head));
				// Re-fetch the dragged partner, since the removal may have changed it.
				TimedResource refreshedDragged = dragged instanceof ServiceVisit
						? TimeRelationSlotUtil.refreshVisit(serviceManager, (ServiceVisit) dragged)
						: TimeRelationSlotUtil.resolvePartner(serviceManager, dragged.getId());
				// Falls back to the pre-removal resource when the re-fetch yields null.
				createRelation(target, refreshedDragged != null ? refreshedDragged : dragged, orderConsistent);
			}
		} catch (RuntimeException ex) {
			log.log(Level.SEVERE, "CV move (drag between slots) failed", ex);
			throw ex;
		}
	}

    // Changes the single constraint behind the source slot to the relation kind of the target slot, keeping its id and
    // computing a new window. Returns false when the partner doesn't own exactly one constraint of the old kind.
    private boolean rekindMoveIfSingleConstraint(TimeRelationSlotData sourceData, TimeRelationSlot target,
            TimedResource dragged, boolean orderConsistent) {
        // Which side owns the constraint depends on the head's role. As demander, the head (or a
        // child) owns it and it is in the slot data. As fulfiller, it belongs to the partner and
        // is looked up by kind.
        boolean headIsDemander = TimeRelationFulfillment.isDemander(sourceData.fulfillment());
        TimeRelationSlot oldSlot = sourceData.fulfillment().getSlot();
        OwnedConstraint owned;
        if (headIsDemander) {
			owned = sourceData.constraints().get(0);
		} else {
			List<OwnedConstraint> partnerOwned = TimeRelationSlotUtil.getOwnedConstraintsForKind(serviceManager, dragged, oldSlot);
			// Zero or several partner constraints of that kind are ambiguous, so the caller falls
			// back to remove-and-create.
			if (partnerOwned.size() != 1) return false;
			owned = partnerOwned.get(0);
		}
        // The constraint is stored from its owner's side; when the partner owns it, the target
        // slot is translated with dual().
        TimeRelationSlot newSlot = headIsDemander ? target : target.dual();
        String constraintId = owned.constraint().getId();

        TimeRelationSlotUtil.Writable ownerWritable = TimeRelationSlotUtil.resolveWritable(serviceManager, owned.owner());
        TimeRelationSlotUtil.Writable headWritable = TimeRelationSlotUtil.resolveWritable(serviceManager, head);
        TimeRelationSlotUtil.Writable draggedWritable = TimeRelationSlotUtil.resolveWritable(serviceManager, dragged);
        // Demander and fulfiller keep their roles across the move; only the kind changes.
        TimedResource demander = headIsDemander ? headWritable.resource() : draggedWritable.resource();
        TimedResource fulfiller = headIsDemander ? draggedWritable.resource() : headWritable.resource();
        TimeRelationConstraint newConstraint = buildKindConstraint(constraintId, newSlot, demander, fulfiller, orderConsistent);
        TimeRelationUtil.changeRelationKind(ownerWritable.service(), ownerWritable.resource(), demander, fulfiller, constraintId,
                oldSlot, newConstraint, newSlot, serviceManager::getVersionModifier);
        return true;
	}
    
	// Builds a constraint of the slot's kind. Before/After get a window derived from the current gap between demander and
    // fulfiller; the side slots (Containment/CoStart/CoEnd) have no numeric window.
    private TimeRelationConstraint buildKindConstraint(String id, TimeRelationSlot slot, TimedResource demander,
            TimedResource fulfiller, boolean orderConsistent) {
        // Side slots get a textual "any" constraint with no numeric window.
        if (slot != TimeRelationSlot.Before && slot != TimeRelationSlot.After) {
        	return TimeRelationConstraint.forSlot(slot, id, "any", TimeRelationConstraint.ReferenceType.Textual, null, TimeRelationType.Default).withSlot(slot); 
        }
        // The gap is measured from the demander. For Before it runs from the fulfiller's end to
        // the demander's start; for After, from the demander's end to the fulfiller's start. A
        // demander from 600 with a Before fulfiller ending at 560 gives 40 and an order-consistent
        // window of {-60, -30}.
        int gap = slot == TimeRelationSlot.Before
                ? demander.when().getFrom() - fulfiller.when().getTo()
					: fulfiller.when().getFrom() - demander.when().getTo();
        int[] window = computeBeforeAfterWindow(slot, orderConsistent, gap);
        TimeRelationConstraint.RelativeTo relativeTo = slot == TimeRelationSlot.Before
					? TimeRelationConstraint.RelativeTo.Start : TimeRelationConstraint.RelativeTo.End;
		TimeRelationConstraint.RequiredState requiredState = slot == TimeRelationSlot.Before
					? TimeRelationConstraint.RequiredState.Completed : TimeRelationConstraint.RequiredState.Initiated;
        return new TimeRelationConstraint(id, "any", relativeTo, requiredState, window[0], window[1],
                TimeRelationConstraint.ReferenceType.Textual, null, TimeRelationType.Default).withSlot(slot); 
    }

    /** Removes the one relation in the slot: its first constraint if it has one, else the bare link to the partner. */
    private void removeSingleRelation(TimeRelationSlot slot, TimeRelationSlotData data) {
        // Only the first constraint is removed. isUnambiguouslyMovable and connectorSlotUnderPoint
        // admit only slots with exactly one, so removal never has to choose among several.
        if (!data.constraints().isEmpty()) {
            OwnedConstraint owned = data.constraints().get(0);
            TimeRelationSlotUtil.removeConstraintAndMaybeLink(serviceManager, slot, head, data, owned, true);
        } else {
            // Without a constraint, the slot's relation is only the fulfillment link, which is
            // removed directly.
            TimeRelationSlotUtil.removeLink(serviceManager, head, data.partner(), data.fulfillment(), false, true);
        }
    }

    // Removes the one relation on the clicked connector and refreshes the panel.
    private void removeSingleRelationAndRefresh(TimeRelationSlot slot, TimeRelationSlotData data) {
        try {
            removeSingleRelation(slot, data);
            setHead(TimeRelationSlotUtil.refreshVisit(serviceManager, head));
        } catch (RuntimeException ex) {
            log.log(Level.SEVERE, "CV connector remove failed", ex);
            throw ex;
        }
    }

    // The event's location in this panel's coordinates; the event may come from another component.
    private Point toPanelPoint(MouseEvent e) {
        // Drag events can come from other containers, so the point is converted through screen
        // coordinates; e.getPoint() would be relative to the source component.
        Point onScreen = e.getLocationOnScreen();
        Point panelOrigin = getLocationOnScreen();
        return new Point(onScreen.x - panelOrigin.x, onScreen.y - panelOrigin.y);
    }

    private TimeRelationSlot slotUnderPoint(Point p) {
        for (TimeRelationSlot slot : TimeRelationSlot.values()) {
            if (getSlotBounds(slot).contains(p)) {
                return slot;
            }
        }
        return null;
    }

    /** The filled slot with a partner whose box contains {@code p}, or null. */
    private TimeRelationSlot filledSlotUnderPoint(Point p) {
        if (slots == null) {
            return null;
        }
        for (TimeRelationSlot slot : TimeRelationSlot.values()) {
            TimeRelationSlotData data = slots.get(slot);

			if (getSlotBounds(slot).contains(p) && !data.isEmpty() && data.partner() != null) {
            	return slot;
            }
        }
        return null;
    }

    /**
     * The slot whose connector region contains {@code p} and whose relation can be removed there, or null. Only slots
     * where {@link #isUnambiguouslyMovable} holds and the partner has the head's owner count.
     */
    private TimeRelationSlot connectorSlotUnderPoint(Point p) {
        if (slots == null) {
            return null;
        }
        for (TimeRelationSlot slot : TimeRelationSlot.values()) {
            TimeRelationSlotData data = slots.get(slot);
            // The remove affordance shows only where a single relation is unambiguous and the
            // partner shares the head's owner.
            if (isUnambiguouslyMovable(data) && isEditableSameOwner(data) && connectorHitRegion(slot).contains(p)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * True when the slot has a partner with the same owner as the head, so its connector may be edited.
     */
    private boolean isEditableSameOwner(TimeRelationSlotData data) {
        return data != null && data.partner() != null && TimeRelationSlotUtil.isSameOwner(head, data.partner());
    }

    /** The filled slot whose connector's hover remove icon contains {@code p}, or null. */
    private TimeRelationSlot removeIconSlotUnderPoint(Point p) {
        if (hoveredRemovableSlot == null) {
            return null;
        }
        // Only the currently hovered connector's icon is clickable; mouseMoved must have set it
        // first.
        return removeIconBounds(hoveredRemovableSlot).contains(p) ? hoveredRemovableSlot : null;
    }

    /** The Before/After slot whose connector region contains {@code p} and whose window can be edited, or null. */
    private TimeRelationSlot windowEditableSlotUnderPoint(Point p) {
        if (slots == null) {
            return null;
        }
        // Only Before/After carry windows, so side slots never offer the editor.
        for (TimeRelationSlot slot : List.of(TimeRelationSlot.Before, TimeRelationSlot.After)) {
            TimeRelationSlotData data = slots.get(slot);
            if (isWindowEditable(slot, data) && isEditableSameOwner(data)
                    && connectorHitRegion(slot).contains(p)) {
                return slot;
            }
        }
        return null;
    }

    private boolean isWindowEditable(TimeRelationSlot slot, TimeRelationSlotData data) {
        return resolveEditableConstraint(slot, data) != null;
    }

    private OwnedConstraint resolveEditableConstraint(TimeRelationSlot slot, TimeRelationSlotData data) {
        if (data == null || data.isEmpty()) return null;
        // Several constraints in a slot are ambiguous, so the window isn't editable there. The
        // same holds for several partner constraints of the kind.
        if (!data.constraints().isEmpty()) return data.constraints().size() == 1 ? data.constraints().get(0) : null;
        if (!TimeRelationFulfillment.isFulfiller(data.fulfillment())) return null;
        List<OwnedConstraint> partnerOwned = TimeRelationSlotUtil.getOwnedConstraintsForKind(serviceManager, data.partner(),
                data.fulfillment().getSlot());
        return partnerOwned.size() == 1 ? partnerOwned.get(0) : null;
    }

    /** Opens a popup with window editors for the slot's constraint; edits are previewed on the connector label. */
    private void openWindowEditorPopup(TimeRelationSlot slot, TimeRelationSlotData data) {
        // Only one editor popup is open at a time.
        if (activeWindowEditorPopup != null) {
            activeWindowEditorPopup.setVisible(false);
        }
        OwnedConstraint owned = resolveEditableConstraint(slot, data);
        if (owned == null) return;
        // When the head is the fulfiller, the edited constraint belongs to the partner and is
        // stored under the fulfillment's kind rather than this slot.
        TimeRelationSlot ownedSlot = data.constraints().isEmpty() ? data.fulfillment().getSlot() : slot;

        Font compactFont = getFont().deriveFont(Font.PLAIN, 10f);
        JPanel editors = WindowEditorFactory.buildWindowEditors(
                serviceManager, ownedSlot, owned, () -> setHead(TimeRelationSlotUtil.refreshVisit(serviceManager, head)),
                (lo, hi) -> setPreviewInterval(slot, lo, hi), compactFont);
        JPopupMenu popup = new JPopupMenu();
        Color bg = editors.getBackground();
        popup.setBackground(bg);
        popup.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        popup.add(editors);
        activeWindowEditorPopup = popup;

        Point anchor = intervalLabelAnchor(slot);
        popup.show(this, anchor.x, anchor.y);
    }

    /** Where the editor popup opens: the middle of the slot's Before/After arrow. */
    private Point intervalLabelAnchor(TimeRelationSlot slot) {
        Rectangle center = getCenterBounds();
        Rectangle box = getSlotBounds(slot);
        int x = beforeAfterArrowX();
        int topY = slot == TimeRelationSlot.Before ? box.y + box.height : center.y + center.height;
        int bottomY = slot == TimeRelationSlot.Before ? center.y : box.y;
        // The midpoint of the arrow, which is the same midY the label is centred on in
        // paintVerticalRelationArrow.
        return new Point(x, (topY + bottomY) / 2);
    }

    // The hit region around a slot's connector: the gap between the slot box and the head box, padded by CONNECTOR_HIT_PADDING.
    private Rectangle connectorHitRegion(TimeRelationSlot slot) {
        Rectangle center = getCenterBounds();
        Rectangle box = getSlotBounds(slot);
        switch (slot) {
            // Before/After regions cover the full 32 px vertical gap and the head's width plus 6
            // px on each side, so the arrow and the remove icon left of it fall inside.
            case Before: return inflate(new Rectangle(center.x, box.y + box.height, box.width, center.y - (box.y + box.height)), CONNECTOR_HIT_PADDING, 0);
            case After:  return inflate(new Rectangle(center.x, center.y + center.height, box.width, box.y - (center.y + center.height)), CONNECTOR_HIT_PADDING, 0);
            // The Containment region is the 36 px gap between the boxes at the head's height,
            // padded vertically only.
            case Containment: return inflate(new Rectangle(box.x + box.width, center.y, center.x - (box.x + box.width), center.height), 0, CONNECTOR_HIT_PADDING);
            // min/abs let the region span between the head's and the slot's top (or bottom) edges
            // whichever is higher; with this layout that is 23 px high before padding.
            case CoStart: return inflate(new Rectangle(center.x + center.width, Math.min(center.y, box.y),
                    box.x - (center.x + center.width), Math.abs(box.y - center.y)), CONNECTOR_HIT_PADDING, CONNECTOR_HIT_PADDING);
            case CoEnd: {
                int centerBottom = center.y + center.height;
                int boxBottom = box.y + box.height;
                return inflate(new Rectangle(center.x + center.width, Math.min(centerBottom, boxBottom),
                        box.x - (center.x + center.width), Math.abs(boxBottom - centerBottom)), CONNECTOR_HIT_PADDING, CONNECTOR_HIT_PADDING);
            }
            default: throw new IllegalStateException("Unhandled slot: " + slot);
        }
    }

    private static Rectangle inflate(Rectangle r, int dx, int dy) {
        // Grows by dx on each side horizontally and by dy above and below, so width and height
        // grow by twice the padding.
        return new Rectangle(r.x - dx, r.y - dy, r.width + 2 * dx, r.height + 2 * dy);
    }

    // Whether the dragged resource may be dropped on the target slot.
    private boolean isEligibleDrop(TimedResource dragged, TimeRelationSlot target) {
        return isEligibleDrop(dragged, target, null);
    }

    // {@code excludingSourceSlot} drops the existing fulfillment of the slot the dragged visit is moving out of from the hypothetical,
    // since it is removed on release and must not veto the move.
    private boolean isEligibleDrop(TimedResource dragged, TimeRelationSlot target, TimeRelationSlot excludingSourceSlot) {
        // Dropping onto the slot the visit already fills is not a move.
        if (target == null || target == excludingSourceSlot) return false;
        if (!TimeRelationSlotUtil.isEverEligiblePartner(serviceManager, head, dragged, excludingSourceSlot)) return false;

        // The drop must not exceed any kind bound of the head's fulfillments.
        Set<TimeRelationFulfillment> current = TimeRelationUtil.getTimeRelationFulfillments(head);
        if (excludingSourceSlot != null) {
        	TimeRelationSlot excludedSlot = excludingSourceSlot;
        	current = current.stream().filter(f -> f.occupiedSlot() != excludedSlot).collect(Collectors.toSet());
        }
        // The candidate is added as a demander-side fulfillment in the target slot. The drop is
        // allowed only if no kind bound is exceeded.
        List<TimeRelationFulfillment> hypothetical = Stream.concat(current.stream(),
                Stream.of(new TimeRelationFulfillment(dragged.getId(), target, TimeRelationFulfillment.Part.Demander, TimeRelationType.Default)))
                .collect(Collectors.toList());
        return TimeRelationUtil.findExceededKindBound(hypothetical).isEmpty();
    }

    private boolean isOrderConsistent(TimedResource dragged, TimeRelationSlot slot) {
        if (dragged == null || head == null) return false;
        int draggedFrom = dragged.when().getFrom();
        int draggedTo = dragged.when().getTo();
        int headFrom = head.when().getFrom();
        int headTo = head.when().getTo();
        switch (slot) {
            // Touching is allowed: a partner that ends exactly when the head starts is consistent
            // for Before.
            case Before: return draggedTo <= headFrom;
            case After: return draggedFrom >= headTo;
            case Containment: {
            	int draggedDuration = draggedTo - draggedFrom;
            	int headDuration = headTo - headFrom;
            	// Containment needs a strictly shorter partner lying within the head, so a partner
            	// with the head's exact times doesn't count.
            	return draggedDuration < headDuration && draggedFrom >= headFrom && draggedTo <= headTo;
            }
            case CoStart: {
            	// With a tolerance of 5, for example, starts at 600 and 604 are consistent, while
            	// 600 and 606 are not.
            	int toleranceStart = TimeRelationProperties.getCoStartCoEndToleranceMinutes(serviceManager);
            	return Math.abs(draggedFrom - headFrom) <= toleranceStart;
            }
            case CoEnd: {
            	int toleranceEnd = TimeRelationProperties.getCoStartCoEndToleranceMinutes(serviceManager);
            	return Math.abs(draggedTo - headTo) <= toleranceEnd;
            }
            default: return false;
        }
    }

    // Creates the relation with the head as demander and the given fulfiller in the target slot, then refreshes and selects the slot.
    private void createRelation(TimeRelationSlot target, TimedResource fulfiller, boolean orderConsistent) {
        TimeRelationSlot slot = target;
        {
			// Each new relation gets a random UUID as its constraint id, and the head is always
			// the demander.
			TimeRelationConstraint constraint = buildKindConstraint(UUID.randomUUID().toString(), slot, head, fulfiller, orderConsistent);
			TimeRelationSlotUtil.Writable demanderWritable = TimeRelationSlotUtil.resolveWritable(serviceManager, head);
			TimeRelationSlotUtil.Writable fulfillerWritable = TimeRelationSlotUtil.resolveWritable(serviceManager, fulfiller);
			TimeRelationUtil.createKindFulfillment(demanderWritable.service(), demanderWritable.resource(),
					fulfillerWritable.resource(), slot, constraint, serviceManager::getVersionModifier);
		}
        setHead(TimeRelationSlotUtil.refreshVisit(serviceManager, head));
		// The new slot is reported as clicked so the caller can select it.
		onSlotClicked.accept(target);
    }

    /**
     * Derives the window {@code {earliest, latest}} for a new Before/After relation.
     * <p>
     * For order-consistent drops the window is the gap widened by 25% on both sides and snapped outward to 15 minutes;
     * otherwise it is 30 to 60 minutes. The window is at least 5 minutes wide, and for Before it is stored negated.
     * </p>
     */
    static int[] computeBeforeAfterWindow(TimeRelationSlot slot, boolean orderConsistent, int gap) {
        int lo;
        int hi;
        // Worked numbers for an order-consistent gap of 50: margin = round(12.5) = 13, lo =
        // floor15(37) = 30, hi = ceil15(63) = 75. After stores {30, 75} and Before stores {-75,
        // -30}. A gap of 0 gives lo = hi = 0, which the 5-minute minimum below widens to {0, 5}.
        if (orderConsistent) {
            int margin = (int) Math.round(gap * 0.25);
            // Widen and snap so the exact gap is always inside.
            lo = floorToNearest15(Math.max(0, gap - margin));
            hi = ceilToNearest15(gap + margin);
        } else {
            // When the dragged resource's times don't fit the slot's order, the gap is ignored and
            // a fixed 30-60 minute window is used.
            lo = 30;
            hi = 60;
        }
        // Only triggers when both edges snap to the same value, e.g. a gap of 0; two distinct
        // multiples of 15 are already at least 15 apart.
        if (hi - lo < 5) hi = lo + 5;
        // Before is stored signed-negative. After is stored positive.
        boolean negate = (slot == TimeRelationSlot.Before);
        // Before is negated with its edges swapped so earliest ≤ latest still holds: lo 30 and hi
        // 75 become earliest -75 and latest -30.
        int earliest = negate ? -hi : lo;
        int latest = negate ? -lo : hi;
        return new int[] {earliest, latest};
    }

    // Rounds down / up to a multiple of 15 minutes.
    private static int floorToNearest15(int minutes) {
        // floorDiv rounds toward negative infinity, so negative values floor as well: 37 gives 30,
        // -1 gives -15.
        return Math.floorDiv(minutes, 15) * 15;
    }

    private static int ceilToNearest15(int minutes) {
        // Ceiling via a negated floorDiv: 63 gives 75, and 60 stays 60.
        return -Math.floorDiv(-minutes, 15) * 15;
    }

}
