/*
 * Fetches violations through the generic service proxy and adapts it in two ways. It narrows
 * lookups by source to violations whose type is exactly the requested source type. When an
 * incoming violation has the same id as a cached trunk copy but a different date, it drops that
 * cached copy.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ViolationJSONUtil;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ValidationServiceProxy extends GenericServiceProxy<Violation> implements ValidationService, WebClient {

	public ValidationServiceProxy(String host, ViolationJSONUtil util) {
		super(host, util);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return Violation.class;
	}
	
	@Override
	public List<Violation> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
		// The filter uses equals, not assignability, so a query with AbstractResource.class keeps
		// only violations typed exactly AbstractResource and drops those typed ServiceVisit.
		return super.getResourcesBySource(sourceType, sourceId, from, to, branch).stream()
				.filter(v -> v.getType().equals(sourceType))
				.collect(Collectors.toList());
	}
	
	@Override
	public void cacheSideEffect(Violation v) {
		Violation current = getCached(v.getId(), ResourceBranchFilter.trunk);
		// When the dates are equal, the cached entry is left alone. When they differ, the trunk
		// copy under the old date is cleared, so the cache does not keep the older version.
		if (current != null && !current.getDate().equals(v.getDate())) {
			clearCache(current, ResourceBranchFilter.trunk);
		}
	}
	
	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		// These are the source types this proxy reports for violations, including the base type
		// AbstractResource.
		return Arrays.asList(AbstractResource.class, ServiceVisit.class, RepeatedServiceVisit.class, RotaVisit.class, DayRouteHeader.class, Employee.class);
	}
	
}
