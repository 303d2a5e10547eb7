/*
 * Adds the drawing side to a day-route panel of visits. It builds a main and an alternative visit
 * painter, a personal-mode painter shared by two visit layers, and header and footer painters,
 * then routes tooltips, focus and clearing through them. The constructor registers a note refresh
 * handler and two context listeners with the service manager, and deactivate removes those same
 * three, so each panel must be deactivated to stop its callbacks. Focus chosen by the context
 * listeners flows to both visit painters and repaints, while date and work-mode changes empty the
 * personal layer. Subclasses supply the title mode and how personal visits and the alternative
 * route are fetched.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.gui.dayroute.painters.FooterPainter;
import dk.jalrolix.dispatch.gui.dayroute.painters.HeaderPainter;
import dk.jalrolix.dispatch.gui.dayroute.painters.HeaderPopup;
import dk.jalrolix.dispatch.gui.dayroute.painters.PersonalVisitLayer;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitOverlapUtil;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitPainter;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitTransportRouteUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitTitleMode;
import dk.jalrolix.dispatch.gui.utils.ContextClearedListener;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JPopupMenu;

/**
 * The extension of DisplayedVisitPanel that containts all the presentation functionality.
 */
public abstract class DisplayedVisitPanelPainter<R extends AbstractResource> extends DisplayedVisitPanel<R> {

    /**
     * Draws the main calendar's visits; its family and transport helpers are passed as suppliers,
     * so they are looked up each time the painter asks rather than fixed at construction.
     */
    private final VisitPainter visitPainter;

    /**
     * Draws visits of alternativeCalendar; the suppliers read that field lazily, so it is only
     * dereferenced when this painter actually asks for a helper.
     */
    private final VisitPainter visitPainterAlternative;

    protected final PersonalVisitLayer personalVisitLayer;

    /**
     * Built around the same personal-mode VisitPainter instance as personalVisitLayer.
     */
    protected final PersonalVisitLayer sharedVisitLayer;

    protected final HeaderPainter headerPainter;

    protected final FooterPainter footerPainter;

    /**
     * When false, paintHeader draws nothing and headerRectangle and footerRectangle keep their
     * previous values.
     */
    private boolean showHeader = true;

    private ControlPanel.ControlPanelMode mode;

    private String title = "";

    /**
     * May be null; it is handed to HeaderPainter as is.
     */
    private String subTitle = null;

    /**
     * Fill colour for header and footer; setColor maps null back to white, so this is never null.
     */
    private Color color = Color.WHITE;

    /**
     * A handler for Note updates. Anything related to Notes simply
     * triggers a repaint.
     */
    private final EventHandler<VersionRefreshResourceEvent<Note>> noteHandler = (sourceEvent, event) -> repaint();
    /**
     * The listener for the presently focused {@link ServiceVisit} or {@link ServiceAgreement}.
     *
     * <p>
     * Updates the current focus and repaints.
     * </p>
     */
    private ContextListener contextListener = (resource, date) -> {
        // A visit focuses on its agreements (its children's agreements when it is a parent), an
        // agreement focuses on itself alone, and any other resource leaves focus unchanged but
        // still repaints.
        if (resource instanceof ServiceVisit) {
            this.setCurrentFocus((ServiceVisit) resource);
        } else if (resource instanceof ServiceAgreement) {
            this.setCurrentFocus(List.of((ServiceAgreement) resource));
        }
        repaint();
    };

    private ContextClearedListener contextClearedListener = (resourceType) -> {
        // Only clearing the agreement context drops the focus; clearing any other resource type
        // just repaints.
        if (ServiceAgreement.class.equals(resourceType)) {
            this.setCurrentFocus(List.of());
        }
        repaint();
    };

