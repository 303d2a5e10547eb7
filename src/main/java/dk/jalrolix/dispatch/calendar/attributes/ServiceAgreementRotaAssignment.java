/*
 * Supplies the "rotaAssignment" attribute, a comma-separated summary of the agreement's
 * non-deleted rota visits, and an HTML tooltip that shows the same visits as a table. Both query
 * the rota by agreement id and skip agreements whose customer is internal. A visit whose route the
 * route provider cannot find shows an empty route name.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.stream.Collectors;

public class ServiceAgreementRotaAssignment extends
		ServiceAgreementRotaRefreshAttribute {

	private ResourceProvider<Route> routeService;

	
	public ServiceAgreementRotaAssignment(ResourceBySourceProvider<RotaVisit> rota,
			ResourceProvider<Route> routeService,
			ResourceProvider<ServiceAgreement> serviceAgreementService) {
		super("rotaAssignment", rota, serviceAgreementService);
		this.routeService = routeService;
	}

	@Override
	public String getToolTipText(ServiceAgreement c) {
		if (c.getCustomer().getType() ==Customer. Type.Internal)
			return translate("INTERNAL_TIME");
		String s = "<html>";
		long n = rota.getResourcesBySource(ServiceAgreement.class, c.getId()).stream()
				.filter(v -> !v.isDeleted()).count();
		// With no visits the tooltip is a plain sentence without HTML; otherwise it opens with a
		// sentence giving the visit count, in singular wording for one visit.
		if (n == 0) return translate("NOT_IN", true) + " " + translate("ROTA");
		
		s += n > 0?String.format("%s %s %s %s %s %d ", translate("THIS", true), translate("SERVICE_AGREEMENT", false), translate("IS"),
				translate("PUT_IN"), translate("THE_ROTA"), n):"";
		if (n == 1)
			s += translate("ONE_TIME");
		else if (n > 1)
			s += translate("TIMES");
		// The header ends by opening the first data row, rows are joined with "</tr><tr>", and the
		// closing "</tr>" is appended last, so every row is closed.
		String header = "<table border=\"1\"><tr><th>%s</th><th>%s</th><th>%s</th>"
		+ "<th>%s</th><th>%s</th></tr><tr>"; 
		s += String.format(header, 
				translate("ROUTE", true), translate("TIME", true), translate("MINUTES", true), 
				translate("FREQUENCY", true),
				translate("STARTDATE", true));
		
		s += rota.getResourcesBySource(ServiceAgreement.class, c.getId()).stream()
				.filter(v -> !v.isDeleted()).map(this::formatForMouseOver).
				collect(Collectors.joining("</tr><tr>"));
		return s + "</tr></table></html>";
	}

	@Override
	public Object getAttribute(ServiceAgreement c) {
		if (c.getCustomer().getType() ==Customer. Type.Internal)
			return "-";
		return rota.getResourcesBySource(ServiceAgreement.class, c.getId()).stream()
				.filter(v -> !v.isDeleted()).map(this::format)
				.collect(Collectors.joining(", "));
	}
	
	/**
	 * Produces text like "<route> [<hour>] / <weekday> (<date>)"; a visit without an anchor date
	 * shows " / error" in place of the day and date.
	 */
	private String format(RotaVisit rv) {
		Route route = routeService.getResource(rv.getRoute());
		String s = (route != null?route.getName():"") + " [" + When.toHourString(rv.when().getFrom()) +"]";
		
		LocalDate date = rv.getAnchorDate();
		if (date != null) {
			s += " / " + translate (DayOfWeek.getDayOfWeek(date));
			s += " (" + DateFormatter.formatDateOnly(date) + ")";
		} else {
			s += " / error";
		}
		return s;
	}

	
	/**
	 * An undefined frequency gives an empty cell. A daily frequency limited to fewer than seven
	 * days lists those day names after "Hver". A daily frequency with all seven days, like every
	 * other kind, uses the locale's frequency name.
	 */
	private String getFrequencyString(RotaVisit v) {
		VisitFrequency frequency = v.getFrequency();
		if (frequency.getKind() == VisitFrequency.Kind.Undefined) {
			return "";
		}
		if (frequency.getKind() == VisitFrequency.Kind.Daily) {
			Set<DayOfWeek> days = v.getDays();
			if (days.size() < 7) {
				return "Hver "
						+ days.stream().map(e -> LocaleTerms.getDayName(e, false)).collect(Collectors.joining(", "));
			}
		}
		return LocaleTerms.getVisitFrequencyName(frequency);
		
	}

	private String formatForMouseOver(RotaVisit rv) {
		
		String s = "<td>";
		 // The pattern gives the day of month without padding, a dot, the short stand-alone month
		 // name in the default locale, then the year.
		 DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d. LLL yyyy");

		
		Route route = routeService.getResource(rv.getRoute());
		s += (route != null?route.getName():"") + "</td><td>Kl. " + When.toHourString(rv.when().getFrom()) +"</td><td>";
		
		
		// The duration is printed as returned, under the MINUTES column.
		s += rv.when().getDuration() + "</td><td>";
		s += getFrequencyString(rv)  + "</td><td>";
		LocalDate date = rv.getAnchorDate();
		if (date != null) {
			s += date.format(formatter);
		} else {
			s += " / error";
		}
		return s + "</td>";
	}

}
