/*
 * Draws a round clock badge on service visits that take part in time-relation constraints. It also
 * builds the matching tooltip and a popup menu for linking or unlinking visits. Every check walks
 * the visit's family through the supplied ServiceVisitFamilyUtil and looks at each member that has
 * a service agreement. The badge is grey when every member's agreement constraints are covered by
 * demander entries, and yellow otherwise. Menu actions write the changed fulfillment sets of both
 * linked resources back through one resource-service call. That service is the rota for rota-owned
 * visits and the route calendar for the rest.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.attributes.VisitServiceDescription;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.attributes.TimeRelationConstraintAttribute;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.TimedResource;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ConstraintPainter extends AbstractIconPainter<ServiceVisit> {

    /**
     * Read once in the constructor from the GUI property, which defaults to true; when false the
     * badge is hidden for every visit.
     */
    private boolean showConstraints = true;
    /**
     * Held as a Supplier and resolved on every call, so each check uses whatever family util the
     * supplier returns at that moment.
     */
    private Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil;
    /**
     * Turns a constraint into its display text for tooltips and menu labels. It is built from the
     * service-agreement service and translated through GuiConstants.
     */
    private TimeRelationConstraintAttribute<ServiceAgreement> attr;
    /**
     * Looks up the constraints an agreement defines. Fulfillment entries on visits are read
     * through the static TimeRelationUtil methods instead.
     */
    private TimeRelationUtil<ServiceAgreement> timeRelationUtil;

    public ConstraintPainter (ServiceManager serviceManager, Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil) {
        super (serviceManager, ResourceTooltip.Type.Constraint);
        this.serviceVisitFamilyUtil = serviceVisitFamilyUtil;
        String s = serviceManager.getGuiProperty("Constaints_visible", Boolean.TRUE.toString());
        this.showConstraints = Boolean.parseBoolean(s);
        timeRelationUtil = serviceManager.getTimeRelationUtil(ServiceAgreement.class);
        attr = new TimeRelationConstraintAttribute((ResourceProvider)
                serviceManager.getServiceAgreementService(), timeRelationUtil, serviceManager.getServiceAgreementService());
        attr.setTranslater(GuiConstants.getInstance());
    }

    private ServiceVisitFamilyUtil getServiceVisitFamilyUtil () {
        return serviceVisitFamilyUtil.get();
    }

    @Override
    public boolean isVisible (ServiceVisit visit, boolean selected) {
        // Cancelled visits never show the badge, even when their family carries constraints.
        if (showConstraints && !VisitLifeCycleState.isCancelled(visit))
            return hasConstraints(visit);
        return false;
    }

    /**
     * True as soon as one family member with an agreement either holds any fulfillment entry
     * (demander or fulfiller) or has an agreement that defines constraints. Members without an
     * agreement are skipped even if they hold entries.
     */
    private boolean hasConstraints (ServiceVisit visit) {
        return getServiceVisitFamilyUtil().testAny(visit,
                v -> {
                    if (v.getServiceAgreement() == null) return false;
                    if (!TimeRelationUtil.getTimeRelationFulfillments(v).isEmpty()) return true;
                    if (!timeRelationUtil.getTimeRelationConstraints(v.getServiceAgreement()).isEmpty()) return true;
                    return false;
                });
    }

    /**
     * An agreement with no constraints counts as fulfilled, because containsAll on an empty key
     * set is true. Extra demander entries whose ids are not among the constraints do not matter.
     */
    private boolean isFulfilled (ServiceVisit visit) {
        // Every family member must cover all its agreement's constraint ids with demander
        // fulfillments. When two demander entries share one constraint id, the first is kept.
        return getServiceVisitFamilyUtil().testAll(visit,
                v -> {
                    Set<TimeRelationFulfillment> fulfillments = TimeRelationUtil.getTimeRelationFulfillments(v);
                    // This toMap has no merge function, so two constraints with the same id on one
                    // agreement would make it throw IllegalStateException.
                    Map<String, TimeRelationConstraint> constraintIds = timeRelationUtil.getTimeRelationConstraints(v.getServiceAgreement()).stream().collect(
                            Collectors.toMap(TimeRelationConstraint::getId, Function.identity()));
                    Map<String, TimeRelationFulfillment> demanderIds = fulfillments.stream().filter(TimeRelationFulfillment::isDemander).collect(
                            Collectors.toMap(TimeRelationFulfillment::getConstraintId, Function.identity(), (a, b) -> a));
                    // Example: the agreement defines constraints A and B, and the visit has
                    // demander entries for A and C. The keys {A, C} do not contain B, so the
                    // result is false and the badge is yellow.
                    return demanderIds.keySet().containsAll(constraintIds.keySet());
                });
    }

    @Override
    protected Rectangle myPaintIcon (Graphics2D g2, ServiceVisit visit,
                                     Rectangle size, int iconOffset) {

        // Recomputed on every paint, with a family walk and set building each time.
        Color color = isFulfilled(visit) ? Color.LIGHT_GRAY : Color.YELLOW;
        return paint(g2, size, iconOffset, color);
    }

    private Rectangle paint(Graphics2D g2, Rectangle size, int iconOffset, Color color) {
        // Anchors the badge at the bottom-right of the cell, shifted left by iconOffset. Example:
        // size (0,0,100,20) with offset 0 gives warningx 100 and warningy 18, so the outer disc
        // sits at (83,3) with size 15×15.
        int warningx = size.x + size.width - iconOffset;
        int warningy = size.y + size.height - 2;

        g2.setColor(Color.black);
        g2.fillOval(warningx - 17, warningy - 15, 15, 15);
        g2.setColor(color);
        // The inner disc is inset by one pixel and is two pixels smaller, which leaves a one-pixel
        // black ring around the coloured fill.
        g2.fillOval(warningx - 16, warningy - 14, 13, 13);
        g2.setColor(Color.black);
        warningy = warningy + 1;

        Stroke stroke = g2.getStroke();

        g2.setStroke(new BasicStroke(1f));
        // These two strokes are the clock hands. With the example numbers and warningy now 19, one
        // runs from (90,11) up to (90,6) and the other from (90,11) to (93,12).
        g2.drawLine(warningx - 10, warningy - 8, warningx - 10, warningy - 13);
        g2.drawLine(warningx - 10, warningy - 8,warningx - 7, warningy - 7);

        // Restores the caller's stroke so later painting is not drawn with the one-pixel stroke.
        g2.setStroke(stroke);

        // The returned bounds start at the disc's top-left and reach two pixels past its right
        // edge. With the example they are (83,3,17,16).
        return new Rectangle(warningx - 17, warningy - 16, 17, 16);
    }

    @Override
    public String getTooltipText (ServiceVisit visit) {
        // One buffer is shared by every family member, so all members' entries end up inside a
        // single html block.
        StringBuffer tip = new StringBuffer();
        tip.append("<html>");
        getServiceVisitFamilyUtil().collect(visit, v -> {
            if (v.getServiceAgreement() != null) {
                getTooltipText(v, tip);
            }
        });
        tip.append("</html>");
        return tip.toString();
    }

    /**
     * Appends two sections for this visit. First, each agreement constraint is listed with the
     * visit that fulfils it, if linked. Second, each fulfiller entry is listed with the visit
     * whose constraint this visit fulfils. Every entry is followed by an empty paragraph as a
     * spacer.
     */
    private void getTooltipText(ServiceVisit visit, StringBuffer tip) {
        Set<TimeRelationConstraint> constraints = timeRelationUtil.getTimeRelationConstraints(visit.getServiceAgreement());
        Set<TimeRelationFulfillment> fulfillments = TimeRelationUtil.getTimeRelationFulfillments(visit);
        for (TimeRelationConstraint v : constraints) {
            String s = attr.getTimeRelationConstraint(v);
            // Uses the first demander entry found for this constraint id. Its reference id names
            // the fulfilling visit, which is looked up in the route calendar with tentative visits
            // excluded.
            TimeRelationFulfillment demanded = fulfillments.stream().filter(TimeRelationFulfillment::isDemander).filter(
                    f -> f.getConstraintId().equals(v.getId())).findAny().orElse(null);
            if (demanded != null) {
                ServiceVisit fulfiller = serviceManager.getRouteCalendar().getResource(demanded.getReferenceId(), TentativeFilter.exclude);
                if (fulfiller != null) {
                    String title = fulfiller.getDescription() + ": " + When.toHourString(fulfiller.when().getFrom());
                    // The route name is appended only when the linked visit lies on a different
                    // route than this visit.
                    if (!Objects.equals(visit.getRouteId(), fulfiller.getSourceId(Route.class))) {
                        title += " " + serviceManager.getRouteService().
                                getResource(fulfiller.getSourceId(Route.class)).getName();
                    }
                    s += "<p> → " + title + "</p>";
                }
            }
            tip.append("<p>").append(s).append("</p><p> </p>");
        }
        for (TimeRelationFulfillment f : fulfillments) {
            // For a fulfiller entry, the reference id points at the demanding visit. The
            // constraint is then found among that visit's own constraints by the entry's
            // constraint id.
            if (TimeRelationFulfillment.isFulfiller(f)) {
                ServiceVisit v = serviceManager.getRouteCalendar().getResource(f.getReferenceId(), TentativeFilter.exclude);
                if (v != null) {
                    Optional<TimeRelationConstraint> constraint = serviceManager.getTimeRelationUtil(ServiceVisit.class).
                            getTimeRelationConstraints(v).stream().filter(c -> c.getId().equals(f.getConstraintId())).
                            findAny();
                    if (constraint.isPresent()) {
                        // Rendered from the fulfiller side, and passed the demanding visit's
                        // agreement id. Entries whose visit or constraint cannot be found add
                        // nothing.
                        String s = attr.getTimeRelationConstraint(constraint.get(), TimeRelationFulfillment.Part.Fulfiller,
                                v.getServiceAgreementId());
                        ServiceVisit demander = v;
                        if (demander != null) {
                            String title = demander.getDescription() + ": " + When.toHourString(demander.when().getFrom());
                            if (!Objects.equals(visit.getRouteId(), demander.getSourceId(Route.class))) {
                                title += " " + serviceManager.getRouteService().
                                        getResource(demander.getSourceId(Route.class)).getName();
                            }
                            s += "<p> → " + title + "</p>";
                        }
                        tip.append("<p>").append(s).append("</p><p> </p>");
                    }
                }
            }
        }
    }

    @Override
    public JPopupMenu getPopup(ServiceVisit demander) {
        JPopupMenu popup = new JPopupMenu();
        // Each family member with an agreement adds its own submenus to the same popup, one after
        // another.
        getServiceVisitFamilyUtil().collect(demander, v -> {
                    if (v.getServiceAgreement() != null) {
                        getPopup(v, popup);
                    }
                }
        );
        return popup;
    }
    private void getPopup(ServiceVisit demander, JPopupMenu popup) {
        Set<TimeRelationConstraint> constraints = timeRelationUtil.getTimeRelationConstraints(demander.getServiceAgreement());
        // The entries are copied into a HashMap so matched entries can be removed. Demander
        // entries whose constraint id is not among the agreement's constraints still get a
        // submenu, labelled "unknown constraint". Of entries sharing a constraint id, the first is kept.
        Map<String, TimeRelationFulfillment> demanders =
                new HashMap<>(TimeRelationUtil.getTimeRelationFulfillments(demander).stream().filter(TimeRelationFulfillment::isDemander
                        ).collect(Collectors.toMap(TimeRelationFulfillment::getConstraintId, Function.identity(), (a, b) -> a)));
        // One submenu is added per agreement constraint, in set iteration order. Removing the
        // matched entry leaves only the unmatched demander entries for the next step.
        for (TimeRelationConstraint constraint : constraints) {
            TimeRelationFulfillment demand = demanders.remove(constraint.getId());
            popup.add(getDemandMenu(demander, demand, constraint));
        }
        // These leftover entries get a null constraint, so their submenu can only offer removal of
        // an existing link.
        demanders.values().forEach(demand -> popup.add(getDemandMenu(demander, demand, null)));
    }

    private JMenu getDemandMenu (ServiceVisit demander, TimeRelationFulfillment demand, TimeRelationConstraint constraint) {
        // For rota-owned visits, the menu works on the rota visit found by origin id rather than
        // on the calendar visit. The demand's reference id is mapped to a rota id when
        // ServiceVisit.getRotaId gives one; otherwise the id is kept as is.
        if (demander.getCurrentOwner() == ServiceVisit.Origin.Rota) {
            RotaVisit rv = serviceManager.getRota().getResource(demander.getOriginId());
            Function<AbstractResource, String> desc = v -> new VisitServiceDescription("", 50).getAttribute((RotaVisit) v);
            if (demand != null) {
                String ref = Optional.ofNullable(ServiceVisit.getRotaId(demand.getReferenceId())).orElse(demand.getReferenceId());
                demand = new TimeRelationFulfillment(ref, demand.getConstraintId(), demand.getPart());
            }
            return getDemandMenu(demander, rv, demand, constraint, serviceManager.getRota(), desc);
        }
        // Other visits are edited in the route calendar, with the calendar visit serving as both
        // the ServiceVisit and the abstract demander.
        Function<AbstractResource, String> desc = v -> ((ServiceVisit) v).getDescription();
        return getDemandMenu(demander, demander, demand, constraint, serviceManager.getRouteCalendar(), desc);
    }

    private JMenu getDemandMenu (ServiceVisit demander, AbstractResource abstractDemander, TimeRelationFulfillment demand,
            TimeRelationConstraint constraint,
            ResourceBySourceService<? extends TimedResource> resourceService,
            Function<AbstractResource, String> desc
    ) {
        // The linked fulfiller is resolved through the given service with tentative resources
        // included. A null demand, or a reference that cannot be resolved, yields null and leads
        // to the candidate list below.
        TimedResource fulfiller = Optional.ofNullable(demand).map(d -> resourceService.getResource(d.getReferenceId(), TentativeFilter.include)).orElse(null);
        String s = Optional.ofNullable(constraint).map(attr::getTimeRelationConstraint).orElse("unknown constraint");
        JMenu menu = new JMenu("<html>" + s + "</html>");
        if (fulfiller != null) {
            // The fulfiller's own matching entry may be null; it is passed to removal unchanged.
            TimeRelationFulfillment fulfillment = TimeRelationUtil.getTimeRelationFulfillments(fulfiller).stream().filter(f ->
                    f.fulfills(demand)).findFirst().orElse(null);
            String title = desc.apply(fulfiller) + ": " + When.toHourString(fulfiller.when().getFrom());
            if (
                    !Objects.equals(demander.getRouteId(), fulfiller.getSourceId(Route.class))) {
                title += " " + serviceManager.getRouteService().
                        getResource(fulfiller.getSourceId(Route.class)).getName();
            }
            // When a link exists, the submenu's only item removes it from both sides. The item
            // label starts with "Fjern: ", followed by the fulfiller's description and start hour.
            JMenuItem item = new JMenuItem("Fjern: " + title);
            item.addActionListener(e -> WebClient.runSwingAsync(() -> removeFulfillment(serviceManager, resourceService,
                    abstractDemander, demand, fulfiller, fulfillment)));
            menu.add(item);
        } else {
            List<? extends TimedResource> newVisits;
            // Candidates are the same customer's resources. For the rota, all of them are used,
            // without tentative ones. For a date-based service, only the demander's date is used,
            // including tentative ones. Any other service gives all of them, including tentative
            // ones.
            if (resourceService instanceof Rota) {
                newVisits = resourceService.getResourcesBySource(Customer.class, demander.getCustomerId(), TentativeFilter.exclude);
            } else if (resourceService instanceof ResourceByDateService){
                newVisits = ((ResourceByDateService<? extends TimedResource>)resourceService).getResourcesBySource(
                        Customer.class, demander.getCustomerId(), demander.getDate(), demander.getDate(), TentativeFilter.include);
            } else {
                newVisits = resourceService.getResourcesBySource(Customer.class, demander.getCustomerId(), TentativeFilter.include);
            }
            // Filters out deleted resources, family parents, the demander itself and its children.
            // A candidate must also come from the agreement the constraint refers to and be active
            // on the demander's date.
            newVisits.stream().filter(v -> !v.getVersion().isDeleted()).filter(v ->
                    !ResourceFamilyUtil.isParent(v)).filter(
                    v -> !Objects.equals(v.getId(), abstractDemander.getId())).filter(
                    v -> !ResourceFamilyUtil.isChildOf(v, abstractDemander.getId())).filter(
                    v -> constraint != null && Objects.equals(constraint.getReferenceId(), v.getSourceId(ServiceAgreement.class))).filter(
                    v -> isActiveOn(v, demander.getDate())).map(v -> {
                String title = When.toHourString(v.when().getFrom());
                if (!Objects.equals(demander.getRouteId(), v.getSourceId(Route.class))) {
                    title = serviceManager.getRouteService().
                            getResource(v.getSourceId(Route.class)).getName() + " " + title;
                }
                JMenuItem item = new JMenuItem(title);
                item.addActionListener(e -> {
                    // Pairs two entries under the same constraint id. The demander's entry
                    // references the candidate, and the candidate's fulfiller entry references the
                    // demander.
                    TimeRelationFulfillment d = new TimeRelationFulfillment(v.getId(), constraint.getId(), TimeRelationFulfillment.Part.Demander);
                    TimeRelationFulfillment f = new TimeRelationFulfillment(abstractDemander.getId(), constraint.getId(), TimeRelationFulfillment.Part.Fulfiller);
                    WebClient.runSwingAsync(() -> createFulfillment(serviceManager, resourceService, abstractDemander, d, v, f));
                });
                return item;
            }).sorted((a, b) -> a.getText().compareTo(b.getText())).forEach(item -> menu.add(item));
        }
        return  menu;
    }

    /**
     * Only rota visits are checked against their agreement's active dates. Other resources, and
     * rota visits whose agreement is not found, always count as active.
     */
    private boolean isActiveOn(TimedResource v, LocalDate date) {
        if (!(v instanceof RotaVisit)) return true;
        RotaVisit rv = (RotaVisit)v;
        ServiceAgreement sa = serviceManager.getServiceAgreementService().getResource(rv.getServiceAgreementId());
        if (sa != null) return sa.isActiveOn(date);
        return true;
    }

    /**
     * Adds the demand to the demander's entry set and the fulfillment to the fulfiller's entry
     * set. A property update is queued only for a resource whose set actually changed. Each update
     * carries the whole re-encoded set and a version modifier built from that resource's current
     * version.
     */
    private static <T extends AbstractResource>  void createFulfillment(ServiceManager serviceManager,
            ResourceService<T> resourceService, AbstractResource demander, TimeRelationFulfillment demand,
            AbstractResource fulfiller,
            TimeRelationFulfillment fulfillment) {

        Set<TimeRelationFulfillment> demanders = TimeRelationUtil.getTimeRelationFulfillments(demander);
        Set<TimeRelationFulfillment> fulfillers = TimeRelationUtil.getTimeRelationFulfillments(fulfiller);
        List<ResourceUpdate<T>> resources = new LinkedList<>();
        if (demanders.add(demand)) {
            resources.add(ResourceUpdate.getResourcePropertyUpdate(demander.getId(),
                    "timerelationfulfillment", TimeRelationUtil.encodeTimeRelationFulfillments(demanders),
                    serviceManager.getVersionModifier(demander.getVersion())));
        }
        if (fulfillers.add(fulfillment)) {
            resources.add(ResourceUpdate.getResourcePropertyUpdate(fulfiller.getId(),
                    "timerelationfulfillment", TimeRelationUtil.encodeTimeRelationFulfillments(fulfillers),
                    serviceManager.getVersionModifier(fulfiller.getVersion())));
        }
        // Both updates go out in one setResources call. If both entries were already present, the
        // list is empty.
        resourceService.setResources(resources);
    }

    /**
     * Mirrors createFulfillment, removing the two entries instead. A resource whose set did not
     * change gets no update.
     */
    private static <T extends AbstractResource>  void removeFulfillment(ServiceManager serviceManager,
            ResourceService<T> resourceService, AbstractResource demander, TimeRelationFulfillment demand,
            AbstractResource fulfiller,
            TimeRelationFulfillment fulfillment) {

        Set<TimeRelationFulfillment> demanders = TimeRelationUtil.getTimeRelationFulfillments(demander);
        Set<TimeRelationFulfillment> fulfillers = TimeRelationUtil.getTimeRelationFulfillments(fulfiller);
        List<ResourceUpdate<T>> resources = new LinkedList<>();
        if (demanders.remove(demand)) {
            resources.add(ResourceUpdate.getResourcePropertyUpdate(demander.getId(),
                    "timerelationfulfillment", TimeRelationUtil.encodeTimeRelationFulfillments(demanders),
                    serviceManager.getVersionModifier(demander.getVersion())));
        }
        if (fulfillers.remove(fulfillment)) {
            resources.add(ResourceUpdate.getResourcePropertyUpdate(fulfiller.getId(),
                    "timerelationfulfillment", TimeRelationUtil.encodeTimeRelationFulfillments(fulfillers),
                    serviceManager.getVersionModifier(fulfiller.getVersion())));
        }
        resourceService.setResources(resources);
    }

}