    public DisplayedVisitPanelPainter(R resource, ServiceManager serviceManager,
            VisitDisplayMode visitDisplayMode,
            WorkMode workMode, ControlPanel.ControlPanelMode mode,
            Class<R> sourceType, String group) {
        super(resource, serviceManager, visitDisplayMode, workMode, sourceType, group);

        // True only for a panel showing a customer; passed to all three visit painters.
        boolean customerPanel = Customer.class.equals(sourceType);

        this.visitPainter = new VisitPainter(serviceManager, this, getVisitTitleMode(),
                () -> getFamilyUtil(), () -> getTransportUtil(),
                VisitPainter.Mode.Main,
                () -> (ResourceByDateProvider) serviceManager.getValidationService(),
                customerPanel);
        this.visitPainterAlternative = new VisitPainter(serviceManager, this, getVisitTitleMode(),
                () -> alternativeCalendar.getFamilyUtil(), () -> alternativeCalendar.getTransportRouteUtil(),
                VisitPainter.Mode.Alternative,
                () -> alternativeCalendar.getViolationProvider(),
                customerPanel);

        // Header and footer receive the value getFamilyUtil() returns at this point, unlike the
        // visit painters, which call it through a supplier on each use.
        this.headerPainter = new HeaderPainter(serviceManager, getFamilyUtil(), visitController);
        this.footerPainter = new FooterPainter(serviceManager, getFamilyUtil(), visitController);

        this.mode = mode;

        VisitPainter personalVisitPainter = new VisitPainter(serviceManager, this, VisitTitleMode.Personal,
                () -> getFamilyUtil(), () -> getTransportUtil(),
                VisitPainter.Mode.Personal,
                () -> (ResourceByDateProvider) serviceManager.getValidationService(), customerPanel);
        this.personalVisitLayer = new PersonalVisitLayer(serviceManager, personalVisitPainter, this);
        this.sharedVisitLayer = new PersonalVisitLayer(serviceManager, personalVisitPainter, this);

        // Registers the subclass fetch hooks with the visit controller, which calls them with a
        // source id and a date.
        visitController.addAdditionalActions((sourceId, date) -> fetchPersonalVisits(sourceId, date));
        visitController.addAdditionalActions((sourceId, date) -> fetchAlternativeRoute(sourceId, date));

        // These three registrations are undone in deactivate, so the pairs must stay matched when
        // adding a new listener.
        serviceManager.getNoteService().resourceUpdated().addRefreshHandler(noteHandler);

        serviceManager.addContextListener(contextListener);
        serviceManager.addContextClearedListener(contextClearedListener);
    }

    protected abstract void fetchPersonalVisits(String sourceId, LocalDate date);

    protected abstract void fetchAlternativeRoute(String sourceId, LocalDate date);

    @Override
    public void deactivate() {
        super.deactivate();

        serviceManager.getNoteService().resourceUpdated().removeRefreshHandler(noteHandler);

        serviceManager.removeContextListener(contextListener);
        serviceManager.removeContextClearedListener(contextClearedListener);
    }

    /**
     * Runs action at most once, and only when check matches at least one visit that is not
     * deleted; deleted visits are never tested, and an empty visit list runs nothing.
     */
    protected void ifAnyVisit(Predicate<ServiceVisit> check, Runnable action) {
        if (this.getVisits().stream().filter(v -> !v.isDeleted()).anyMatch(check::test)) {
            action.run();
        }
    }

    @Override
    public void setWorkMode(WorkMode mode) {
        // Read before super.setWorkMode so the comparison below sees the old mode.
        WorkMode preMode = visitController.getWorkMode();

        super.setWorkMode(mode);

        // Reference comparison: personal visits are dropped only on an actual change of mode.
        if (preMode != mode) {
            personalVisitLayer.clearVisits();
        }
    }

    @Override
    public void setDate(LocalDate date) {
        // Compared with the day still held before super.setDate runs; setting the same date keeps
        // personal and alternative visits. alternativeCalendar may be null, hence the check.
        if (!Objects.equals(getCurrentDayLocal(), date)) {
            personalVisitLayer.clearVisits();

            if (alternativeCalendar != null) {
                alternativeCalendar.clearVisits();
            }
        }
        super.setDate(date);
    }

    public abstract VisitTitleMode getVisitTitleMode();

    protected Function<Color, Color> getColorOfflineEffect() {
        // When offline, every colour passed in is replaced by the work mode's colour; otherwise
        // the input is returned unchanged.
        return color -> offline ? this.getWorkMode().getColor(): color;
    }

