/*
 * Renders a service agreement's visit frequency as readable text. getAttribute delegates to
 * getSummary in compact mode, which picks one of four renderings: undefined frequency, flexible
 * sum-calendar, a list of time slots, or a count-based frequency string. The slot path uses the
 * injected DayTimeIntervalUtil to fetch, sort and label slots, and formats each one with
 * getDayTimeIntervalString. getFrequencyString and getDaysString build a separate summary from a
 * list of frequencies and weekdays. The prefix arrows mark delegation.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.DayTimeInterval;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.DelegationUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.fulfillment.FulfillmentType;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequency.Kind;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.time.When;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class ServiceAgreementFrequency extends AbstractResourceAttribute<ServiceAgreement> {

    public static final String DEFAULT_ID = "frequency";
    /**
     * Supplies the agreement's time slots, their sort order and the part-of-day abbreviations used
     * on the slot path.
     */
    private DayTimeIntervalUtil dayTimeIntervalUtil;

    public ServiceAgreementFrequency(DayTimeIntervalUtil dayTimeIntervalUtil) {
        super(DEFAULT_ID);
        this.dayTimeIntervalUtil = dayTimeIntervalUtil;
    }

    public ServiceAgreementFrequency(String id, DayTimeIntervalUtil dayTimeIntervalUtil) {
        super(id);
        this.dayTimeIntervalUtil = dayTimeIntervalUtil;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        return getSummary(sa, true);
    }

    @Override
    public String getPrefix(ServiceAgreement sa) {
        // Delegated and distributed agreements both get "↳" with no trailing space, and one that
        // has delegates gets "↓ ". Because the checks run in order, an agreement that is both
        // delegated and has delegates shows "↳".
        if (DelegationUtil.isDelegated(sa))
            return "↳";
        if (DelegationUtil.isDistributed(sa))
            return "↳";
        if (DelegationUtil.hasDelegates(sa))
            return "↓ ";
        return super.getPrefix(sa);
    }

    public String getSummary(ServiceAgreement sa, boolean compact) {
        VisitFrequency f = sa.getVisitFrequency();
        // The undefined kind is handled before the fulfillment type is even checked.
        if (f.getKind() == VisitFrequency.Kind.Undefined) {
            return VisitFrequencyUtil.getUndefinedFrequencyString(f, sa.getDuration());
        }
        else {
            String s;
            // For sum-calendar fulfillment, the duration is shown only for a family parent. Any
            // other agreement inserts an empty duration between the fixed text and the lower-cased
            // frequency name.
            if (FulfillmentType.isSumCalendar(sa)) {
                String duration = ServiceAgreementFamilyUtil.isParent(sa)
                        ? When.toDurationString(sa.getDuration()) : "";
                s = String.format("Fleksibelt, %s %s", duration,
                        LocaleTerms.getVisitFrequencyName(f).toLowerCase());
            } else {
                // A frequency with count zero is described by its time slots instead. With no
                // slots, the text falls back to the frequency name followed by the duration.
                if (f.count() == 0) {
                    List<DayTimeInterval> timeSlots = dayTimeIntervalUtil.getTimeSlots(sa, false);
                    if (timeSlots.isEmpty())
                        s = LocaleTerms.getVisitFrequencyName(f) + ", " + When.toDurationString(sa.getDuration());
                    else
                        s = timeSlots.stream().sorted(dayTimeIntervalUtil::compareTo)
                                .map(e -> getDayTimeIntervalString(e, compact))
                                .collect(Collectors.joining(", "));
                } else {
                    // The duration is passed only when the agreement defines one; otherwise null
                    // is passed.
                    Integer d = sa.isDurationDefined() ? sa.getDuration() : null;
                    s = VisitFrequencyUtil.getFrequencyString(f, d);
                }
            }
            return s;
        }
    }

    private String getDayTimeIntervalString(DayTimeInterval e, boolean compact) {
        PartOfDay partOfDay = e.getPartOfDay();
        // Compact mode uses the abbreviation, otherwise the full part-of-day name. An empty label
        // gets no ": " separator, so the text starts directly with the frequency.
        String slot = compact ? dayTimeIntervalUtil.getAbbrevation(partOfDay) : partOfDay.getName();
        if (!slot.isEmpty()) slot += ": ";
        int duration = e.getDuration();
        // A slot with its own defined frequency uses the frequency string with the slot's
        // duration. Otherwise it shows the duration per week, such as label, ": ", duration, "/"
        // and the translated week word.
        if (e.getVisitFrequency().getKind() != VisitFrequency.Kind.Undefined) {
            return String.format("%s%s", slot,
                    VisitFrequencyUtil.getFrequencyString(e.getVisitFrequency(), duration));
        }
        return String.format("%s%s/%s", slot, When.toDurationString(duration),
                translate("WEEK_NO_PARAMETER"));
    }

    public String getFrequencyString(List<VisitFrequency> frequencies, List<DayOfWeek> days) {
        // If any single frequency is undefined, the whole summary becomes the translated "JOINED"
        // text.
        if (frequencies.stream().map(VisitFrequency::getKind)
                .anyMatch(VisitFrequency.Kind.Undefined::equals)) {
            return translate("JOINED", true);
        }

        List<String> desc = new LinkedList<>();
        for (VisitFrequency f : frequencies) {
            // The first case matches a daily or every-nth-day interval of 1 when the day list does
            // not hold exactly 7 days. The second matches a weekly interval of 1 when the day list
            // does not hold exactly one day. Either case yields the several-days text plus a day
            // list, so Daily every 1 with Monday and Wednesday becomes that text, ": ", then
            // Monday, the translated "and", and Wednesday.
            boolean everyDay1 = (f.getKind() == Kind.Daily || f.getKind() == Kind.EveryNthDay)
                    && f.every() == 1 && days.size() != 7;
            boolean everyDay2 = f.getKind() == Kind.EveryNthWeek && f.every() == 1
                    && days.size() != 1;
            if (everyDay1 || everyDay2) {
                String s = translate("SEVERALDAYSAWEEK", true);
                // An empty day list leaves the several-days text without a colon.
                if (!days.isEmpty()) {
                    s += ": " + getDaysString(days, f);
                }
                desc.add(s);
            } else {
                // All other frequencies are shown as the count string followed by the lower-cased
                // frequency name.
                String count = VisitFrequencyUtil.getCountString(f);
                desc.add(String.format("%s %s", count, LocaleTerms.getVisitFrequencyName(f).toLowerCase()));
            }
        }
        return desc.stream().collect(Collectors.joining(", "));
    }

    protected String getDaysString(List<DayOfWeek> days, VisitFrequency visitFrequency) {
        String result = "";
        Kind freq = visitFrequency.getKind();
        // Only Daily and EveryNthWeek get a day list; every other kind returns an empty string.
        if (freq != Kind.Daily && freq != Kind.EveryNthWeek) {
            return result;
        }
        // The list is copied before sorting, so the caller's list keeps its order. Days are sorted
        // by enum declaration order.
        days = new LinkedList<>(days);
        days.sort(Enum::compareTo);
        // The first day stands alone, middle days follow ", ", and the last follows the translated
        // "or" for EveryNthWeek or "and" for Daily. For example, Friday, Monday, Wednesday weekly
        // becomes Monday, Wednesday or Friday, while a single day is just its abbreviated name.
        for (int i = 0; i < days.size(); i++) {
            DayOfWeek day = days.get(i);
            if (i == 0) {
                result += LocaleTerms.getAbbreviatedDayName(day);
            } else if (i == days.size() - 1) {
                String s = freq == Kind.EveryNthWeek ? translate("OR") : translate("AND");
                result += " " + s + " " + LocaleTerms.getAbbreviatedDayName(day);
            } else {
                result += ", " + LocaleTerms.getAbbreviatedDayName(day);
            }
        }
        return result;
    }

}
