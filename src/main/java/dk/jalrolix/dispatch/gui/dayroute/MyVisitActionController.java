/*
 * Connects on-screen day-route displays to the two visit stores, the route calendar and the rota,
 * while visits are dragged, dropped, copied and selected. Registered display components are
 * hit-tested against screen rectangles to find the route, day and time under the pointer. Drag
 * events become MovedVisit objects that are forwarded to every listener. On release, the
 * controller either joins the dropped visit to a parent candidate's family or commits the moved
 * visits of every display as one batch of resource updates. Calendar work writes ServiceVisit
 * updates to the route calendar; rota work writes RotaVisit updates whose anchor dates and
 * deviation properties are rebuilt from the move. A selection map keyed by visit id is kept
 * alongside and mirrored to the listeners.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import com.google.common.base.Stopwatch;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.VisitAdHocDescriptionUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.Point;
import java.awt.Rectangle;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MyVisitActionController implements VisitActionController
{
    /**
     * Keyed by visit id; visitSelected clears it before inserting, so selecting through that
     * method leaves exactly one entry.
     */
    private Map<String, ServiceVisit> selected = new TreeMap<>();
    private ServiceManager serviceManager;
    private RouteCalendar routeCalendar;
    private Rota rota;
    private ServiceVisitFamilyUtil serviceVisitFamilyUtil;
    private RotaVisitFamilyUtil rotaVisitFamilyUtil;
    private VisitAdHocDescriptionUtil<RotaVisit> rotaAdHocDescUtil;
    private VisitAdHocDescriptionUtil<ServiceVisit> serviceVisitAdHocDescUtil;
    private List<VisitActionListener> listners = new LinkedList<>();
    private List<VisitDisplayComponent> displays = new LinkedList<>();

    public MyVisitActionController(ServiceManager serviceManager)
    {
        this.serviceManager = serviceManager;
        this.routeCalendar = serviceManager.getRouteCalendar();
        rota = serviceManager.getRota();
        // These casts require the calendar to implement ResourceByDateProvider and the rota to
        // implement ResourceBySourceProvider, otherwise construction fails with a
        // ClassCastException.
        serviceVisitFamilyUtil = new ServiceVisitFamilyUtil((ResourceByDateProvider) routeCalendar);
        rotaVisitFamilyUtil = new RotaVisitFamilyUtil((ResourceBySourceProvider) rota);
        PropertyService propertyService = serviceManager.getPropertyService();
        rotaAdHocDescUtil = new VisitAdHocDescriptionUtil<>(propertyService);
        serviceVisitAdHocDescUtil = new VisitAdHocDescriptionUtil<>(propertyService);
    }

    @Override
    public void addVisitActionListener(VisitActionListener listener)
    {
        // A listener already present by equals is not added twice, so it is notified once per
        // event, in registration order.
        if (!listners.contains(listener))
        {
            listners.add(listener);
        }
    }

    @Override
    public void removeVisitActionListener(VisitActionListener listener)
    {
        listners.remove(listener);
    }

    @Override
    public void addVisitDisplayComponent(VisitDisplayComponent listener)
    {
        // Same duplicate rule as for listeners; displays are searched in registration order by
        // getDisplay and streamed in that order on release.
        if (!displays.contains(listener))
        {
            displays.add(listener);
        }
    }

    @Override
    public void removeVisitDisplayComponent(VisitDisplayComponent listener)
    {
        displays.remove(listener);
    }

    /**
     * Returns the first showing display whose on-screen bounds contain the horizontal centre of
     * where at either its top or its bottom edge, or null if none do; e.g. where = (100,200,40,30)
     * tests the points (120,200) and (120,230).
     */
    private VisitDisplayComponent getDisplay(Rectangle where)
    {
        for (VisitDisplayComponent drp : displays)
        {
            if (drp.isShowing())
            {
                try
                {
                    Point l = drp.getLocationOnScreen();
                    Rectangle r = new Rectangle((int) l.getX(), (int) l.getY(), drp.getWidth(), drp.getHeight());
                    if (r.contains(where.x + where.width / 2, where.y)
                            || r.contains(where.x + where.width / 2, where.y + where.height))
                    {
                        return drp;
                    }
                }
                catch (Exception ex)
                {
                    // A display whose screen location cannot be read is skipped after printing the
                    // stack trace, and the search goes on with the next one.
                    ex.printStackTrace();
                }

            }
        }
        return null;
    }

    @Override
    public void visitDragged(MovedVisit v, int duration, Rectangle where, boolean shiftVisits)
    {
        String route = null;
        LocalDate date = null;
        int time = -1;
        // When nothing is under the pointer, route and date stay null and time stays -1, yet a
        // MovedVisit is still built and forwarded, so listeners must accept these empty values.
        VisitDisplayComponent drp = getDisplay(where);
        if (drp != null)
        {
            route = drp.getRoute();
            // Slave visits keep their own date and start time, so only the route follows the
            // pointer for them.
            if (SlaveVisitRule.isSlaveVisit(v.getVisit()))
            {
                date = v.getVisit().getDate();
                time = v.getVisit().when().getFrom();
            }
            else
            {
                date = drp.getCurrentDayLocal();
                // The start time is taken from the top edge of the dragged rectangle, not its
                // centre.
                time = drp.getTime(where.y);
            }
        }
        MovedVisit movedVisit = new MovedVisit(v.getVisit(), new WhenDate(date, time, duration), route);
        if (ServiceVisitFamilyUtil.isParent(v.getVisit()))
        {
            // Only parent visits get a child provider, letting listeners fetch the children that
            // move with them.
            movedVisit.setChildProvider(x -> serviceVisitFamilyUtil.getChildren(x));
        }
        for (VisitActionListener l : listners)
        {
            l.visitDragged(movedVisit, shiftVisits);
        }
    }

    @Override
    public void visitReleased(ServiceVisit markedVisit, Rectangle where, boolean tentative, boolean push)
    {
        Stopwatch watch = Stopwatch.createStarted();
        VisitDisplayComponent vdc = getDisplay(where);
        // Nothing is committed unless the display under the drop reports an inserted visit;
        // listeners are still notified further down in every case.
        if (vdc != null && vdc.getInsertedVisit() != null)
        {
            MovedVisit movedVisit = vdc.getInsertedVisit();
            // A non-null parent candidate switches the release from a plain move to joining a
            // family.
            MovedVisit parent = vdc.getParentCandidate(movedVisit);
            // The commit runs on the common pool while this thread waits at most the configured
            // Swing timeout; on timeout the future is not cancelled, so the commit may still
            // complete after listeners have been told of the release.
            CompletableFuture<Void> future = CompletableFuture.supplyAsync(() ->
            {
                if (parent != null)
                {
                    handleFamilyReunion(movedVisit, parent);
                }
                else
                {
                    // Moved visits of all displays are merged by visit id, keeping the first entry
                    // met for a duplicated id; the map's order does not matter because
                    // commitMovedVisits reorders slaves after the others.
                    Map<String, MovedVisit> visits = displays
                            .stream()
                            .map(VisitDisplayComponent::getMovedVisits)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toMap(mv -> mv.getVisit().getId(), Function.identity(), (a, b) -> a));
                    // The work mode of the display under the drop decides whether the calendar or
                    // the rota receives the updates.
                    commitMovedVisits(visits.values(), tentative, vdc.getWorkMode());
                }
                return null;
            });
            try
            {
                future.get(serviceManager.getSwingAsyncTimeout(), TimeUnit.MILLISECONDS);
            }
            catch (TimeoutException | InterruptedException e)
            {
                serviceManager.getClientLogger().warning(getClass().getName(), getClass().getName() + ".visitReleased interupted");
            }
            catch (ExecutionException e)
            {
                serviceManager.getClientLogger().warning(getClass().getName(), getClass().getName() + ".visitReleased exception");
                serviceManager.getClientLogger().exception(getClass().getName(), e);
            }
        }
        // Listeners hear of the release whether the commit succeeded, failed or timed out.
        for (VisitActionListener l : listners)
        {
            l.visitReleased(markedVisit, tentative, push);
        }
        watch.stop();
        serviceManager.logElapsedTime(watch, getClass().getName(), "visitReleased");
    }

    /**
     * Does nothing when the two visits have different current owners; calendar-owned pairs are
     * joined as service visits, rota-owned pairs are first resolved to their rota resources
     * through their origin ids.
     */
    private void handleFamilyReunion(MovedVisit movedVisit, MovedVisit parent)
    {
        ServiceVisit movedServiceVisit = movedVisit.getVisit();
        ServiceVisit parentCandidate = parent.getVisit();
        if (parentCandidate.getCurrentOwner() != movedServiceVisit.getCurrentOwner())
            return;
        // Owners other than Calendar and Rota fall through without any update.
        switch (parentCandidate.getCurrentOwner())
        {
            case Calendar:
                handleFamilyReunion(movedServiceVisit, parentCandidate);
                break;
            case Rota:
                RotaVisit mv = rota.getResource(movedServiceVisit.getOriginId());
                RotaVisit pc = rota.getResource(parentCandidate.getOriginId());
                handleFamilyReunion(mv, pc);
                break;
        }
    }

    /**
     * Builds one batch in one of three ways: a moved parent dropped on a non-parent is re-timed to
     * the candidate's slot and the candidate joins its family; a moved parent dropped on a family
     * hands its children to the target parent with merged ad hoc descriptions; a single visit
     * simply joins the candidate's family, creating that family when needed.
     */
    private void handleFamilyReunion(ServiceVisit movedVisit, ServiceVisit parentCandidate)
    {
        List<ResourceUpdate<ServiceVisit>> calendarUpdates = new LinkedList<>();
        if (ServiceVisitFamilyUtil.isParent(movedVisit) && !ServiceVisitFamilyUtil.isParent(parentCandidate))
        {
            // Promote moved parent
            String parentId = movedVisit.getId();
            // The moved parent is rebuilt on its own route with the candidate's time and an empty
            // property map, versioned from the moved visit's own version.
            ServiceVisit ny = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar,
                                                                     movedVisit,
                                                                     movedVisit.getRouteId(),
                                                                     parentCandidate.when(),
                                                                     new HashMap<>());
            calendarUpdates.add(ResourceUpdate.getResourceUpdate(ny, serviceManager.getVersionModifier(movedVisit.getVersion())));
            calendarUpdates.add(joinFamily(parentCandidate, parentId));
        }
        else
        {
            String parentId = getOrCreateServiceVisitParent(parentCandidate, calendarUpdates);
            if (ServiceVisitFamilyUtil.isParent(movedVisit))
            {
                // The merged ad hoc description is written to the target parent under the key
                // adhocDesc, versioned from the candidate's version, and then every child of the
                // moved parent is pointed at the target parent.
                String newParentAdHocDescription = serviceVisitAdHocDescUtil.getAdHocDescriptionMergingParents(parentCandidate, movedVisit);
                Map<String, String> properties = new HashMap<>();
                properties.put("adhocDesc", newParentAdHocDescription);
                calendarUpdates.add(ResourceUpdate.getResourcePropertyUpdate(parentId,
                                                                             properties,
                                                                             serviceManager.getVersionModifier(parentCandidate.getVersion())));
                calendarUpdates.addAll(serviceVisitFamilyUtil.getChildren(movedVisit).stream().map(v -> joinFamily(v, parentId)).collect(Collectors.toList()));
            }
            else
            {
                calendarUpdates.add(joinFamily(movedVisit, parentId));
            }
        }
        // All updates go in one call, with any parent creation listed before the joins that
        // reference its id.
        routeCalendar.setResources(calendarUpdates);
    }

    /**
     * Rota counterpart of the service-visit reunion: same three cases, but ids and children come
     * from rota visits and the batch goes to the rota.
     */
    private void handleFamilyReunion(RotaVisit movedVisit, RotaVisit parentCandidate)
    {
        List<ResourceUpdate<RotaVisit>> rotaUpdates = new LinkedList<>();
        if (ServiceVisitFamilyUtil.isParent(movedVisit) && !ServiceVisitFamilyUtil.isParent(parentCandidate))
        {
            // Promote moved parent
            String parentId = movedVisit.getId();
            RotaVisit ny = RotaVisitFactory.createRotaVisit(movedVisit,
                                                            movedVisit.getRoute(),
                                                            parentCandidate.when(),
                                                            new HashMap<>());
            // The re-timed moved parent is versioned from its own version, and the candidate then
            // joins under the moved parent's id.
            rotaUpdates.add(ResourceUpdate.getResourceUpdate(ny, serviceManager.getVersionModifier(movedVisit.getVersion())));
            rotaUpdates.add(joinFamily(parentCandidate, parentId));
        }
        else
        {
            String rotaParentId = getOrCreateRotaVisitParent(parentCandidate, rotaUpdates);
            if (RotaVisitFamilyUtil.isParent(movedVisit))
            {
                String rotaNewParentAdHoc = rotaAdHocDescUtil.getAdHocDescriptionMergingParents(parentCandidate, movedVisit);
                Map<String, String> properties = new HashMap<>();
                properties.put("adhocDesc", rotaNewParentAdHoc);
                rotaUpdates.add(ResourceUpdate.getResourcePropertyUpdate(rotaParentId,
                                                                         properties,
                                                                         serviceManager.getVersionModifier(parentCandidate.getVersion())));
                rotaUpdates.addAll(rotaVisitFamilyUtil.getChildren(movedVisit).stream().map(v -> joinFamily(v, rotaParentId)).collect(Collectors.toList()));
            }
            else
            {
                rotaUpdates.add(joinFamily(movedVisit, rotaParentId));
            }
        }
        // Applied as one rota batch, parent creation first when a family had to be created.
        rota.setResources(rotaUpdates);
    }

    private ResourceUpdate<ServiceVisit> joinFamily(ServiceVisit visit, String parentId)
    {
        // Each joined visit gets a version modifier derived from its own version rather than from
        // the parent's.
        return ServiceVisitFamilyUtil.joinFamily(visit, parentId, v -> serviceManager.getVersionModifier(v.getVersion()));
    }

    private ResourceUpdate<RotaVisit> joinFamily(RotaVisit visit, String parentId)
    {
        return RotaVisitFamilyUtil.joinFamily(visit, parentId, v -> serviceManager.getVersionModifier(v.getVersion()));
    }

    /**
     * Returns the id children should join under, appending updates when a family must be created;
     * e.g. a plain candidate yields two updates, the new parent and the candidate joining it,
     * while an existing rota-owned parent yields its origin id and no updates.
     */
    private String getOrCreateServiceVisitParent(ServiceVisit parentCandidate, List<ResourceUpdate<ServiceVisit>> visitUpdates)
    {
        String parentId;
        // The parent-creation update is appended before the candidate's join so the batch creates
        // the parent before it is referenced.
        if (!ServiceVisitFamilyUtil.isParent(parentCandidate))
        {
            ResourceUpdate<ServiceVisit> parentUpdate = createServiceVisitFamily(parentCandidate);
            visitUpdates.add(parentUpdate);
            parentId = parentUpdate.getResource().getId();
            visitUpdates.add(joinFamily(parentCandidate, parentId));
        }
        else if (parentCandidate.getCurrentOwner() == ServiceVisit.Origin.Rota)
        {
            // A rota-owned parent is referenced by its origin id, the id it has in the rota,
            // instead of its calendar id.
            parentId = parentCandidate.getOriginId();
        }
        else
        {
            parentId = parentCandidate.getId();
        }
        return parentId;
    }

    private ResourceUpdate<ServiceVisit> createServiceVisitFamily(ServiceVisit leadChild)
    {
        ServiceVisit p = ServiceVisitFamilyUtil.createParent(leadChild);
        // A newly created parent takes the no-argument version modifier, since it has no earlier
        // version of its own.
        return ResourceUpdate.getResourceUpdate(p, serviceManager.getVersionModifier());
    }

    /**
     * Rota visits are always referenced by their own id, so unlike the service-visit variant there
     * is no owner check.
     */
    private String getOrCreateRotaVisitParent(RotaVisit parentCandidate, List<ResourceUpdate<RotaVisit>> visitUpdates)
    {
        String parentId;
        if (ServiceVisitFamilyUtil.isParent(parentCandidate))
        {
            parentId = parentCandidate.getId();
        }
        else
        {
            ResourceUpdate<RotaVisit> parentUpdate = createRotaVisitFamily(parentCandidate);
            visitUpdates.add(parentUpdate);
            parentId = parentUpdate.getResource().getId();
            visitUpdates.add(joinFamily(parentCandidate, parentId));
        }
        return parentId;
    }

    private ResourceUpdate<RotaVisit> createRotaVisitFamily(RotaVisit leadChild)
    {
        RotaVisit p = RotaVisitFamilyUtil.createParent(leadChild);
        return ResourceUpdate.getResourceUpdate(p, serviceManager.getVersionModifier());
    }

    @Override
    public void visitDeselected(ServiceVisit v)
    {
        if (v != null)
        {
            // A null visit clears the whole selection; listeners receive the same argument, null
            // included.
            selected.remove(v.getId());
        }
        else
        {
            selected.clear();
        }
        for (VisitActionListener l : listners)
        {
            l.visitDeselected(v);
        }
    }

    @Override
    public void visitSelected(ServiceVisit v)
    {
        // Clearing first keeps the selection to a single visit; v must not be null because its id
        // is read here.
        selected.clear();
        if (!selected.containsKey(v.getId()))
            selected.put(v.getId(), v);
        for (VisitActionListener l : listners)
        {
            l.visitSelected(v);
        }
    }

    @Override
    public boolean isSelected(String visitId)
    {
        // True only for the visit last selected through visitSelected and not since deselected.
        return selected.containsKey(visitId);
    }

    public void commitMovedVisits(Collection<? extends MovedVisit> moved, boolean tentative, WorkMode workMode)
    {
        // Non-slave visits are placed before slave visits, each group keeping its order, so slaves
        // are updated after the others in the batch; e.g. [S1, A, S2, B] becomes [A, B, S1, S2].
        moved = Stream.concat(
                moved.stream().filter(m -> !SlaveVisitRule.isSlaveVisit(m.getVisit())),
                moved.stream().filter(m -> SlaveVisitRule.isSlaveVisit(m.getVisit()))).toList();

        // Work modes other than Calendar and Rota commit nothing.
        if (workMode == WorkMode.Calendar)
        {
            List<ResourceUpdate<ServiceVisit>> updates = moved.stream().map(mv ->
            {
                ServiceVisit v = mv.getVisit();
                // The update is tentative only if the request or the visit is tentative and the
                // visit is currently calendar-owned; a tentative rota-owned visit is therefore
                // committed as non-tentative.
                VersionModifier vm = serviceManager.getVersionModifier(v.getVersion(),
                        (tentative || v.isTentative()) && v.getCurrentOwner() == ServiceVisit.Origin.Calendar);
                // The visit is rebuilt as calendar-origin on the moved route, date and time, with
                // an empty property map passed to the factory.
                ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, v, mv.getRouteId(), new WhenDate(mv.getWhen().getLocalDate(), mv.getWhen()), Map.of());
                return ResourceUpdate.getResourceUpdate(updated, vm);
            }).collect(Collectors.toList());
            routeCalendar.setResources(updates);
        }
        else if (workMode == WorkMode.Rota)
        {
            List<ResourceUpdate<RotaVisit>> updates = moved.stream()
                    .map(mv -> updateRotaVisit(mv, mv.getWhen().getLocalDate(), mv.getRouteId()))
                    .collect(Collectors.toList());
            rota.setResources(updates);
        }
    }

    /**
     * Picks how to record a rota move from the visit's current date: a date-specific deviation is
     * updated in place, else a weekday deviation is updated, else the root anchor date is shifted
     * by the day difference; in the two deviation cases the stored rota time is kept and only
     * properties change.
     */
    private ResourceUpdate<RotaVisit> updateRotaVisit(MovedVisit mv, LocalDate newDate, String onRoute)
    {
        ServiceVisit v = mv.getVisit();
        LocalDate currentDate = v.when().getLocalDate();
        LocalDate anchorDate = RotaVisitFactory.getAnchorDate(v.getProperties());
        Map<String, String> properties = new TreeMap<>();
        DayOfWeek dayOfWeek = DayOfWeek.getDayOfWeek(currentDate);
        When newWhen;
        if (RotaUtil.getDeviatingWhenByDate(v, currentDate) != null)
        {
            Map<LocalDate, DeviatingWhen> current = RotaUtil.updateDeviatingByDate(v, mv.getWhen(), currentDate,
                    false);
            RotaUtil.setWhenDeviationDates(properties, current);
            RotaVisit rotaVisit = rota.getResource(v.getOriginId());
            // The base rota time is read back unchanged, so this move lives only in the
            // date-specific deviation properties.
            newWhen = rotaVisit.when();
        }
        else if (RotaUtil.isFromDeviating(v, dayOfWeek))
        {
            Map<DayOfWeek, DeviatingWhen> current = RotaUtil.updateDeviatingWhen(v, mv.getWhen(), dayOfWeek, false);
            RotaUtil.setWhenDeviations(properties, current);
            RotaVisit rotaVisit = rota.getResource(v.getOriginId());
            // Likewise the weekday's base time is kept and only the weekday deviation map carries
            // the new time.
            newWhen = rotaVisit.when();
        }
        else
        {
            // Update root date, i.e. from now on
            LocalDate oldDate = v.when().getLocalDate();
            // Day difference from the current to the new date, e.g. a Monday visit dropped on the
            // Wednesday of the same week gives 2, and a backward move gives a negative number.
            long diff = ChronoUnit.DAYS.between(v.when().getLocalDate(), newDate);
            anchorDate = RotaVisitFactory.getNewAnchorDate(v, oldDate, diff);
            // Children of a parent are shifted by the same difference so the family keeps its
            // spacing.
            setChildAnchorDates(v, properties, oldDate, diff);
            RotaVisitFactory.setMovedByDate(properties, v.when().getLocalDate());
            RotaVisitUtil.logIllegalRotaVisitCreation(v);
            // When the weekday has a deviating duration, only the new start is taken and the
            // rota's base duration is kept, so the weekday duration is not written into the root.
            if (RotaUtil.isDurationDeviating(v, dayOfWeek))
            {
                RotaVisit rotaVisit = rota.getResource(v.getOriginId());
                newWhen = new When(mv.getWhen().getFrom(), rotaVisit.when().getDuration());
            }
            else
            {
                newWhen = mv.getWhen();
            }
        }
        // Rota updates are never tentative.
        VersionModifier vm = serviceManager.getVersionModifier(v.getVersion(), false);
        // The rebuilt rota visit is keyed by the visit's origin id and carries its current
        // version, with the adjusted anchor date and collected properties.
        RotaVisit rv = RotaVisitFactory.createRotaVisit(v.getOriginId(),
                                                        v.getCustomer(),
                                                        v.getServiceAgreement(),
                                                        anchorDate,
                                                        onRoute,
                                                        newWhen,
                                                        properties,
                                                        v.getVersion());
        return ResourceUpdate.getResourceUpdate(rv, vm);
    }

    /**
     * Only parents are affected: each child's origin id maps to its own shifted anchor date,
     * wrapped in a per-child property map and stored inside the parent's properties; child origin
     * ids must be distinct because toMap throws on duplicate keys.
     */
    private void setChildAnchorDates(ServiceVisit v, Map<String, String> properties, LocalDate oldDate, long diff)
    {
        if (ServiceVisitFamilyUtil.isParent(v))
        {
            Map<String, LocalDate> dates = serviceVisitFamilyUtil.getChildren(v)
                    .stream()
                    .collect(Collectors.toMap(ServiceVisit::getOriginId,
                            c -> RotaVisitFactory.getNewAnchorDate(c,
                                    oldDate,
                                    diff)));
            Map<String, Map<String, String>> childProperties = dates.entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            e ->
                            {
                                TreeMap<String, String> m = new TreeMap<String, String>();
                                RotaVisitFactory.setAnchorDate(m, e.getValue());
                                return m;
                            }));
            ResourceUtil.setChildProperties(properties, childProperties);
        }
    }

    @Override
    public void createMovedVisits(VisitDisplayComponent vdc, Collection<MovedVisit> moved, String onRoute, LocalDate newDate, boolean tentative, WorkMode workMode)
    {
        Stopwatch watch = Stopwatch.createStarted();
        // The parent candidate is looked up only for the first moved visit, so moved must not be
        // empty or get() throws.
        MovedVisit parent = vdc.getParentCandidate(moved.stream().findFirst().get());
        switch (workMode)
        {
            case Calendar:
                createMovedServiceVisits(parent, moved, onRoute, newDate, tentative, workMode);
                break;
            case Rota:
                createMovedRotaVisits(parent, moved, onRoute, newDate, tentative, workMode);
                break;
        }
        watch.stop();
        serviceManager.logElapsedTime(watch, getClass().getName(), "createMovedVisits");
    }

    /**
     * Copies each moved visit as a new calendar-origin visit on onRoute at newDate, keeping its
     * time of day, a copy of its properties and its version; with a parent the copies join its
     * family, otherwise each is versioned with the tentative flag.
     */
    public void createMovedServiceVisits(MovedVisit parent, Collection<MovedVisit> moved, String onRoute, LocalDate newDate, boolean tentative, WorkMode workMode)
    {
        List<ResourceUpdate<ServiceVisit>> visitUpdates = new LinkedList<>();
        // This stream is lazy and is consumed exactly once, in whichever branch below runs.
        Stream<ServiceVisit> newVisitsStream = moved.stream()
                .map(mv -> ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar,
                                                                  mv.getVisit(),
                                                                  onRoute,
                                                                  new WhenDate(newDate, mv.getWhen()),
                                                                  new TreeMap<String, String>(mv.getVisit().getProperties()),
                                                                  mv.getVisit().getVersion()));
        if (parent != null)
        {
            // Create new visits as children
            String parentId = getOrCreateServiceVisitParent(parent.getVisit(), visitUpdates);
            // Parent creation and the candidate's join are already in the list, so the copies'
            // joins follow them in the batch.
            visitUpdates.addAll(newVisitsStream.map(v -> joinFamily(v, parentId)).collect(Collectors.toList()));
        }
        else
        {
            visitUpdates.addAll(newVisitsStream.map(v -> ResourceUpdate.getResourceUpdate(v,
                                                                                        serviceManager.getVersionModifier(v.getVersion(), tentative)))
                    .collect(Collectors.toList()));
        }
        routeCalendar.setResources(visitUpdates);
    }

    /**
     * Creates rota visits from the moved visits on onRoute anchored at newDate, skipping any that
     * are currently calendar-owned, and joins them to the parent's rota family when a parent is
     * given.
     */
    public void createMovedRotaVisits(MovedVisit parent, Collection<MovedVisit> moved, String onRoute, LocalDate newDate, boolean tentative, WorkMode workMode)
    {
        List<ResourceUpdate<RotaVisit>> rotaUpdates = new LinkedList<>();
        Stream<RotaVisit> newVisits = moved.stream()
                .filter(mv -> mv.getVisit().getCurrentOwner() != ServiceVisit.Origin.Calendar)
                .map(mv ->
                {
                    ServiceVisit v = mv.getVisit();
                    Map<String, String> properties = new TreeMap<>(v.getProperties());
                    // Each new rota visit starts with a fresh no-deviation map built from its
                    // service agreement and moved time, replacing any deviations copied with the
                    // properties.
                    RotaUtil.setWhenDeviations(properties, RotaUtil.getNoDeviationsMap(v.getServiceAgreement(), mv.getWhen()));
                    return RotaVisitFactory.createRotaVisit(v.getOriginId(),
                            v.getCustomer(),
                            v.getServiceAgreement(),
                            newDate,
                            onRoute,
                            mv.getWhen(),
                            properties);
                });
        if (parent != null)
        {
            // The parent candidate is resolved to its rota resource through its origin id before
            // the family is found or created.
            RotaVisit rotaParent = rota.getResource(parent.getVisit().getOriginId());
            String rotaParentId = getOrCreateRotaVisitParent(rotaParent, rotaUpdates);
            rotaUpdates.addAll(newVisits.map(rv -> joinFamily(rv, rotaParentId)).collect(Collectors.toList()));
        }
        else
        {
            // Without a parent each new rota visit is committed as non-tentative, ignoring the
            // tentative argument.
            rotaUpdates.addAll(newVisits.map(rv -> ResourceUpdate.getResourceUpdate(rv,
                                                                                  serviceManager.getVersionModifier(rv.getVersion(), false)))
                    .collect(Collectors.toList()));
        }
        rota.setResources(rotaUpdates);
    }
}