    protected static Function<Color, Color> getColorAlternativeEffect(VisitPainter.Mode visitType) {
        return color -> visitType == VisitPainter.Mode.Alternative ? color : color;
    }

    protected boolean movedOutsideRoute(ServiceVisit v) {
        // Delegates to the controller's static check, using this panel's controller.
        return DisplayedVisitDayController.movedOutsideRoute(v, visitController);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // Order matters: header and footer tooltips win, then a point inside the footer yields no
        // tooltip even when the footer offered none, and only after that are the visits asked.
        String routeTooltip = getDayRouteToolTipText(event);
        if (routeTooltip != null) {
            return routeTooltip;
        }

        if (footerRectangle.contains(event.getPoint())) {
            return null;
        }

        return getServiceVisitToolTipText(event);
    }

    protected String getDayRouteToolTipText(MouseEvent event) {
        return getDayRouteToolTip(event).map(ResourceTooltip::getText).orElse(null);
    }

    protected Optional<ResourceTooltip<DayRouteHeader>> getDayRouteToolTip(MouseEvent event) {
        // The footer is asked only when the header returns null.
        return Optional.ofNullable(headerPainter.getTooltip(event))
                .or(() -> Optional.ofNullable(footerPainter.getTooltip(event)));
    }

    protected void clearPainters() {
        getPainters().forEach(p -> p.clear());
    }

    protected VisitPainter getPainter(VisitPainter.Mode paintMode) {
        // Every mode other than Main, including Personal, gets the alternative painter.
        if (paintMode == VisitPainter.Mode.Main) {
            return visitPainter;
        } else {
            return visitPainterAlternative;
        }
    }

    protected List<VisitPainter> getPainters() {
        // Main comes first, so in tooltip lookups it wins when both painters have a tooltip at the
        // same point; the personal painter is not part of this list.
        return Arrays.asList(visitPainter, visitPainterAlternative);
    }

    protected String getServiceVisitToolTipText(MouseEvent event) {
        // orElse evaluates the personal layer's tooltip even when a painter already returned one,
        // but uses it only when none did.
        return getServiceVisitTooltip(event).map(ResourceTooltip::getText)
                .orElse(personalVisitLayer.getToolTipText(event, getFamilyUtil()));
    }

    protected Optional<ResourceTooltip<ServiceVisit>> getServiceVisitTooltip(MouseEvent event) {
        return getPainters().stream()
                .map(p -> p.getTooltip(event))
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Same lookup as above, but each painter is asked only for tooltips of the given type.
     */
    protected Optional<ResourceTooltip<ServiceVisit>> getServiceVisitTooltip(MouseEvent event, ResourceTooltip.Type type) {
        return getPainters().stream()
                .map(p -> p.getTooltip(event, type))
                .filter(Objects::nonNull)
                .findFirst();
    }

    protected void setCurrentFocus(List<ServiceAgreement> focus) {
        // List equality, so setting the same agreements again skips the painter update and the
        // repaint.
        if (!Objects.equals(currentFocus, focus)) {
            currentFocus = focus;
            getPainters().forEach(p -> p.setCurrentFocus(focus));
            this.repaint();
        }
    }

    protected void setCurrentFocus(ServiceVisit v) {
        if (v != null) {
            // A parent focuses on its children's agreements, skipping children without one; a
            // parent with three children, one lacking an agreement, gives a two-element focus.
            if (ServiceAgreementFamilyUtil.isParent(v)) {
                List<ServiceAgreement> focus = new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar())
                        .getChildren(v)
                        .stream()
                        .map(ServiceVisit::getServiceAgreement)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                this.setCurrentFocus(focus);
            } else if (v.getServiceAgreement() != null) {
                this.setCurrentFocus(List.of(v.getServiceAgreement()));
            }
        } else {
            // A null visit clears the focus.
            this.setCurrentFocus(List.of());
        }
    }

