/*
 * Builds an HTML table tooltip that compares granted minutes with spent and planned minutes for a
 * calendar-mode fulfillment. Every label goes through translate, which falls back to the key's
 * text when no translater was given. If the agreement's frequency kind is Undefined, the table has
 * one row of completed and planned minutes. Otherwise it has four rows: cumulated target,
 * planning, balance and available. The header's two columns cover up to today and the next
 * DAYSAHEAD days.
 */
package dk.jalrolix.dispatch.fulfillment.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.fulfillment.impl.FulfillmentUtilCalendar;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.time.VisitFrequency;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

public class ServiceAgreementFulfillmentCalendarTooltip {

	
	private AttributeTranslater translater;
	
	
	public ServiceAgreementFulfillmentCalendarTooltip(AttributeTranslater translater) {
		this.translater = translater;
	}
	
	
	private String translate(Object key) {
		return (translater != null) ? translater.translate(key) : key.toString();		
	}
	

	
	
	/**
	 * Only the first character is changed, so "cumulation" with true becomes "Cumulation". The
	 * translated text must be non-empty, or substring(0, 1) throws.
	 */
	private String translate(Object key, boolean capitalizeFirstLetter) {
		String s = translate(key);
		Function<String, String> cap = (capitalizeFirstLetter) ? String::toUpperCase : String::toLowerCase;
		return cap.apply(s.substring(0, 1)) + s.substring(1);
	}
	

	public String getToolTip(ServiceAgreement sa, FulfillmentCalendar f) {
		
		LocalDate today = LocalDate.now();
		
		String rows = "";

		// The pattern gives the day, a period, the standalone abbreviated month and a four-digit
		// year, in the default locale.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d. LLL yyyy");
		// This end or lookahead date is shown only in the last cell of the AVAILABLE row.
		String enddateString = FulfillmentUtilCalendar.getEndOrLookaheadDate(sa).format(formatter);
		
		int completed = f.getCompleted();
		int planned = f.getPlanned();
		int futureTarget = f.getFutureTarget();
		int pastTarget = f.getPastTarget();
		
		// An Undefined frequency has no target to compare against, so only spent and planned
		// minutes are listed.
		if (sa.getVisitFrequency().getKind() == VisitFrequency.Kind.Undefined) {
			rows += String.format(
				"<tr><td>%s %s %s</td><td>%d %s</td><td>%d %s</td></tr>", 
				translate("PLANNED"), translate("IN", false), translate("WorkMode_Calendar", false), completed, translate("MINUTES"), planned, translate("MINUTES"));			
		}
		else {

			String todayString = today.format(formatter);

			rows += String.format(
				"<tr><td>%s</td><td>%d %s %s</td><td>%d %s %s</td></tr>",
				translate("CUMULATION", true), pastTarget, translate("MINUTES"), translate("CUMULATED"), futureTarget, translate( "MINUTES"), translate("WILL_BE_CUMULATED"));
							
			rows += String.format("<tr><td>%s</td><td>%d %s %s</td><td>%d %s %s (%s %s %s)</td></tr>",
				translate("PLANNING", true), completed, translate("MINUTES"), translate("SPENT"), planned, translate("MINUTES"), translate("PLANNED", false), translate("WorkMode_Rota", false), translate( "AND"), translate("WorkMode_Calendar", false));

			// Balance is target minus usage. For example, pastTarget 120 and completed 90 give
			// avNow 30, shown as "+30". Negative values already carry "-" from %d, and zero gets
			// no sign.
			int avNow = pastTarget - completed;
			int avNext = futureTarget - planned;
			String avNowSign = (avNow>0) ? "+" : "";
			String avNextSign = (avNext>0) ? "+" : "";
			rows += String.format("<tr><td>%s</td><td>%s%d %s</td><td>%s%d %s</td></tr>",
				translate("BALANCE_IN_PERIOD", true), avNowSign, avNow, translate("MINUTES"), avNextSign, avNext, translate("MINUTES"));
			
			// The second cell is cumulative up to the end date. For example, avNow 30 and avNext
			// -10 show 20. This row adds no "+" sign.
			rows += String.format("<tr><td>%s</td><td>%d (%s)</td><td>%d (%s)</td></tr>",
				translate("AVAILABLE", true), avNow, todayString, avNext+avNow, enddateString);			
			
		}
		
		// The DAYSAHEAD in the header is fixed, independent of enddateString.
		String mouseover = String.format(
				"<html><table border=\"1\"><tr><th></th><th>%s %s</th><th>%s %d %s</th></tr>%s</table></html>",
				translate("TO_INCLUSIVE", true), translate("TODAY"), translate("THE_NEXT", true), FulfillmentUtilCalendar.DAYSAHEAD, translate("DAYS"), rows);
		
		return mouseover;
	
	}
	
	
}
