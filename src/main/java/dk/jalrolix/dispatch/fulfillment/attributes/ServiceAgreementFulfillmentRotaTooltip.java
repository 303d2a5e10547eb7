/*
 * Builds the HTML tooltip for a rota-mode fulfillment. The columns compare minutes planned in the
 * rota with minutes granted, and each actual cell is coloured by Fulfillment.getStatusColorAsHex
 * from actual against target. When the agreement has no time slots, one row is built from its
 * overall frequency and duration. Otherwise getShiftRows adds one row per time slot, with a suffix
 * showing the frequency and minutes per period.
 */
package dk.jalrolix.dispatch.fulfillment.attributes;

import dk.jalrolix.dispatch.admin.DayTimeInterval;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentDuration;
import dk.jalrolix.dispatch.fulfillment.FulfillmentRota;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitUndefined;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ServiceAgreementFulfillmentRotaTooltip {

	
	private DayTimeIntervalUtil dayTimeIntervalUtil;
	private AttributeTranslater translater;


	public ServiceAgreementFulfillmentRotaTooltip(DayTimeIntervalUtil dayTimeIntervalUtil, AttributeTranslater translater) {
		this.dayTimeIntervalUtil = dayTimeIntervalUtil;
		this.translater = translater;
	}
			
	
	/**
	 * Rows follow dayTimeIntervalUtil's ordering and are joined with no separator. Slots where
	 * actual plus target is zero are dropped.
	 */
	private String getShiftRows(ServiceAgreement serviceAgreement, Collection<FulfillmentDuration> durations) {
			
		
		String rows = durations.stream()
			.sorted((e1, e2) -> dayTimeIntervalUtil.compareTo(e1.getDayTimeInterval(), e2.getDayTimeInterval()))
			.filter(e -> e.getActual() + e.getTarget() > 0)
			.map(e -> {
	
				// Without a fulfillment target, the VisitUndefined instance stands in as the
				// frequency.
				VisitFrequency freq = (e.getFulfillmentTarget() != null) ? e.getFulfillmentTarget().getFrequency() : VisitUndefined.getInstance();
				// Visit hours covering all 7 days count as every day, which makes a Daily
				// frequency read per day instead of per week.
				String period = getTimePeriodName(freq, serviceAgreement.getVisitHours().getDays().size() == 7, translater).toLowerCase();
				
				String n = "<tr><td>";
				// The all-day interval is labelled by the agreement's frequency name. Other slots
				// show their name and hour interval.
				if (dayTimeIntervalUtil.getAllDay().getId().equals(e.getDayTimeInterval().getId())) {
					n += LocaleTerms.getVisitFrequencyName(serviceAgreement.getVisitFrequency());
				}
				else {
					n += String.format("%s (%s %s)", e.getDayTimeInterval().getName(), translate("ATTIME"), e.getDayTimeInterval().getWhen().toHourInterval());
				}
				int actual = e.getActual(), target = e.getTarget();
				String color = Fulfillment.getStatusColorAsHex(actual, target);
				n += String.format("</td><td bgcolor=\"%s\">", color);
				String suff = "";
				// The suffix appears only when the frequency count and the target are both
				// non-zero. For example, count 2, 30 minutes and period "week" give " (2 x 30
				// <EVERY> week)" with translated words.
				if (freq.count() != 0) {
					suff = (e.getTarget() == 0) 
						? "" 
						: String.format(" (%d x %d %s %s)", freq.count(), e.getFulfillmentTarget().getMinutes(), translate("EVERY"), period);
				}

				n += String.format("%d %s</td><td>%d %s %s</td></tr>", actual, translate("MINUTES"), target, translate("MINUTES"), suff);
				return n;
			})
			.collect(Collectors.joining(""))
			;

		return rows;		
	}
	
	

	
	/**
	 * Return translation if possible else key.toString() 
	 */
	private String translate(Object key) {
		return (translater != null) ? translater.translate(key) : key.toString();		
	}

	
	String getToolTip(ServiceAgreement serviceAgreement, FulfillmentRota f) {

		Collection<FulfillmentDuration> durations = f.getDurationState();
		List<DayTimeInterval> timeSlots = dayTimeIntervalUtil.getTimeSlots(serviceAgreement, false);
		
		String allrows = "";		

		// With no time slots, the target is count times duration, so 3 visits of 20 minutes are
		// coloured against 60. Actual comes from the first duration, so durations must be
		// non-empty, or next() throws NoSuchElementException.
		if (timeSlots.isEmpty()) {
			VisitFrequency freq = serviceAgreement.getVisitFrequency();
			int actual = durations.iterator().next().getActual();
			String color = Fulfillment.getStatusColorAsHex(actual, freq.count() * serviceAgreement.getDuration());
			allrows = String.format("<tr><td>%s</td><td bgcolor=\"%s\">%d %s</td><td>%d x %d %s</td></tr>", 
				LocaleTerms.getVisitFrequencyName(freq), color, actual, translate("MINUTES"), freq.count(), serviceAgreement.getDuration(), translate("MINUTES"));			
		}
		else {
			allrows += getShiftRows(serviceAgreement, durations);
		}

		String mo = "<html><table border=1>";
		mo += String.format("<tr><th></th><th>%s %s %s</th><th>%s</th></tr>", translate("PLANNED"), translate("IN"), translate("WorkMode_Rota"), translate("GRANTED"));
		mo += allrows;
		mo += "</table></html>";
		
		return mo;		
	}
	
	

	/**
	 * Daily gives a day when visits run every day and a week otherwise. EveryNthWeek and
	 * EveryNthMonth give a single unit when every() is 1, or text such as "3 <WEEKS>". Other kinds
	 * fall through to "<every> <DAYS>". This method calls translater directly, so it needs a
	 * non-null translater.
	 */
	private static String getTimePeriodName(VisitFrequency freq, boolean isEveryDay, AttributeTranslater translater) {
		switch (freq.getKind()) {
			case Daily:
				return isEveryDay ? translater.translate("DAY") : translater.translate("WEEK_NO_PARAMETER");
			case EveryNthWeek:
				return (freq.every()==1) ? translater.translate("WEEK_NO_PARAMETER") : String.format("%d %s", freq.every(), translater.translate("WEEKS"));
			case EveryNthMonth:
				return (freq.every()==1) ? translater.translate("MONTH") : String.format("%d %s", freq.every(), translater.translate("MONTHS"));
			default: 
		}
		return String.format("%d %s", freq.every(), translater.translate("DAYS"));
	}

	


}