    /**
     * Tints red at 10% opacity each band of the day outside an agreement's visit hours for the
     * current weekday. With one period 8:00 to 12:00, it fills from the top to y(8:00), then from
     * y(12:00) to the bottom; no hours for the day tints the whole height. Several agreements
     * overlap and darken the tint.
     */
    protected void paintLegalVisitHours(List<ServiceAgreement> sas, Graphics2D g2) {
        for (ServiceAgreement sa : sas) {
            Dimension d = this.getSize();
            Composite c = g2.getComposite();
            // The composite saved just above is restored at the end of each pass so later painting
            // is not translucent.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
            g2.setColor(Color.RED);
            int y1 = 0;
            // y1 carries the end of the previous period; a period starting before that end gives a
            // negative height, which fillRect draws as nothing.
            List<When> hours = sa.getVisitHours().getHours(DayOfWeek.getDayOfWeek(getCurrentDayLocal()));
            if (hours != null) {
                for (When when : hours) {
                    int y2 = this.getYfromTime(when.getFrom());
                    g2.fillRect(0, y1, d.width, y2 - y1);
                    y1 = getYfromTime(when.getTo());
                }
            }
            g2.fillRect(0, y1, d.width, d.height - y1);
            g2.setColor(Color.BLACK);
            g2.setComposite(c);
        }
    }

    protected void calculateOverlap(List<DisplayedVisit> visits) {
        // The layer resets its personal visits, which are then laid out together with the given
        // visits so overlaps between both sets are resolved in one pass.
        List<DisplayedVisit> personalVisits = personalVisitLayer.resetDisplayedPersonalVisits();

        List<DisplayedVisit> all = new ArrayList<>();
        all.addAll(visits);
        all.addAll(personalVisits);

        VisitOverlapUtil.calculateOverlap(all, true);
    }

    public void setColor(Color color) {
        if (color != null) {
              this.color = color;
        } else {
         this.color = Color.WHITE;
        }
    }
    
    protected Color getColor() {
        return this.color;
    }

    @Override
    public void setTitle(String title, String subTitle) {
        // Repaints at once; setShowHeader below does not request a repaint.
        this.title = title;
        this.subTitle = subTitle;
        this.repaint();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setShowHeader(boolean show) {
        this.showHeader  = show;
    }

    /**
     * Paint the header in the graphics' context.
     *
     * @param g2  the graphics context
     */
    protected void paintHeader(Graphics2D g2, boolean isMouseOverHeader) {
        // Header and footer show extra info only while the mouse is over the header in calendar
        // work mode.
        boolean showInfo = isMouseOverHeader && isWorkModeCalendar();

        if (showHeader) {
            // Grey marks a panel that is offline or whose controller has not finished loading.
            Color c = !offline && visitController.isLoaded() ? color : Color.GRAY;
            this.headerRectangle = headerPainter.paintHeader(g2, getDayRouteHeader(), title, subTitle, c, this.getSize().width,
                    timespan.getFrom(), showInfo, getCurrentDayLocal(), mode);
            // When the footer is hidden an empty rectangle is stored, so the footer check in
            // getToolTipText matches no point.
            this.footerRectangle = footerPainter.isVisible(getDayRouteHeader())
                    ? footerPainter.paint(g2, getDayRouteHeader(), c, getSize(), showInfo, getCurrentDayLocal(), mode)
                    : new Rectangle(0, 0, 0, 0);
        }
    }

    @Override
    public JPopupMenu getPopupOnHeader() {
        // Delegates building the header popup to HeaderPopup with this panel's header and alt
        // handler.
        return HeaderPopup.showPopupOnHeader(this, getDayRouteHeader(), altHandler, serviceManager);
    }

    @Override
    protected DisplayedVisitTransportRouteUtil createTransportUtil() {
        DisplayedVisitTransportRouteUtil util = super.createTransportUtil();

        // The header and services are wired in only when a day-route header exists; otherwise the
        // superclass util is returned as built.
        if (this.getDayRouteHeader() != null) {
            util.setDayRouteHeader(getDayRouteHeader(),
                    serviceManager.getCustomerService(),
                    serviceManager.getEmployeeService(),
                    serviceManager.getRouteService(),
                    (ResourceProvider) serviceManager.getLocationService());
        }

        return util;
    }

}
