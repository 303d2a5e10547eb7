/*
 * Generates repeatable made-up visits for customers and employees, with no external calendar
 * behind them. getServiceVisits picks the customer or employee path by resource type, and each
 * path walks every day from from through to, inclusive. Each day's times come from a Random seeded
 * with the resource id hash plus the weekday number. The same resource therefore gets the same
 * visits on every call for that weekday. Each visit is wrapped as a personal visit, flagged true
 * for customers and false for employees.
 */
package dk.jalrolix.dispatch.calendar.external.pull;

import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.calendar.PersonalVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

public class ExternalCalendarVisitProviderHardcoded implements ExternalCalenderVisitProviderInterface {
	
	private WorktimeFinalUtil worktimeFinalUtil;
	
	public ExternalCalendarVisitProviderHardcoded(WorktimeFinalUtil worktimeFinalUtil) {
		this.worktimeFinalUtil = worktimeFinalUtil;
	}

	/**
	 * The visits are generated here, so there is no external account to log in to.
	 */
	@Override
	public void authenticate(Employee e, String apiKey, String password) {
	}

	@Override
	public List<ServiceVisit> getServiceVisits(AbstractResource r, LocalDate from, LocalDate to,
			ResourceBranchFilter branch) {
		List<ServiceVisit> visits;
		// Any other resource type gets an empty, immutable list.
		if(r instanceof Customer) {
			visits = fetchCustomerCalendar((Customer) r, from, to);
		} else if(r instanceof Employee) {
			visits = fetchEmployeeCalendar((Employee) r, from, to);
		} else visits = List.of();
		return visits;
	}
	
	private static String getStableId(String resourceId, LocalDate date, int from) {
		// For example, resource "c7" with from 500 gives "c7#", the formatted date, then "#500".
		return resourceId + '#' + DateFormatter.formatDateOnly(date) + '#' + from;
	}

	private ServiceVisit createVisit(String id ,Customer c, String description, WhenDate when) {
		// Map.of throws NullPointerException if description is null.
		Map<String, String> properties = Map.of("adhocDesc",description);
		return ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.External, getStableId(id, when.getLocalDate(), when.getFrom()),
				c, null, id, when, properties, Version.getNullVersion());
	}
	
	private List<ServiceVisit> fetchCustomerCalendar(Customer c, LocalDate from, LocalDate to) {
		List<ServiceVisit> visits = new LinkedList<>();
		for(LocalDate f = from; !f.isAfter(to); f = f.plusDays(1)) {
			// The seed uses the weekday value, 1 to 7, not the date, so every Monday repeats the
			// same draw.
			Random generator = new Random(c.getId().hashCode() + DayOfWeek.from(f).getValue());
			int duration = 30 + generator.nextInt(30);
			// Duration is 30 to 59, so the visit ends before 960. For example, duration 45 gives a
			// start of 480 to 914.
			int start = 480 + generator.nextInt(480 - duration);
			ServiceVisit v = createVisit(c.getId(), c, "Aktivitetet", new WhenDate(f, start, duration));
			visits.add(PersonalVisitFactory.newPersonalVisit(v, true));
		}
		return visits;
	}
	
	private List<ServiceVisit> fetchEmployeeCalendar(Employee e, LocalDate from, LocalDate to) {
		List<ServiceVisit> visits = new LinkedList<>();
		for(LocalDate f = from; !f.isAfter(to); f = f.plusDays(1)) {
			// A null worktime from the util is treated as no worktime.
			List<When> worktime = Optional.ofNullable(worktimeFinalUtil.getFinalWorktime(e, f)).orElse(List.of());
			for(When when : worktime) {
				// Intervals of 90 or less are skipped, which keeps nextInt's bound positive, since
				// duration can be up to 59.
				if(when.getDuration() > 90) {
					// Reseeding per interval gives every qualifying interval on a day the same
					// duration and offset.
					Random generator = new Random(e.getId().hashCode() + DayOfWeek.from(f).getValue());
					int duration = 30 + generator.nextInt(30);
					int start = when.getFrom() + generator.nextInt(when.getDuration() - duration);
					// Employee visits carry no customer.
					ServiceVisit v = createVisit(e.getId(), null, "Aktivitetet", new WhenDate(f, start, duration));
					visits.add(PersonalVisitFactory.newPersonalVisit(v, false));
				}
			}
		}
		return visits;
	}
}
