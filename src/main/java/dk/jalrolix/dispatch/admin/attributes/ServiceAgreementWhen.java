package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.When;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Describes when the visits of a service agreement take place, as the visit
 * hours followed by the days on which they happen.
 */
public class ServiceAgreementWhen extends ServiceAgreementFrequency {

    private static final String ID = "serviceagreementwhen";

    public ServiceAgreementWhen(DayTimeIntervalUtil dayTimeIntervalUtil) {
        super(ID, dayTimeIntervalUtil);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        return getAllVisitsAndDays(sa);
    }

    /**
     * Get all visits and the days on which they happen
     * @return the visit hours, each followed by the days they fall on
     */
    public String getAllVisitsAndDays(ServiceAgreement serviceAgreement) {
        Hours visitDaysList = serviceAgreement.getVisitHours();
        // Days that share exactly the same visit hours are merged into one entry, so the text
        // lists each set of hours once.
        List<HoursOnDays> listOfHoursOnDays = getHoursOnDays(visitDaysList);
        // The result is each group's hours, a space, its days and another space, so it ends with a
        // trailing space; it is empty when no day has visit hours.
        String visitHours = "";
            for (HoursOnDays hourOnDays : listOfHoursOnDays) {
                visitHours += getHoursString(hourOnDays.getWhens());
                visitHours += " ";
                visitHours += getDaysString(hourOnDays.getDays(), serviceAgreement.getVisitFrequency());
                visitHours += " ";
            }
        return visitHours;
    }

    /**
     * Group the visit days by their visit hours
     * @return one entry per distinct set of {@link Hours}, with the days on which they happen.
     */
    private List<HoursOnDays> getHoursOnDays(Hours hours) {

        // Keyed by the comma-joined hour text, so two days with equal intervals land in the same
        // group. HashMap gives no defined order between groups.
        Map<String, HoursOnDays> mapping = new HashMap<>();

        for (DayOfWeek visitDay : hours.getDays()) {
            List<When> whens = hours.getHours(visitDay);

            // Days without any visit hours are left out of the result.
            if (!whens.isEmpty()) {
                // The first day seen fixes the group's When list; later days with the same hour
                // text only add their day.
                mapping.computeIfAbsent(getHoursString(whens), x -> new HoursOnDays(whens)).addDay(visitDay);
            }
        }
        return new ArrayList<HoursOnDays>(mapping.values());
    }

    private static String getHoursString(List<When> whens) {
        // Intervals are joined with a comma and no space. The same text serves as the grouping key
        // and as the printed hours.
        return whens.stream().map(When::toHourInterval).collect(Collectors.joining(","));
    }

    private static class HoursOnDays {
        private List<DayOfWeek> days = new ArrayList<>();
        private List<When> whens = new ArrayList<>();

        public HoursOnDays(List<When> whens) {
            this.whens = whens;
        }

        public void addDay(DayOfWeek day) {
            days.add(day);
        }

        public List<DayOfWeek> getDays() {
            return days;
        }

        public List<When> getWhens() {
            return whens;
        }
    }

}
