/*
 * Collects violations for a day route header: those on the header for its date, plus, when an
 * employee is assigned, that employee's violations. Everything goes into one group with an empty
 * title, so the tooltip and popup show no title.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ViolationPainterDayRouteHeader extends ViolationPainterAbstract<DayRouteHeader>
{
    public ViolationPainterDayRouteHeader(ServiceManager sm)
    {
        super(sm);
    }

    @Override
    public Map<String, List<Violation>> getViolations(DayRouteHeader r)
    {
        LocalDate d = r.getDate();        
        List<Violation> violations = ResourceUtil.pruneDeleted(serviceManager.getValidationService().getResourcesBySource(DayRouteHeader.class, r.getId(), d, d));

        if (r.getAssignedEmployeeId() != null)
        {
            // Employee violations at LocalDate.EPOCH are loaded first, keyed by subtype. Those for
            // the route date are then added with putAll, so a dated violation replaces an EPOCH
            // one of the same subtype. toMap throws if one query returns two violations with the
            // same subtype.
            Map<SubType, Violation> list = ResourceUtil.pruneDeleted(serviceManager.getValidationService().getResourcesBySource(Employee.class, r.getAssignedEmployeeId(), LocalDate.EPOCH, LocalDate.EPOCH)).stream().collect(Collectors.toMap(Violation::getSubType, Function.identity()));
            list.putAll(ResourceUtil.pruneDeleted(serviceManager.getValidationService().getResourcesBySource(Employee.class, r.getAssignedEmployeeId(), d, d)).stream().collect(Collectors.toMap(Violation::getSubType, Function.identity())));
            // Cancelled employee violations are dropped; the header's own violations are kept in
            // any state.
            violations.addAll(list.values().stream().filter(v -> v.getState() != ViolationState.Cancelled).collect(Collectors.toList()));
        }

        Map<String, List<Violation>> map = new TreeMap<>();
        map.put("", violations);
        return map;
    }

}
