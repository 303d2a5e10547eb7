/*
 * Paints an employee's working time behind a day route panel: a translucent dark layer over the
 * parts of the day outside the agreed work times, and coloured bars at the start and end of each
 * final work time. The employee comes from the day route header; accepting a new header reloads
 * the activity log and both time lists in the background when the duty roster module is active.
 * The two updateWorktime methods refresh the lists only for changes to the same employee and the
 * day shown. Before painting, times are split by whether their resource group belongs to the
 * route, using inactive periods from the activity log.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.DutyRosterUtil;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class WorkTimePainter {

    private final ServiceManager serviceManager;
    private final DayPanel dayPanel;
    /**
     * Final work times for the current employee and day; null until loaded or when no employee is
     * assigned. Read by paintWorkday.
     */
    private List<When> worktimeFinal;
    /**
     * Agreed work times, read by paintWorkingHours; while null the whole panel is shaded.
     */
    private List<When> workTimeAgreed;

    private WorktimeFinalUtil worktimeUtil;
    private Employee employee;
    private ActivityLogService activityService;
    /**
     * Activity log of the current employee and day; when it has inactive periods they drive the
     * split in filteredByInclusion.
     */
    private ActivityLog activityLog;
    private DutyRosterUtil dutyRosterUtil;

    /**
     * Last accepted header; its id and version decide whether a newly set header is ignored.
     */
    private DayRouteHeader dayRouteHeader;


    public WorkTimePainter(ServiceManager serviceManager, DayPanel dayPanel) {
        this.serviceManager = serviceManager;
        this.dayPanel = dayPanel;
        activityService = serviceManager.getActivityService();
        dutyRosterUtil = serviceManager.getDutyRosterUtil();
        worktimeUtil = new WorktimeFinalUtil(serviceManager.getContractService(), serviceManager.getEmployeeService(),
                serviceManager.getActivityService());
    }

    /**
     * Accepts only a log for the current employee and the day shown; recomputes both lists on the
     * calling thread and repaints. Agreed times depend on the day alone, not on the log.
     */
    public void updateWorktime(ActivityLog al) {
        if (employee == null
                || !employee.getId().equals(al.getSourceId())
                || !dayPanel.getCurrentDayLocal().equals(al.getDate())) {
            return;
        }
        activityLog = al;
        worktimeFinal = worktimeUtil.getFinalWorktime(employee, al);
        workTimeAgreed = worktimeUtil.getAgreedWorktime(employee, dayPanel.getCurrentDayLocal());
        dayPanel.repaint();
    }

    /**
     * A duty roster change for the employee on the day shown reloads the work times. Days of other
     * employees, and every day while no employee is set, are ignored.
     */
    public void updateWorktime(DutyDay dd) {
        if (employee == null
                || !employee.getId().equals(dd.getEmployeeId())
                || !dayPanel.getCurrentDayLocal().equals(dd.getDate())) {
            return;
        }
        // Copied into locals so the background task uses this call's employee and date even if the
        // fields change while it runs.
        Employee e = employee;
        LocalDate date = dayPanel.getCurrentDayLocal();
        WebClient.runSwingAsync(() -> {
            worktimeFinal = worktimeUtil.getFinalWorktime(e, date);
            workTimeAgreed = worktimeUtil.getAgreedWorktime(e, date);
            dayPanel.repaint();
        });
    }

    /**
     * Ignores null and a header with the same id and version as the current one; any other header
     * replaces the employee. With the duty roster module inactive, the time lists keep their
     * previous values.
     */
    public void setDayRouteHeader(DayRouteHeader dayRouteHeader){
        if(dayRouteHeader == null
            || this.dayRouteHeader != null
            && Objects.equals(this.dayRouteHeader.getId(), dayRouteHeader.getId())
            && Objects.equals(this.dayRouteHeader.getVersion(), dayRouteHeader.getVersion())) {
            return;
        }

        this.dayRouteHeader = dayRouteHeader;
        employee = dayRouteHeader.getAssignedEmployee();
            if (serviceManager.isModuleActive("dk.jalrolix.dispatch.dutyroster")) {
            if (employee != null) {
                Employee e = employee;
                DayRouteHeader header = dayRouteHeader;
                LocalDate date = dayPanel.getCurrentDayLocal();
                WebClient.runSwingAsync(() -> {
                    ActivityLog log = activityService.getActivityLogBySourceId(Employee.class, e.getId(), date);
                    List<When> fin = worktimeUtil.getFinalWorktime(e, date);
                    List<When> agreed = worktimeUtil.getAgreedWorktime(e, date);
                    // Compares by identity: if another header was set while loading, this result
                    // is dropped so it can't overwrite data for the newer header.
                    if (this.dayRouteHeader != header) {
                        return;
                    }
                    activityLog = log;
                    worktimeFinal = fin;
                    workTimeAgreed = agreed;
                });
            } else {
                // With no assigned employee both lists are cleared, so no times from the previous
                // employee stay.
                worktimeFinal = null;
                workTimeAgreed = null;
            }
        }

    }

    /**
     * Shades at 10% opacity the gaps between agreed intervals, walking them in sorted order with
     * y1 as the end of the previous one. Intervals 8-12 and 13-16 fill from the top to y(8), from
     * y(12) to y(13), and finally from y(16) to the bottom. With no employee or no agreed times,
     * only the last fill runs and covers the whole panel.
     */
    public void paintWorkingHours(Graphics2D g2) {
        Dimension d = dayPanel.getSize();
        Composite c = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
        g2.setColor(Color.BLACK);

        int y1 = 0;
        if (employee != null && workTimeAgreed != null) {
            // Included groups and, when shown, excluded ones are merged and sorted, so agreed time
            // in either list counts as working time here.
            List<When> whens = filteredByInclusion(employee, workTimeAgreed).values().stream()
                    .flatMap(Collection::stream)
                    .sorted()
                    .collect(Collectors.toList());
            for (When when : whens) {
                int y2 = dayPanel.getYfromTime(when.getFrom());
                g2.fillRect(0, y1, d.width, y2 - y1);
                y1 = dayPanel.getYfromTime(when.getTo());
            }
        }
        g2.fillRect(0, y1, d.width, d.height - y1);

        g2.setColor(Color.BLACK);
        g2.setComposite(c);
    }

    /**
     * Marks the start and end of each final work time with 5-pixel bars at 80% opacity: orange for
     * included resource groups, red for excluded ones, which appear only when the showAllWorktime
     * filter is enabled.
     */
    public void paintWorkday(Graphics2D g2) {

        if (employee != null && worktimeFinal != null) {
            Dimension d = dayPanel.getSize();

            Composite c = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
            Map<Boolean, List<When>> all = filteredByInclusion(employee, worktimeFinal);
            for (Map.Entry<Boolean, List<When>> entry : all.entrySet()) {
                g2.setColor(entry.getKey() ? Color.ORANGE : Color.RED);
                for (When when : entry.getValue()) {
                    int from = dayPanel.getYfromTime(when.getFrom());
                    int to = dayPanel.getYfromTime(when.getTo());
                    g2.fillRect(0, from, d.width, 5);
                    g2.fillRect(0, to, d.width, 5);
                }
            }

            g2.setColor(Color.BLACK);
            g2.setComposite(c);
        }
    }

    /**
     * Without an activity log or without inactive periods, the given list is returned as is under
     * true. Otherwise the given list is not used: times come from the duty roster util, grouped by
     * resource group for the shown day; the key "!NO_RESOURCEGROUP!" and groups related to the
     * route go under true, other groups under false only when showAllWorktime is enabled. Both
     * lists are then sorted, and both keys exist even when empty.
     */
    private Map<Boolean, List<When>> filteredByInclusion(Employee e, List<When> defaultWorkTime) {

        Collection<ActiveResourceInactivePeriod> periods = activityLog != null ?
                ActiveResourceUtil.getInactivePeriods(activityLog) : Collections.emptyList();

        Map<Boolean, List<When>> all = new HashMap<>();
        if (periods.isEmpty()) {
            all.put(true, defaultWorkTime);
        } else {
            Map<String, List<When>> whens = dutyRosterUtil.getWhensByResourceGroup(periods, dayPanel.getCurrentDayLocal());
            boolean showAll = serviceManager.isFilterEnabled("showAllWorktime");
            all.put(true, new LinkedList<>());
            all.put(false, new LinkedList<>());
            if (!whens.isEmpty()) {
                // Empty when the panel has no route or the route resource isn't found; then only
                // the no-group key counts as included.
                Set<String> routeResourceGroups =
                        Optional.ofNullable(dayPanel.getRoute())
                                .map(serviceManager.getRouteService()::getResource)
                                .filter(Objects::nonNull)
                                .map(ResourceGroupUtil::getGroupIds)
                                .orElse(Collections.emptySet());

                whens.entrySet().forEach(entry -> {
                    boolean isIncludedResourceGroup = entry.getKey().equals("!NO_RESOURCEGROUP!")
                            || isIncluded(routeResourceGroups, entry.getKey());

                    if (isIncludedResourceGroup || showAll) {
                        // The key is the inclusion flag itself, so with showAll an unrelated group
                        // lands in the false list.
                        all.get(isIncludedResourceGroup).addAll(entry.getValue());
                    }
                });
            }
            Collections.sort(all.get(true));
            Collections.sort(all.get(false));
        }

        return all;
    }


    /**
     * Each trimmed route group id and the work time group are expanded into sets through
     * fetchResourceGroupSubTree. The result is true when the work time group is in the route
     * groups' set, or when its own set shares any id with that set. Any exception is printed and
     * the group counts as included.
     */
    public boolean isIncluded(Set<String> routeResourceGroups, String worktimeResourceGroup) {
        try {
            ResourceGroupTree resourceGroupTree = serviceManager.getResourceGroupTree();
            Set<String> routeResourceGroupTree = new HashSet<>();
            routeResourceGroups.stream().map(String::trim)
                    .forEach(id -> resourceGroupTree.fetchResourceGroupSubTree(id, routeResourceGroupTree));

            Set<String> worktimeResourceGroupTree = new HashSet<>();
            resourceGroupTree.fetchResourceGroupSubTree(worktimeResourceGroup, worktimeResourceGroupTree);
            return routeResourceGroupTree.contains(worktimeResourceGroup)
                    || worktimeResourceGroupTree.stream().anyMatch(routeResourceGroupTree::contains);
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }
}
