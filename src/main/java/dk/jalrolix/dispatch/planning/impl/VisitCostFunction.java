package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementWhenValidationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.TimedResource;

import java.util.Map;
import java.util.Optional;

public interface VisitCostFunction
{
    /**
     * Cost of placing visit v at when. An empty result means no cost could be given, and
     * getCostFunction passes that emptiness on.
     */
    Optional<Double> cost(ServiceVisit v, WhenDate when);

    /**
     * @param r the resource whose expected when is read from its properties
     * @return the expected when, or null if none is stored
     */
    static When getVisitWhenExpected(TimedResource r)
    {
        // Reads the "expectedWhen" property that setVisitWhenExpected writes. Both methods must
        // use the same key and encoder.
        String encoding = r.getProperty("expectedWhen");
        return encoding != null ? EncoderFactory.decode(When.class, encoding) : null;

    }

    /**
     * Stores the expected when in the given properties, or null if when is null.
     */
    static void setVisitWhenExpected(Map<String, String> properties, When when)
    {
        // A null when is stored as a null value under the key rather than removing it. Maps that
        // reject null values will throw here.
        properties.put("expectedWhen", when != null ? EncoderFactory.encode(When.class, when) : null);
    }

    /**
     * Compute the cost of a suggested when as the sum of the expected-when cost and the service agreement cost.
     * The cost is empty if either part is empty.
     */
    static VisitCostFunction getCostFunction(PlanningProfile profile, ServiceVisitFamilyUtil familyUtil)
    {
        // Both parts are built once and reused by every call to the returned function.
        VisitCostFunction expectedCost = getExpectedCostFunction(profile, familyUtil);
        VisitCostFunction serviceCost = getServiceCostFunction(profile, familyUtil);

        VisitCostFunction visitCost = (v, when) ->
        {
            Optional<Double> e = expectedCost.cost(v, when);
            Optional<Double> s = serviceCost.cost(v, when);

            // Both parts shown here always return a value, so the sum is empty only if one of them
            // is replaced by a part that can return empty.
            if (e.isPresent() && s.isPresent())
            {
                return Optional.of(e.get() + s.get());
            }
            else
                return Optional.empty();
        };

        return visitCost;
    }

    /** compute penalty for the sheduled when being different from what the user expected when choosing the "user when" . */
    private static VisitCostFunction getExpectedCostFunction(PlanningProfile profile,
            ServiceVisitFamilyUtil familyUtil)
    {
        int expectedCostNoInformLimit = profile.getExpectedWhenAllowedDeviation();
        double expectedCostInform = profile.getExpectedWhenAllowedDeviationInform();
        double expectedCostMinutesOff = profile.getExpectedWhenDeviationPrMinuteCost();
        double lockedVisitDeviationCost = profile.getLockedWhenDeviationPrMinuteCost();

        return (original, suggestedWhen) ->
        {

            // main visits refere to the original visit
            // we must lookup our base-cost using expected, not original
            When expected = Optional.ofNullable(VisitCostFunction.getVisitWhenExpected(original)).orElse(original.when());
            int minutesOff = minutesoff(expected, suggestedWhen);

            // Cost for locked on the original should be compared against our suggested
            if (familyUtil.isLocked(original))
            {
                return Optional.of(minutesOff * lockedVisitDeviationCost);
            }

            // The limit is strict, so a deviation exactly at the limit already adds the inform
            // cost. With limit 30, inform 100 and 2 per minute: 20 minutes costs 40, and 30
            // minutes costs 160.
            if (minutesOff < expectedCostNoInformLimit)
                return Optional.of(expectedCostMinutesOff * minutesOff);

            return Optional.of(expectedCostInform + expectedCostMinutesOff * minutesOff);
        };
    }

    /** compute penalty for the sheduled when of the child visits, not being as requested by the ServiceOrder . */
    private static VisitCostFunction getServiceCostFunction(PlanningProfile profile,
            ServiceVisitFamilyUtil familyUtil)
    {
        // With 0, any positive deviation from the agreements costs something.
        int nolimit = 0; // How many minutes are we allowed before cost
        int serviceCostMinutesOffLimit = profile.getServiceAgreementAllowedDeviation();

        double serviceCostMinutesOffFixed = profile.getServiceAgreementDeviationCostOneTime();
        double serviceCostMinutesOff = profile.getServiceAgreementDeviationPrMinuteCost();
        double illegalArrival = profile.getServiceAgreementIllegalArrivalPrMinuteCost();

        return (original, suggestedWhen) ->
        {
            // For locked children there will be no cost.
            if (familyUtil.isLocked(original))
            {
                return Optional.of(0.0);
            }

            int minutesOff = minutesOff(original, suggestedWhen, familyUtil);

            // A deviation of zero, or no agreements at all, costs nothing.
            if (minutesOff <= nolimit)
                return Optional.of(0.0);

            if (minutesOff <= serviceCostMinutesOffLimit)
                return Optional.of(serviceCostMinutesOffFixed + serviceCostMinutesOff * minutesOff);

            // Past the allowed deviation, the illegal-arrival rate applies to all minutes, not
            // only those beyond the limit. With limit 15, fixed 50, 1 per minute and illegal 3: 10
            // minutes costs 60, and 20 minutes costs 130.
            return Optional.of(serviceCostMinutesOffFixed + serviceCostMinutesOff * minutesOff + illegalArrival * minutesOff);
        };
    }

    /** returns how many minutes are different between two whens */
    static int minutesoff(When original, When suggested)
    {
        // Compares start times only, so a change in duration or end time gives 0.
        return Math.abs(original.getFrom() - suggested.getFrom());
    }

    /**
     * returns minutes outof ServiceAgreement's time window.
     * take the sum of all differences of suggested vs service agreements
     */
    static int minutesOff(ServiceVisit v, WhenDate suggested, ServiceVisitFamilyUtil familyUtil)
    {
        // Sums the deviation against every agreement of the visit. A visit with no agreements
        // gives 0.
        int minutesOff = familyUtil.getServiceAgreements(v).stream()
                .map(sa -> ServiceAgreementWhenValidationUtil.minutesOff(sa, suggested)) //
                .reduce(Integer::sum).orElse(0);
        return minutesOff;
    }

}
