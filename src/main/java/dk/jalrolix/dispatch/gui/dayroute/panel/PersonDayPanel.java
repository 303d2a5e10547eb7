/*
 * Draws one person's service visits for a single day in Swing and turns mouse input on them into
 * selection, dialogs and drag-and-drop. The constructor registers three refresh handlers and adds
 * the panel as a drag-and-drop container on the service manager; deactivate removes the same four,
 * so a panel should be deactivated before it is dropped. paintComponent paints in layers: shaded
 * hours, personal visits, main visits, optional alternative visits, header, and last the drag
 * ghost. The service manager's drop target head is shared drag state: it decides which visits are
 * dimmed and which can be dragged, and whether a drag goes to the day-route listener or only to
 * the drag-and-drop controller.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.admin.Person;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AlternativeRouteType;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitPainter;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.notes.NotesPanel;
import dk.jalrolix.dispatch.gui.timerelation.TimeRelationSlotUtil;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.DragAndDropContainer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.events.EventHandler;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JPopupMenu;

/**
 * A panel displaying possible visits for a person on a given date.
 * These panels are placed in the dispatch panel.
 *
 * @param <P> class of person displayed by this panel, i.e. helper and customer
 */
public abstract class PersonDayPanel<P extends Person> extends DisplayedVisitPanelPainter<P> implements DragAndDropContainer {

    /**
     * Named after the runtime subclass; only paintVisitHours writes to it, when a preferred-hours
     * schedule fails to parse.
     */
    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Repaints through ifAnyVisit when the updated agreement's id equals the agreement id of a
     * non-ad-hoc visit; ad-hoc visits are excluded even when their agreement id matches.
     */
    private EventHandler<VersionRefreshResourceEvent<ServiceAgreement>> saUpdateHandler = (source, e) -> {
        String saId = e.getUpdated().getId();
        ifAnyVisit(v -> !v.isAdHoc() && Objects.equals(v.getServiceAgreementId(), saId), this::repaint);
    };

    /**
     * A violation whose origin reference is this panel's person repaints at once; otherwise it
     * counts only when it refers to a visit by that visit's id or origin id.
     */
    private EventHandler<VersionRefreshResourceEvent<Violation>> validationHandler = (source, e) -> {

        String referenceId = e.getUpdated().getOriginReferenceId();
        if (referenceId.equals(getResourceId())) {
            repaint();
        } else {
            ifAnyVisit(v -> v.getId().equals(referenceId) || v.getOriginId().equals(referenceId), this::repaint);
        }
    };

    /**
     * A distance has two ends, so a visit matches when its geolocation id is either the from or
     * the to id.
     */
    private EventHandler<VersionRefreshResourceEvent<GeoDistance>> distanceHandler = (source, e) -> {

        GeoDistance d = e.getUpdated();
        List<String> ids = Arrays.asList(d.getFrom(), d.getTo());
        ifAnyVisit(v -> ids.contains(v.getGeoLocationId()), this::repaint);
    };

    /**
     * Built by resourceDragged while another drag passes over this panel and cleared on release or
     * leave; it is painted only while a drop target head exists.
     */
    private DragGhost dragGhost;

    /**
     * Supplies the source type for fetchVisits outside rota mode and for both personal-visit
     * fetches.
     */
    protected abstract Class<P> getPersonClass();

    /**
     * Creates a person day panel.
     *
     * @param person         person displayed by this panel
     * @param serviceManager service manager
     * @param visitDisplayMode  visit display mode
     * @param mode           status of work mode, rota mirror or planning
     * @param filterSource   control panel mode
     * @param sourceType     visit source, i.e. helper or customer
     */
    protected PersonDayPanel(P person, ServiceManager serviceManager, VisitDisplayMode visitDisplayMode,
                             WorkMode mode, ControlPanel.ControlPanelMode filterSource, Class<P> sourceType,
                             String group) {
        super(person, serviceManager, visitDisplayMode, mode, filterSource, sourceType, group);
        // A non-null tooltip text, even empty, registers the component with Swing's
        // ToolTipManager, so tooltips can be computed per mouse position.
        setToolTipText("");
        setupMouseListeners();
        // The handlers are kept in fields so deactivate can remove the very same instances; a
        // fresh lambda there would not match and the old one would stay registered.
        serviceManager.getServiceAgreementService().resourceUpdated().addRefreshHandler(saUpdateHandler);
        serviceManager.getValidationService().resourceUpdated().addRefreshHandler(validationHandler);
        serviceManager.getGeoDistanceService().resourceUpdated().addRefreshHandler(distanceHandler);
        serviceManager.getDragAndDropController().addContainer(this);
    }

