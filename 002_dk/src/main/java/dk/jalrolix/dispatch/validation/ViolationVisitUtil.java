/*
 * Collects the violations to show for one ServiceVisit, keyed by the visit's description. A parent
 * visit is handled by recursing into its children. A Rota-owned visit reads violations filed under
 * its rota origin and, in Calendar context, merges in the visit's own violations, where cancelled
 * ones remove the subtypes they cancel. Any other visit reads only violations filed under its own
 * id and date.
 */
package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Utility class to get violations for a ServiceVisit.
 */
public class ViolationVisitUtil {

	/**
	 * Read on every call, so a provider set later is picked up. When it yields null, getViolations
	 * returns an empty map.
	 */
	private Supplier<ResourceByDateProvider<Violation>> validationService;
	private Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil;

	/**
	 * Create ViolationVisitUtil object.
	 * @param violationProvider - Content of this object should be updated before any calls to getViolations(ServiceVisit, Origin)
	 */
	public ViolationVisitUtil(final Supplier<ResourceByDateProvider<Violation>> violationProvider, final Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil) {
		this.validationService = violationProvider;
		this.serviceVisitFamilyUtil = serviceVisitFamilyUtil;
	}

	/**
	 * The TreeMap sorts entries by description. Children that share a description overwrite one
	 * another through putAll.
	 */
	public Map<String, List<Violation>> getViolations(final ServiceVisit visit, ServiceVisit.Origin context) {
		Map<String, List<Violation>> map = new TreeMap<>();
		if (validationService.get() == null)
			return map;
		if (ResourceFamilyUtil.isParent(visit)) {
			//Get all childs, call getViolations for each
			serviceVisitFamilyUtil.get().getChildren(visit, false).stream().map(v -> getViolations(v, context)).forEach((m) -> map.putAll(m));
		}
		else {
			//Get violations for ServiceVisit
			List<Violation> violations = new LinkedList<>();
			if (visit.getCurrentOwner() == ServiceVisit.Origin.Rota) {
				// The anchor date can differ from the visit's date. For example, with an anchor on
				// Monday and the visit moved to Tuesday, both days are queried.
				LocalDate d = RotaVisitFactory.getAnchorDate(visit.getProperties());
				violations.addAll(ResourceUtil.pruneDeleted(validationService.get().getResourcesBySource(RotaVisit.class, visit.getOriginId(), d, d)));
				if (!d.equals(visit.getDate())) {
					violations.addAll(ResourceUtil.pruneDeleted(validationService.get().getResourcesBySource(RotaVisit.class, visit.getOriginId(), visit.getDate(), visit.getDate())));
				}
				if (context == ServiceVisit.Origin.Calendar) {
					handleCalendarViolations(visit, violations);
				}
				Set<String> known = new HashSet<>();
				// Drops later entries whose id has already been seen, so the first occurrence
				// wins. The order is anchor-date rota violations, then visit-date ones, then
				// calendar additions.
				violations = violations.stream().filter(v -> !known.contains(v.getId())).peek(v -> known.add(v.getId())).collect(Collectors.toList());
			}
			else {
				LocalDate d = visit.getDate();
				violations.addAll(ResourceUtil.pruneDeleted(validationService.get().getResourcesBySource(ServiceVisit.class, visit.getId(), d, d)));
			}
			map.put(visit.getDescription(), violations);
		}
		 
		return map;
	}

	/**
	 * For each non-deleted violation filed under this visit on its date: a Cancelled one removes
	 * every list entry whose subtype equals the subtype it cancels, and any other one is appended.
	 * Removals also reach entries appended earlier in the same loop.
	 */
	private void handleCalendarViolations(ServiceVisit visit,
			List<Violation> violations) {
		//Must prune some violations
		LocalDate d = visit.getDate();
		ResourceUtil.pruneDeleted(validationService.get().getResourcesBySource(ServiceVisit.class, visit.getId(), d, d)).forEach( v-> {
			if (v.getState() == ViolationState.Cancelled) {
				Iterator<Violation> iter = violations.iterator();
				while (iter.hasNext()) {
					Violation p = iter.next();
					if (p.getSubType() == v.getSubType().getCancelles())
						iter.remove();
				}
			}
			else {
				violations.add(v);
			}
				
		});
	}

}
