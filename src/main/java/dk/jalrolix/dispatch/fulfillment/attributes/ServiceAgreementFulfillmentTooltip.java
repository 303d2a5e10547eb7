/*
 * Builds the HTML tooltip table for a fulfillment. getTooltip picks the layout by type. A calendar
 * fulfillment gets cumulation, planning, balance and availability rows from
 * getMouseOverDescription. A rota fulfillment gets a table from getDurationFulfillmentTable, which
 * holds either one summary row when the agreement has no time slots or one row per slot from
 * getShiftRows. Labels come from the translate helpers, which fall back to the key's own text when
 * no translater is given. getTimePeriodName calls the translater directly.
 */
package dk.jalrolix.dispatch.fulfillment.attributes;

import dk.jalrolix.dispatch.admin.DayTimeInterval;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendarUtil;
import dk.jalrolix.dispatch.fulfillment.FulfillmentDuration;
import dk.jalrolix.dispatch.fulfillment.FulfillmentRota;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitUndefined;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ServiceAgreementFulfillmentTooltip {

    private DayTimeIntervalUtil dayTimeIntervalUtil;
    private AttributeTranslater translater;

    public ServiceAgreementFulfillmentTooltip(
            DayTimeIntervalUtil dayTimeIntervalUtil,
            AttributeTranslater translater) {
        this.dayTimeIntervalUtil = dayTimeIntervalUtil;
        this.translater = translater;
    }

    /**
     * Any other fulfillment type, or null, gives no tooltip.
     */
    public String getTooltip(ServiceAgreement sa, Fulfillment f) {
        if (f instanceof FulfillmentCalendar) {
            return getMouseOverDescription(sa, (FulfillmentCalendar) f);
        }
        if (f instanceof FulfillmentRota) {
            return getDurationFulfillmentTable(sa,
                    ((FulfillmentRota) f).getDurationState());
        }
        return null;
    }

    private String getShiftRows(ServiceAgreement serviceAgreement,
            Collection<FulfillmentDuration> durations) {
        // Rows are ordered by dayTimeIntervalUtil's interval comparison. Durations whose actual
        // plus target is not positive are dropped, so a slot with 0 actual and 0 target shows no
        // row.
        String rows = durations.stream()
                .sorted((e1, e2) -> dayTimeIntervalUtil
                        .compareTo(e1.getDayTimeInterval(),
                                e2.getDayTimeInterval()))
                .filter(e -> e.getActual() + e.getTarget() > 0)
                .map(e -> {
                    // A duration without a target is treated as undefined frequency, and that
                    // frequency decides below whether a suffix is shown.
                    VisitFrequency freq = e
                            .getFulfillmentTarget() != null
                                    ? e.getFulfillmentTarget().getFrequency()
                                    : VisitUndefined.getInstance();
                    // An agreement whose visit hours cover all seven days counts as every day,
                    // which changes a daily period from week to day. The result is lower-cased
                    // because it sits mid-sentence in the suffix.
                    String period = getTimePeriodName(freq,
                            serviceAgreement.getVisitHours().getDays()
                                    .size() == 7,
                            translater)
                                    .toLowerCase();
                    String row = "<tr><td>";
                    // The all-day interval is labelled with the agreement's frequency name. Every
                    // other slot shows its name and its hour interval.
                    if (dayTimeIntervalUtil.getAllDay().getId()
                            .equals(e.getDayTimeInterval().getId())) {
                        row += LocaleTerms.getVisitFrequencyName(
                                serviceAgreement.getVisitFrequency());
                    } else {
                        row += String.format("%s (%s %s)",
                                e.getDayTimeInterval().getName(),
                                translate("ATTIME"),
                                e.getDayTimeInterval().getWhen()
                                        .toHourInterval());
                    }
                    int actual = e.getActual();
                    int target = e.getTarget();
                    String color = Fulfillment
                            .getStatusColorAsHex(actual, target);
                    row += String.format("</td><td bgcolor=\"%s\">", color);
                    String suffix = "";
                    // The suffix appears only when both the frequency count and the target are
                    // nonzero. For example, count 2, 30 target minutes and a weekly period give "
                    // (2 x 30 <EVERY> <week>)" with the translated words.
                    if (freq.count() != 0) {
                        suffix = e.getTarget() == 0 ? ""
                                : String.format(" (%d x %d %s %s)", freq.count(),
                                        e.getFulfillmentTarget().getMinutes(),
                                        translate("EVERY"),
                                        period);
                    }
                    // Three cells: the slot label, the actual minutes coloured against the target,
                    // and the target minutes with the suffix.
                    return row + String.format("%d %s</td><td>%d %s %s</td></tr>",
                            actual, translate("MINUTES"),
                            target, translate("MINUTES"),
                            suffix);
                })
                .collect(Collectors.joining(""));
        return rows;
    }

    private String translate(Object key) {
        return translater != null ? translater.translate(key) : key.toString();
    }

    /**
     * Only the first character is changed, so the translated text must not be empty. For example,
     * "minutes" with true becomes "Minutes" and "Today" with false becomes "today".
     */
    private String translate(Object key, boolean capitalizeFirstLetter) {
        String text = translate(key);
        Function<String, String> cap = capitalizeFirstLetter
                ? String::toUpperCase
                : String::toLowerCase;
        return cap.apply(text.substring(0, 1)) + text.substring(1);
    }

    private String getDurationFulfillmentTable(ServiceAgreement serviceAgreement,
            Collection<FulfillmentDuration> durations) {
        List<DayTimeInterval> timeSlots = dayTimeIntervalUtil
                .getTimeSlots(serviceAgreement, false);
        String allrows = "";
        // Without time slots there is a single row whose target is the frequency count times the
        // agreement duration. For example, count 3 and duration 45 give 135. Only the first
        // duration's actual is used, so durations must not be empty here.
        if (timeSlots.isEmpty()) {
            VisitFrequency freq = serviceAgreement.getVisitFrequency();
            int actual = durations.iterator().next().getActual();
            String color = Fulfillment
                    .getStatusColorAsHex(actual, freq.count()
                            * serviceAgreement.getDuration());
            allrows = String.format(
                    "<tr><td>%s</td><td bgcolor=\"%s\">%d %s</td><td>%d x %d %s</td></tr>",
                    LocaleTerms.getVisitFrequencyName(freq), color, actual,
                    translate("MINUTES"), freq.count(),
                    serviceAgreement.getDuration(), translate("MINUTES"));
        } else {
            allrows += getShiftRows(serviceAgreement, durations);
        }

        // Header columns are the row label, minutes planned in rota, and minutes granted.
        String table = "<html><table border=1>";
        table += String.format(
                "<tr><th></th><th>%s %s %s</th><th>%s</th></tr>",
                translate("PLANNED"), translate("IN"),
                translate("WorkMode_Rota"), translate("GRANTED"));
        table += allrows;
        table += "</table></html>";
        return table;

    }

    private static String getTimePeriodName(VisitFrequency freq,
            boolean isEveryDay, AttributeTranslater translater) {
        // Weekly and monthly kinds use the singular term when every() is 1, and otherwise "n"
        // followed by the plural, for example 2 and WEEKS. Daily uses DAY or WEEK depending on
        // isEveryDay. Every other kind reports every() as a number of days.
        switch (freq.getKind()) {
        case EveryNthWeek:
            return freq.every() == 1 ? translater.translate("WEEK_NO_PARAMETER")
                    : String.format("%d %s", freq.every(),
                            translater.translate("WEEKS"));
        case EveryNthMonth:
            return freq.every() == 1 ? translater.translate("MONTH")
                    : String.format("%d %s", freq.every(),
                            translater.translate("MONTHS"));
        case Daily:
            return isEveryDay ? translater.translate("DAY")
                    : translater.translate("WEEK_NO_PARAMETER");
        default:
            return String.format("%d %s", freq.every(),
                    translater.translate("DAYS"));
        }
    }

    private String getMouseOverDescription(ServiceAgreement sa,
            FulfillmentCalendar f) {
        // Today's date is used only in the availability row of the non-undefined layout.
        LocalDate today = LocalDate.now();

        String rows = "";
        String enddateString;
        // The pattern gives day, a period, the standalone abbreviated month and the year, in the
        // default locale.
        var formatter = DateTimeFormatter.ofPattern("d. LLL yyyy");
        enddateString = FulfillmentCalendarUtil.getEndOrLookaheadDate(sa)
                .format(formatter);

        int completed = f.getCompleted();
        int planned = f.getPlanned();
        int futureTarget = f.getFutureTarget();
        int pastTarget = f.getPastTarget();

        // With undefined frequency there is nothing to cumulate, so a single row compares
        // completed minutes with planned minutes.
        if (sa.getVisitFrequency().getKind() == VisitFrequency.Kind.Undefined) {
            rows += String.format("<tr><td>%s %s %s</td><td>%d %s</td><td>%d %s</td></tr>", 
                translate("PLANNED"), translate("IN", false), translate("WorkMode_Calendar", false), completed, 
                translate("MINUTES"), planned, translate("MINUTES"));
        } else {
            String todayString = today.format(formatter);

            rows += String.format(
                    "<tr><td>%s</td><td>%d %s %s</td><td>%d %s %s</td></tr>",
                    translate("CUMULATION", true), pastTarget, translate("MINUTES"), 
                    translate("CUMULATED"),  futureTarget, 
                    translate("MINUTES"), translate("WILL_BE_CUMULATED"));

            rows += String.format(
                    "<tr><td>%s</td><td>%d %s %s</td><td>%d %s %s (%s %s %s)</td></tr>",
                    translate("PLANNING", true),  
                    completed, translate("MINUTES"),
                    translate("SPENT"), planned,
                    translate("MINUTES"),
                    translate("PLANNED", false), translate("WorkMode_Rota", false),
                    translate("AND"), translate("WorkMode_Calendar", false));

            // Balances are target minus use. For example, pastTarget 600 and completed 450 give
            // +150, and futureTarget 300 and planned 400 give -100. The explicit plus is added
            // only above zero, because %d already prints the minus sign and zero needs neither.
            int avNow = pastTarget -completed;
            int avNext = futureTarget-planned;
            String avNowSign = avNow > 0 ? "+" : "";
            String avNextSign = avNext > 0 ? "+" : "";
            rows += String.format("<tr><td>%s</td><td>%s%d %s</td><td>%s%d %s</td></tr>",
                translate("BALANCE_IN_PERIOD", true), avNowSign, avNow, translate("MINUTES"), avNextSign, avNext, translate("MINUTES"));

            // The end column adds both balances, so the example above shows 150 for today and 50
            // for the end date.
            rows += String.format(
                    "<tr><td>%s</td><td>%d (%s)</td><td>%d (%s)</td></tr>",
                    translate("AVAILABLE", true),
                    avNow, todayString,
                    avNext + avNow,
                    enddateString);
        }

        // The header always says DAYSAHEAD days. The end column's date comes from
        // getEndOrLookaheadDate, not from this number.
        String mouseover = String.format(
                "<html><table border=\"1\"><tr><th></th><th>%s %s</th><th>%s %d %s</th></tr>%s</table></html>",
                translate("TO_INCLUSIVE", true), translate("TODAY"), translate("THE_NEXT", true), 
                FulfillmentCalendarUtil.DAYSAHEAD, translate("DAYS"), rows);

        return mouseover;
    }
}
