package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitInterface;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.transport.TransportRelationUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Assigns each displayed visit an indent column and a group size, so that concurrent visits can be
 * drawn side by side.
 */
public class VisitOverlapUtil {

    /**
     * Visits with the same transport signature are indented as one unit. Setters update every
     * member, getters read the first.
     */
    private static class IndentGroup {

        List<DisplayedVisitInterface<?>> visits;

        public IndentGroup(List<DisplayedVisitInterface<?>> dv) {
            visits = dv;
        }

        public Object getId() {
            return getLeader().getVisit().getId();
        }

        private DisplayedVisitInterface<?> getLeader() {
            // it is expected that all visits in a group point to the same transport.
            return visits.get(0);
        }

        public int getOverlapIndent() {
            return getLeader().getOverlapIndent();
        }

        public void setOverlapIndent(int i) {
            visits.forEach(dv -> dv.setOverlapIndent(i));
        }

        public int getOverlapGroup() {
            return getLeader().getOverlapGroup();
        }

        public void setOverlapGroup(int group) {
            visits.forEach(dv -> dv.setOverlapGroup(group));
        }

        /**
         * Spans the earliest start to the latest end, e.g. 600-660 and 630-700 give from 600,
         * length 100. The date comes from the first visit only.
         */
        public When getWhen() {
            int from = visits.stream().map(dv -> dv.getWhen().getFrom()).min(Integer::compareTo).get();
            int to = visits.stream().map(dv -> dv.getWhen().getTo()).max(Integer::compareTo).get();
            When when = new When(from, to - from);
            
            // extract the date if available for the visits
            DisplayedVisitInterface<?> dv = visits.get(0);
            if (dv.getWhen() instanceof WhenDate) {
                when = new WhenDate(((WhenDate) dv.getWhen()).getLocalDate(), when);
            }
            
            return when;
        }
    }

    /**
     * Calculate overlapping visits in the displayed list
     *
     * @param visits
     * @param ignoreDate
     */
    public static void calculateOverlap(Collection<? extends DisplayedVisitInterface<?>> visits, boolean ignoreDate) {
        //Calculate displayedVisitMap
        Map<String, DisplayedVisitInterface<?>> displayedVisitMap = new HashMap<>();
        for (DisplayedVisitInterface<?> dv : visits) {
            displayedVisitMap.put(dv.getVisit().getId(), dv);
        }

        //Add start/stop times matching the group intervals to be included
        Map<String, IndentGroup> times = createStartStopVisitList(displayedVisitMap, ignoreDate);

        //Calculate overlap by visiting all visits in time order, and calculate how they indent from the previous visit
        Map<Integer, Integer> groupSizes = new TreeMap<>();
        setIndentsAndGroupSize(times, groupSizes);

        //Update all indents, overlap groups and group sizes
        for (DisplayedVisitInterface<?> dv : visits) {
            String parent = ServiceVisitFamilyUtil.getParentId(dv.getVisit());
            // A child whose parent is displayed takes the parent's column and group size. The
            // indent is never below 1.
            DisplayedVisitInterface<?> leader = parent != null && displayedVisitMap.containsKey(parent) ? displayedVisitMap.get(parent) : dv;
            Integer size = groupSizes.get(leader.getOverlapGroup());
            dv.setOverlapIndent(Math.max(1, leader.getOverlapIndent()));
            dv.setGroupSize(Optional.ofNullable(size).orElse(1));
        }
    }


    /**
     * Prepare the list of displayed visits to be iterated from left to right in the TreeMap.
     * The keys are <time>#<f or t>#<end time>#<id>
     *
     * @param displayedVisitMap
     * @param ignoreDate
     * @return
     */
    private static Map<String, IndentGroup> createStartStopVisitList(Map<String, DisplayedVisitInterface<?>> displayedVisitMap, boolean ignoreDate) {

        // Times are zero-padded to 10 digits so that string order in the TreeMap matches numeric
        // order for non-negative values.
        Map<String, IndentGroup> times = new TreeMap<>();

        int i = 0;
        List<IndentGroup> indentGroups =
                displayedVisitMap
                        .values()
                        .stream()
                        .collect(Collectors.groupingBy(dv -> TransportRelationUtil.getTransportSignature(dv.getVisit())))
                        .values()
                        .stream()
                        .map(IndentGroup::new)
                        .collect(Collectors.toList());

        for (IndentGroup indentGroup : indentGroups) {
            When w = indentGroup.getWhen();
            // An indent of -1 marks a group not yet started. The sweep uses it to tell a start key
            // from an end key. Each group starts in its own overlap group.
            indentGroup.setOverlapIndent(-1);
            indentGroup.setOverlapGroup(i++);

            int f = w.getFrom();
            int t = w.getTo();
            if (!ignoreDate && w instanceof WhenDate) {
                WhenDate wd = (WhenDate) w;
                // Adds 1440 minutes per epoch day, so visits on different dates never overlap.
                f += wd.getLocalDate().toEpochDay() * 24 * 60;
                t += wd.getLocalDate().toEpochDay() * 24 * 60;
            }

            // At equal times, "f" sorts before "t", so starts come before ends.
            String fkey = String.format("%010d#f#%010d#%s", f, t, indentGroup.getId());
            //Note toend should be after tostart if both at same time, therefore move end 1 minute earlier if original is after tostart
            String tkey = String.format("%010d#t#%010d#%s", Math.max(f, (t - 1)), t, indentGroup.getId());
            times.put(fkey, indentGroup);
            times.put(tkey, indentGroup);
        }
        return times;
    }


    /**
     * Iterate the displayed visits in the TreeMap and compute how they are indented.
     *
     * @param times
     * @param groupSizes
     */
    private static void setIndentsAndGroupSize(Map<String, IndentGroup> times, Map<Integer, Integer> groupSizes) {
        // Sweeps the keys in time order. overlap is the highest occupied column, and a new start
        // takes the column above it.
        int overlap = 0;
        int currentGroup = -1;
        LinkedList<Integer> pendingStack = new LinkedList<>();


        for (IndentGroup dv : times.values()) {
            if (dv.getOverlapIndent() == -1) {
                // we've found a new task
                overlap++;

                dv.setOverlapIndent(overlap);

                if (currentGroup == -1) {
                    //This is the first task in group
                    currentGroup = dv.getOverlapGroup();
                    groupSizes.put(currentGroup, 1);
                } else {
                    // update the group
                    dv.setOverlapGroup(currentGroup);
                    // Group size is the deepest column reached while the group is active.
                    groupSizes.put(currentGroup, Math.max(overlap, groupSizes.get(currentGroup)));
                }
            } else {
                // The top column ended, so free it and every pending column directly below it.
                if (dv.getOverlapIndent() == overlap) {
                    // normal task ended (first)
                    overlap--;

                    // unwind pending stack tasks
                    while (!pendingStack.isEmpty() && pendingStack.getLast() == overlap) {
                        overlap--;
                        pendingStack.removeLast();
                    }
                } else {
                    // a sub task ended
                    int j = 0;
                    while (j < pendingStack.size() && pendingStack.get(j) < dv.getOverlapIndent()) {
                        // find the place for the new task, based on indent,
                        // in order to handle tasks reported ended in strange order
                        j++;
                    }

                    // push on stack
                    pendingStack.add(j, dv.getOverlapIndent());
                }
            }

            // With no active visits, the next start opens a new overlap group.
            if (overlap == 0) {
                currentGroup = -1;
            }
        }
    }
}