    @Override
    public void showAlternative(AlternativeRouteType type) {
        // Only null, which clears the alternative, or the Rota alternative reaches the superclass;
        // other alternative types are ignored on person panels.
        if (type == null || type.equals(AlternativeRouteType.Rota))
            super.showAlternative(type);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        serviceManager.getServiceAgreementService().resourceUpdated().removeRefreshHandler(saUpdateHandler);
        serviceManager.getValidationService().resourceUpdated().removeRefreshHandler(validationHandler);
        serviceManager.getGeoDistanceService().resourceUpdated().removeRefreshHandler(distanceHandler);
        serviceManager.getDragAndDropController().removeContainer(this);
    }

    @Override
    protected void filterChanged(Filter f) {
        // Showing or hiding shared visits changes what is fetched, so the day route is refreshed
        // before the superclass reacts to the filter.
        if (f.is("showSharedVisits")) {
            refreshDayRoute();
        }
        super.filterChanged(f);
    }

    /**
     * Setup mouse listeners for dragging and clicking of visits
     */
    private void setupMouseListeners() {
        // markedPoint, markedMoved, markedVisitRect and shownPopup come from
        // VisitPanelMouseAdapter; the one adapter serves as both mouse and motion listener, so
        // press, drag, release and click share that state.
        MouseAdapter m = new VisitPanelMouseAdapter(this, this.serviceManager) {
            /* Quick fix variables for mouse listener*/
            private ServiceVisit selectVisit = null;
            /* Set for preventing timer related events when true*/
            private boolean visitSelectedTimeout;

            @Override
            public void mouseDragged(MouseEvent e) {
                final ServiceVisit markedVisit = PersonDayPanel.this.getMarkedVisit();
                // A drag needs a press point and a marked visit, and is ignored while offline or
                // just after a popup was shown.
                if (PersonDayPanel.this.offline || markedVisit == null || shownPopup || markedPoint == null) {
                    return;
                }
                // While another drag has set a drop target head, only visits that could ever
                // partner that head may be dragged.
                if (!PersonDayPanel.this.isEligibleDragSource(markedVisit)) {
                    return;
                }
                int dx = e.getX() - markedPoint.x;
                int dy = e.getY() - markedPoint.y;
                // A drag starts after moving more than 10 pixels from the press: dx 6, dy 8 gives
                // exactly 10 and does not start it; dx 7, dy 8 gives about 10.6 and does. Once
                // markedMoved is set, later events skip the distance check.
                if (markedMoved || Math.sqrt(dx * dx + dy * dy) > 10) {

                    markedMoved = true;

                    // The drag-and-drop controller hears about every step, whether or not a drop
                    // target head is set.
                    PersonDayPanel.this.serviceManager.getDragAndDropController().resourceDragged(List.of(markedVisit), e);

                    // Only with no drop target head is the move also given to the day-route
                    // listener, with the visit's duration, target position and the shift flag.
                    if (PersonDayPanel.this.serviceManager.getDropTargetHead() == null) {
                        int duration = PersonDayPanel.this.getVisitDuration(markedVisit);
                        PersonDayPanel.this.listener.visitDragged(new MovedVisit(markedVisit), duration, movedTo(markedVisitRect, e), shiftVisits(e));
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                final ServiceVisit markedVisit = PersonDayPanel.this.getMarkedVisit();
                if (markedVisit != null) {
                    // A release after a real drag reports the final position to the listener,
                    // unless a drop target head took over, and clears the marked visit; a plain
                    // click keeps it marked.
                    if (markedMoved) {
                        if (PersonDayPanel.this.serviceManager.getDropTargetHead() == null) {
                            PersonDayPanel.this.listener.visitReleased(markedVisit, movedTo(markedVisitRect, e),
                                    moveTentative(e), shiftVisits(e));
                        }
                        PersonDayPanel.this.setMarkedVisit(null);
                    }
                    // The controller is told of the release for any marked visit, dragged or not,
                    // and markedMoved is reset for the next press.
                    PersonDayPanel.this.serviceManager.getDragAndDropController().resourceReleased(List.of(markedVisit), e);
                    markedMoved = false;
                }
                PersonDayPanel.this.repaint();
            }

            private boolean moveTentative(MouseEvent e) {
                // Shift inverts the moveTentative filter: with the filter off, Shift makes the
                // move tentative; with it on, Shift makes it non-tentative.
                return e.isShiftDown() ^ PersonDayPanel.this.serviceManager.isFilterEnabled("moveTentative");
            }

            public boolean shiftVisits(MouseEvent e) {
                // Alt inverts the shiftVisits filter in the same way as Shift does for tentative
                // moves.
                return e.isAltDown() ^ PersonDayPanel.this.serviceManager.isFilterEnabled("shiftVisits");
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // When no main visit lies under the cursor, an alternative visit there becomes the
                // hovered visit.
                ServiceVisit v = PersonDayPanel.this.getVisit(e);
                if (v == null) {
                    MovedVisit mv = PersonDayPanel.this.getAlternativeVisit(e);
                    if (mv != null) v = mv.getVisit();
                }
                PersonDayPanel.this.setCurrentMouseOverVisit(v);

            }

            @Override
            public void mouseExited(MouseEvent e) {
                PersonDayPanel.this.setCurrentMouseOverVisit(null);
            }

            /**
             * Checks on the mouse click event to rout the event further to either a single click or
             * double click handling.
             * A single click selects the visit after a short delay, a double click opens a dialog.
             */

            @Override
            public void mouseClicked(MouseEvent event) {
                final ServiceVisit markedVisit = PersonDayPanel.this.getMarkedVisit();
                if (event.getClickCount() == 1) {
                    // A single click starts the selection timer only if it did not hit an
                    // alternative visit link and no popup was just shown.
                    if (!PersonDayPanel.this.setAlternativeVisitLink(event) && !shownPopup) {
                        selectVisit = markedVisit;
                        visitSelectedTimeout = false;

                        // A single click is acted on only after 400 ms, so that a second click can
                        // arrive first and turn it into a double click. The task runs on the event
                        // thread from a one-shot Swing timer.
                        // Setting visitSelectedTimeout to true when the task runs stops a later
                        // double click from also opening a dialog.
                        javax.swing.Timer selectTimer = new javax.swing.Timer(400, ae -> { // Måske mellem 200 og 450
                            visitSelectedTimeout = true; //block dubbel click
                            // A null selectVisit means the click hit empty space, so the timer
                            // clears agreement focus and deselects instead.
                            if (selectVisit != null) {

                                // An already selected visit is not selected again; otherwise focus
                                // moves to its agreement, or to the visit itself when it has none,
                                // on the visit's date.
                                if (!PersonDayPanel.this.listener.isSelected(selectVisit.getId())) {
                                    ServiceAgreement sa = selectVisit.getServiceAgreement();
                                    if (sa != null) {
                                        PersonDayPanel.this.serviceManager.focusOn(sa, selectVisit.when().getLocalDate());
                                    } else {
                                        PersonDayPanel.this.serviceManager.focusOn(selectVisit, selectVisit.when().getLocalDate());
                                    }

                                    PersonDayPanel.this.listener.visitSelected(selectVisit);
                                }
                                selectVisit = null;
                                PersonDayPanel.this.setMarkedVisit(null);
                            } else {
                                PersonDayPanel.this.serviceManager.focusCleared(ServiceAgreement.class);
                                PersonDayPanel.this.listener.visitDeselected(null);
                            }
                        });
                        selectTimer.setRepeats(false);
                        selectTimer.start();
                    }

                } else if (event.getClickCount() == 2) {
                    // Double click
                    MovedVisit mv = PersonDayPanel.this.getAlternativeVisit(event);
                    // A double click on an alternative visit hands it to the alternative handler
                    // with its alternative time and skips the dialog logic.
                    if (mv != null) {
                        PersonDayPanel.this.altHandler.alternativeVisitSelected(PersonDayPanel.this, mv.getVisit(), mv.getWhen());
                        return;
                    }

                    if (!visitSelectedTimeout) { // Reset if visit was not already selected
                        // The first click's timer still fires afterwards; with selectVisit now
                        // null it takes its clearing branch.
                        PersonDayPanel.this.listener.visitDeselected(selectVisit);
                        selectVisit = null;
                        ServiceVisit v = PersonDayPanel.this.getVisit(event);
                        Optional<ResourceTooltip<ServiceVisit>> info = PersonDayPanel.this.getServiceVisitTooltip(event, ResourceTooltip.Type.Note);
                        // A double click on a note icon opens the customer's notes; on empty space
                        // it opens the create dialog, and on a visit the edit dialog.
                        if (info.isPresent()) {
                            NotesPanel.showNotesDialog(PersonDayPanel.this, PersonDayPanel.this.serviceManager, v.getCustomer());
                        } else if (v == null) {
                            PersonDayPanel.this.showPopupOnCreateVisit(event);
                        } else {
                            PersonDayPanel.this.showPopupOnEditVisit(event);
                        }

                    }


                }
                // Cleared after every click so a popup blocks only the click that follows it.
                shownPopup = false;
            }

        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    @Override
    public void resourceDragged(List<? extends AbstractResource> dragged, MouseEvent e) {
        // Only the first ServiceVisit among the dragged resources matters; a ghost is built for it
        // only if it is an eligible source, otherwise any existing ghost is removed.
        ServiceVisit source = dragged.stream().filter(ServiceVisit.class::isInstance)
                .map(ServiceVisit.class::cast).findFirst().orElse(null);
        if (source != null && isEligibleDragSource(source)) {
            dragGhost = DragGhost.create(e, this, source, serviceManager);
            repaint();
        } else {
            clearDragGhost();
        }
    }

    @Override
    public void resourceReleased(List<? extends AbstractResource> released, MouseEvent e) {
        clearDragGhost();
    }

    @Override
    public void resourceLeaving(List<? extends AbstractResource> left, MouseEvent e) {
        clearDragGhost();
    }

    private void clearDragGhost() {
        // Repaints only when a ghost existed, so repeated release or leave events cost nothing.
        if (dragGhost != null) {
            dragGhost = null;
            repaint();
        }
    }

    @Override
    public JPopupMenu getPopupOnHeader() {
        return null;
    }

    protected void showPopupOnCreateVisit(MouseEvent e) {

        //Creates a new ServiceVisit in the DayPanel
        ServiceVisit.Origin origin = getWorkMode().getCorrespondingOrigin();
        // The click's screen y is turned by getTime into the value given to a new WhenDate on the
        // panel's day; the dialog gets null in the existing-resource position, this person's id,
        // and the origin that fits the current work mode.
        int t = getTime(e.getYOnScreen());
        WhenDate when = new WhenDate(getCurrentDayLocal(), t, 0);
        ConfigurationManager.getElement(VisitDialogFactoryInterface.class).showVisitDialog(this,
                serviceManager,
                when, null,
                getResourceId(),
                origin);

    }

    /**
     * Opens the visit dialog for the service visit under the mouse.
     *
     * @param e mouse event
     */
    protected void showPopupOnEditVisit(MouseEvent e) {
        ServiceVisit v = getVisit(e);
        // With no visit under the mouse no dialog opens.
        if (v != null) {

            ServiceVisit.Origin origin = getWorkMode().getCorrespondingOrigin();
            ConfigurationManager.getElement(VisitDialogFactoryInterface.class)
                    .showVisitDialog(this, this.serviceManager, v, origin);
        }
    }

    @Override
    public String getRoute() {
        return null;
    }

    /**
     * Paints the person day panel.
     *
     * @param g graphic to panel on
     */
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // Suspended visits are filtered out before layout and painting.
        final List<DisplayedVisit> visits = this.visitController.filterSuspendedDisplayedVisits();

        // In time-of-day mode the customer's preferred hours are shaded when the source id
        // resolves to a customer, legal hours are shaded for the current focus, and overlaps are
        // computed; other modes only reset the personal visit layer.
        if (visitDisplayMode == VisitDisplayMode.TimeOfDay) {
            //Check if paintes visithours
            Optional.ofNullable(this.visitController.getSourceId())
                    .map(serviceManager.getCustomerService()::getResource)
                    .ifPresent(c -> paintVisitHours(c, g2));
            paintLegalVisitHours(currentFocus, g2);
            calculateOverlap(visits);
        } else {
            personalVisitLayer.resetDisplayedPersonalVisits();
        }

        // Stored in a field rather than a local, so the layout outlives this paint call.
        displayedVisitRectangles = calculateVisitRectangles(visits);

        // Later steps draw over earlier ones, so the order here is the stacking order on screen.
        clearPainters();
        personalVisitLayer.paintVisits(g2);

        paintVisits(g2, visits, displayedVisitRectangles, VisitPainter.Mode.Main);

        if (alternativeCalendar != null) {
            // Alternative visits are laid out with the visit width and an offset of 2 plus
            // transport width plus visit width, and the resulting rectangles are stored back on
            // the alternative calendar.
            ArrayList<DisplayedVisit> list = alternativeCalendar.getDisplayedVisits(
                    visitController.getInsertedDisplayedVisit(),
                    visitController.getDisplayedVisits(false), getWorkMode(), getVisitDisplayMode());
            Map<String, Rectangle> alternativeVisitsRectangles =
                    PersonDayPanel.this.calculateVisitRectangles(list,
                            PersonDayPanel.this.getVisitWidth(), 2 + PersonDayPanel.this.getTransportWidth() + getVisitWidth());
            alternativeCalendar.setDisplayedVisitsRectangles(alternativeVisitsRectangles);
            paintVisits(g2, list, alternativeVisitsRectangles, VisitPainter.Mode.Alternative);
        }

        paintHeader(g2, false);

        // The ghost is drawn last, over everything, and only while a drop target head exists.
        if (dragGhost != null && serviceManager.getDropTargetHead() != null) {
            dragGhost.paintDragGhost(g2);
        }
    }

    private void paintVisits(Graphics2D g2, List<DisplayedVisit> visits, Map<String, Rectangle> visitRectangles,
                             VisitPainter.Mode paintMode) {

        Function<ServiceVisit, Color> visitColorMap = (ServiceVisit v) -> {
            Color color = null;

            // The route is looked up through WebClient.requestSwingAsync with null as fallback; no
            // route, or a route with no colour, gives white.
            Route route = WebClient.requestSwingAsync(() -> serviceManager.getRouteService().getResource(v.getRouteId()), null);
            if (route != null) {
                color = RouteUtil.getRouteColor(route);
            }

            if (color == null) {
                color = Color.WHITE;
            }

            return color;
        };

        // compose applies the offline effect first and then the alternative-mode effect to each
        // colour.
        Function<Color, Color> colorEffect = getColorAlternativeEffect(paintMode).compose(getColorOfflineEffect());

        final List<ServiceVisit> visitsOnly = visits.stream().map(MovedVisit::getVisit).collect(Collectors.toList());
        // Transport backgrounds are painted before the visits so visits lie on top of them.
        getPainter(paintMode).paintTransportBackgound(g2, visitRectangles, visitColorMap, false, visitsOnly, false);

        for (DisplayedVisit info : visits) {
            ServiceVisit v = info.getVisit();
            Color visitColor = visitColorMap.apply(v);

            boolean highlight = highLightVisit(v);

            boolean showingInsertion = false;

            Rectangle r = visitRectangles.get(v.getId());

            // The composite is saved and restored per visit so dimming one visit does not carry
            // over to the next.
            final Composite priorComposite = g2.getComposite();
            // During a drag with a drop target head, visits that cannot structurally partner it
            // are drawn at 10% opacity; the head itself stays fully opaque.
            boolean dimmed = !isEligibleDragTarget(v);
            if (dimmed) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, INELIGIBLE_DRAG_TARGET_ALPHA));
            }

            if (showingInsertion) {
                VisitPainter.paintInsertion(g2, r);
            } else {
                boolean movedOutsideRoute = this.movedOutsideRoute(v);
                // Visits always use the Main painter here; the alternative look comes only from
                // colorEffect.
                getPainter(VisitPainter.Mode.Main).paintVisit(g2, r, visitColor, colorEffect, highlight, v, info.getWhen(), movedOutsideRoute);
                paintVisitConstraints(g2, r, v, highlight);
            }

            if (dimmed) {
                g2.setComposite(priorComposite);
            }
        }
    }

    /**
     * Opacity of visits that cannot take part in the current drag; 1 would not dim them at all.
     */
    private static final float INELIGIBLE_DRAG_TARGET_ALPHA = 0.1f;

    /**
     * Without a drop target head every visit is a valid target, and the head counts as one too;
     * otherwise the structural partner test decides.
     */
    private boolean isEligibleDragTarget(ServiceVisit v) {
        final ServiceVisit head = serviceManager.getDropTargetHead();
        if (head == null || Objects.equals(v.getId(), head.getId())) return true;
        return TimeRelationSlotUtil.isStructurallyEligiblePartner(head, v);
    }

    /**
     * Uses the broader ever-eligible test, with the service manager and a null last argument,
     * rather than the structural one used for targets.
     */
    private boolean isEligibleDragSource(ServiceVisit v) {
        final ServiceVisit head = serviceManager.getDropTargetHead();
        if (head == null) return true;
        return TimeRelationSlotUtil.isEverEligiblePartner(serviceManager, head, v, null);
    }

    private void paintVisitConstraints(Graphics2D g2, Rectangle size, ServiceVisit visit, boolean selected) {

        // idea here, a visit with constraints should display the earliest and latest possible
        //  start / end time
        // and always show if selected
        if (serviceManager.isFilterEnabled("showTimeRelations") && (selected || visit.equals(serviceManager.getDropTargetHead()))) {

            // Constraints are keyed by id, which drops duplicates; Map.of() is the fallback, so
            // nothing is drawn when no result is available.
            Map<String, TimeRelationConstraint> constraintIds = (Map<String, TimeRelationConstraint>) WebClient.requestSwingAsync(() ->
                serviceManager.getTimeRelationUtil(ServiceVisit.class).getTimeRelationConstraints(visit).stream()
                  .collect(Collectors.toMap(TimeRelationConstraint::getId, Function.identity())), Map.of());

            for (TimeRelationConstraint tr : constraintIds.values()) {
                // Marks are drawn 5 pixels left of the visit, anchored at its top for
                // start-relative constraints and its bottom otherwise; y2 and y3 offset the anchor
                // by the latest and earliest minutes.
                int x1 = (int) size.getX();
                int x2 = x1 - 5;
                int y1 = tr.getRelativeTo() == TimeRelationConstraint.RelativeTo.Start ? size.y : (int) size.getMaxY();
                int y2 = y1 + getYfromTimeConstraint(tr.getLatest());
                int y3 = y1 + getYfromTimeConstraint(tr.getEarliest());
                float[] dash = {5.0f};
                g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash, 0.0f));
                g2.drawLine(x1, y1, x2, y1);
                // A dashed line runs from the anchor to the nearer end of the range. If the
                // offsets come to 30 and 60 pixels with anchor 100, y3 is 130 and y2 160, so it is
                // dashed to 130 and a solid bracket spans 130 to 160; at -30 and -60, y1 exceeds
                // min 40, so it is dashed to y2 70.
                g2.drawLine(x2, y1, x2, y1 <= Math.min(y2, y3) ? y3 : y2);

                g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                g2.drawLine(x1, y2, x2, y2);
                g2.drawLine(x2, y2, x2, y3);
                g2.drawLine(x1, y3, x2, y3);

                String d = tr.getDecription();
                if (d != null && !d.isBlank()) {
                    // Any description is written just above the anchor point.
                    g2.drawString(d, x1 + 3, y1 - 4);
                }
            }


        }
    }

    private int getYfromTimeConstraint(Integer minutes) {
        // A null bound has no offset, so it is drawn at the anchor itself.
        return minutes != null ? getYfromDuration(minutes) : 0;
    }

    /**
     * Paints red shadows of times where the customer does not want visits
     *
     * @param customer customer
     * @param g2       graphic to panel on
     */
    private void paintVisitHours(AbstractResource customer, Graphics2D g2) {
        String p = customer.getProperty("preferredHours");
        // Nothing is shaded without a preferredHours property or a current day.
        if (p == null || getCurrentDayLocal() == null) {
            return;
        }

        List<When> visitHours;
        // A parse or lookup failure is logged and shading is skipped instead of breaking the
        // paint.
        try {
            HoursSchedule visitSchedule = HoursJSONConverter.weekHoursFromJSONObject(p);
            visitHours = visitSchedule.getWorkingHours(getCurrentDayLocal());
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed to paintVisitHours", e);
            return;
        }

        if (visitHours == null) {
            return;
        }
        Dimension d = getSize();

        Composite c = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
        g2.setColor(Color.RED);

        // Shades the gaps around the listed hours: for 8–12 and 13–16 it fills top to y(8), y(12)
        // to y(13), then y(16) to the bottom. This relies on the list being in time order; an
        // empty list shades the whole panel.
        int y1 = 0;
        int y2;
        if (visitHours != null) {
            for (When when : visitHours) {
                y2 = getYfromTime(when.getFrom());
                g2.fillRect(0, y1, d.width, (y2 - y1));
                y1 = getYfromTime(when.getTo());
            }
        }
        g2.fillRect(0, y1, d.width, d.height - y1);
        g2.setColor(Color.RED);
        // The colour is left red but the composite is restored so later painting is not
        // translucent.
        g2.setComposite(c);

    }

    @Override
    protected void fetchAlternativeRoute(String routeId, LocalDate day) {

    }

    @Override
    protected void fetchPersonalVisits(String sourceId, LocalDate day) {
        this.personalVisitLayer.fetchPersonalVisits(getPersonClass(), sourceId, day);
        // Personal visits are always fetched; shared ones only when setShowShared returns true for
        // this person.
        if (serviceManager.setShowShared(getResourceId())) {
            this.personalVisitLayer.fetchSharedVisits(getPersonClass(), sourceId, day);
        }
    }

    /**
     * Finds all service visits for a given service provider and date
     *
     * @param routeId service provider id
     * @param day     date
     */
    @Override
    protected List<ServiceVisit> fetchVisits(String routeId, LocalDate day) {
        List<ServiceVisit> newVisits;
        final Class<? extends AbstractResource> sourceType;
        final RouteCalendar rotaCalendar;
        // Rota mode reads the rota mirror calendar with the controller's source type; other modes
        // read the main route calendar with the person class. Both query the single day given,
        // tentative visits included, using the id argument as the source id.
        if (isWorkModeRota()) {
            sourceType = (Class<? extends AbstractResource>) this.visitController.getSourceType();
            rotaCalendar = serviceManager.getCalendarService().getRouteCalendar(RouteCalendar.getRotaMirrorCalendarId());
        } else {
            sourceType = this.getPersonClass();
            rotaCalendar = serviceManager.getRouteCalendar();
        }
        newVisits = rotaCalendar.getResourcesBySource(sourceType, routeId, day, day, TentativeFilter.include);

        return newVisits;
    }

    private ServiceVisit showWarning(ServiceVisit v) {
        // Returns the visit only outside rota mode and only when it has a Visit_HidesRotaVisit
        // violation whose rota visit's agreement is active on the visit's date; otherwise null.
        if (isWorkModeRota())
            return null;
        LocalDate d = v.getDate();
        // Deleted violations are pruned and the rest put in a set, so duplicates are checked once.
        Set<Violation> violations = new HashSet<>(ResourceUtil.pruneDeleted(serviceManager.getValidationService().getResourcesBySource(ServiceVisit.class, v.getId(), d, d)));
        boolean showAsWarning = false;
        for (Violation vi : violations) {
            if (vi.getSubType() == SubType.Visit_HidesRotaVisit) {
                RotaVisit rv = serviceManager.getRota().getResource(ServiceVisit.getRotaId(vi.getOriginReferenceId()));
                ServiceAgreement sa = serviceManager.getServiceAgreementService().getResource(rv.getServiceAgreementId());
                showAsWarning = sa.isActiveOn(v.getDate());
                if (showAsWarning)
                    return v;
            }
        }
        return null;
    }

    @Override
    public void setOffline(boolean isOffline) {
        // The flag is set on both panel and controller; mouseDragged reads the panel's copy to
        // block drags while offline.
        this.offline = isOffline;
        this.visitController.setOffline(isOffline);
        this.repaint();
    }

    @Override
    public void setAlternativeVisitListener(AlternativeRouteHandler listener) {

    }

}
