/*
 * Holds a planning profile: a named, versioned set of string properties that the getters turn into
 * cost weights, limits and rewards, each falling back to a fixed default when the property is
 * absent or not in the expected number format. At construction the stash weight property is parsed
 * once into an ordered map from case-insensitive title patterns to integer weights. That map
 * drives the per-visit stash weight and the average weight used in explanations. The explanation
 * methods combine several getters into Danish sentences that express one cost as an equal amount
 * of transport minutes, idle time or visit deviation.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractNamedResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class PlanningProfile extends NamedResource implements AbstractNamedResource, ActiveResource {

    /**
     * Unsigned decimal with an optional fraction, so values such as "-1", ".5" or "1e3" fall back
     * to the caller's default.
     */
    public static final String PATTERN_DOUBLE = "\\d+(\\.\\d+)?";
    public static final String PATTERN_INTEGER = "\\d+";

    public static final String TIMERELATION_COST_MINUTES_OFF = "timeRelationCostMinutesOff";

    public static final String LOCKED_COST_MINUTES_OFF = "lockedCostMinutesOff";
    public static final String LOCKED_COST_MINUTES_OFF_LIMIT = "lockedCostMinutesOffLimit";

    /** If a visit is expected, the target deviation must be lower than EXPECTED_COST_NO_INFORM_LIMIT
     * before a move is avoided. However if this limit is violated, a visit may be moved further if
     * the EXPECTED_COST_INFORM + EXPECTED_COST_MINUTES_OFF is less than expected deviation cost for original target*/
    public static final String EXPECTED_COST_MINUTES_OFF = "expectedCostMinutesOff";
    public static final String EXPECTED_COST_INFORM = "expectedCostInform";
    public static final String EXPECTED_COST_NO_INFORM_LIMIT = "expectedCostNoInformLimit";
    /** The beyond the service agreement interval, this cost is triggered */
    public static final String SERVICE_COST_MINUTES_OFF = "serviceCostMinutesOff";
    public static final String SERVICE_COST_MINUTES_ILLEGAL = "serviceCostMinutesIllegal";

    public static final String SERVICE_COST_MINUTES_OFF_FIXED = "serviceCostMinutesOffFixed";
    public static final String SERVICE_COST_MINUTES_OFF_LIMIT = "serviceCostMinutesOffLimit";
    public static final String VEHICLE_COST_MINUTES_ILLEGAL = "vehicleCostMinutesIllegal";

    /** Should be 1 per default */
    public static final String COST_IDLE = "costIdle";
    public static final String COST_PAUSE = "costPause";
    /** Should be 1 per default, means that waiting for 60 minuets would be equal to 60 minutes normal transport */
    public static final String COST_TRANSPORT = "costTransport";
    public static final String COST_TRANSPORT_KM = "costTransportKm";
    public static final String PAUSE_MINIMUM_MINUTES = "pauseMinimumMinutes";

    public static final String DIFFERENT_VEHICLE_COST = "differentVehicleCost";
    public static final String POOL_CUSTOMER_VISITS_REWARD = "poolCustomerVisitsReward";
    public static final String POOL_SAME_LOCATION_VISITS_REWARD = "poolSameLocationVisitsReward";
    public static final String DIFFERENT_ORDER_COST = "differentOrderCost";
    public static final String NEW_EMPLOYEE_COST = "newEmployeeCost";
    public static final String CUSTOMER_ON_SEVERAL_VEHICLES = "customerOnSeveralVehiclesCost";
    public static final String STASH_COST = "stashCost";
    public static final String STASH_WEIGHT = "stashWeight";
    /**
     * Insertion order follows the lines of the stash weight property, so the first matching line
     * wins in getStashWeight(String); Pattern uses identity equality, so repeated lines stay as
     * separate entries.
     */
    private LinkedHashMap<Pattern, Integer> weightMap = new LinkedHashMap<>();

    /**
     * parseStashWeights is private and called only here, so the weights reflect the properties
     * given at construction.
     */
    public PlanningProfile(String id, String name, Map<String, String> properties, Version version) {
        super(id, name, properties, version);
        parseStashWeights();
    }

    /**
     * Boolean.parseBoolean means the default applies only when the property is absent; any present
     * value other than "true" (any case) gives false.
     */
    public Boolean getBoolean(String id, Boolean defaultValue){
        return Optional.ofNullable(getProperty(id)).map(Boolean::parseBoolean).orElse(defaultValue);
    }

    /**
     * The default applies when the property is absent or not all digits, e.g. "30" gives 30 but
     * "-5" or " 30" give the default; an all-digit value beyond int range passes the filter and
     * makes parseInt throw NumberFormatException.
     */
    public Integer getInteger(String id, Integer defaultValue){
        return Optional.ofNullable(getProperty(id)).filter(value -> value.matches(PATTERN_INTEGER)).map(Integer::parseInt).orElse(defaultValue);
    }

    /**
     * "2.5" gives 2.5, while "2,5" or a missing property gives the default.
     */
    public Double getDouble(String id, Double defaultValue){
        return Optional.ofNullable(getProperty(id)).filter(value -> value.matches(PATTERN_DOUBLE)).map(Double::parseDouble).orElse(defaultValue);
    }


    @Override
    public boolean isActive() {
        return ActiveResourceUtil.isActive(this);
    }

    /**
     * The date is ignored: a profile that is active is active on every date.
     */
    @Override
    public boolean isActiveOn(LocalDate date) {
        return isActive();
    }

    @Override
    public boolean isSuspendedOn(LocalDate date, int timeOfDay) {
        // Profiles are never suspended, whatever the date or time of day.
        return false;
    }

    @Override
    public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods() {
        return Collections.emptySortedSet();
    }


    /**
     * Each accessor from here on reads one property with a fixed fallback; the illegal-arrival and
     * past-route-end costs default to 100000 per minute, far above the other defaults of 0, 1 or
     * 30.
     */
    public int getServiceAgreementAllowedDeviation(){
        return getInteger(SERVICE_COST_MINUTES_OFF_LIMIT, 30);
    }

    public double getServiceAgreementDeviationCostOneTime() {
        return getDouble(SERVICE_COST_MINUTES_OFF_FIXED, 1.0);
    }
    public double getServiceAgreementDeviationPrMinuteCost() {
        return getDouble(SERVICE_COST_MINUTES_OFF, 1.0);
    }

    public double getServiceAgreementIllegalArrivalPrMinuteCost() {
        return getDouble(SERVICE_COST_MINUTES_ILLEGAL, 100000.0);
    }
    public double getFinishedAfterRouteEndTimePrMinuteCost() {
        return getDouble(VEHICLE_COST_MINUTES_ILLEGAL, 100000.0);
    }

    public int getExpectedWhenAllowedDeviation(){
        return getInteger(EXPECTED_COST_NO_INFORM_LIMIT, 30);
    }
    public double getExpectedWhenAllowedDeviationInform() {
        return getDouble(EXPECTED_COST_INFORM, 1.0);
    }
    public double getExpectedWhenDeviationPrMinuteCost() {
        return getDouble(EXPECTED_COST_MINUTES_OFF, 1.0);
    }
    public double getLockedWhenDeviationPrMinuteCost() {
        return getDouble(LOCKED_COST_MINUTES_OFF, 1.0);
    }
    public int getLockedWhenAllowedDeviation(){
        return getInteger(LOCKED_COST_MINUTES_OFF_LIMIT, 30);
    }
    public double getTimeRelationCost() {
        return getDouble(TIMERELATION_COST_MINUTES_OFF, 1.0);
    }
    public double getIdleCost(){
        return getDouble(COST_IDLE, 1.0);
    }
    public double getStartPausCost(){
        return getDouble(COST_PAUSE, 1.0);
    }
    public double getTransportCost(){
        return getDouble(COST_TRANSPORT, 1.0);
    }

    public int getMinimumPauseMinutes(){
        return getInteger(PAUSE_MINIMUM_MINUTES, 30);
    }

    public double getDistanceInKilometersCost() {
        return getDouble(COST_TRANSPORT_KM, 1.0);
    }

    /**
     * This and the following costs and rewards default to 0.0, so the order and route explanations
     * stay empty unless they are set.
     */
    public double getDifferentRouteCost() {
        return getDouble(DIFFERENT_VEHICLE_COST, 0.0);
    }


    public double getPoolCustomerVisitsReward() {
        return getDouble(POOL_CUSTOMER_VISITS_REWARD, 0.0);
    }

    public double getPoolSameLocationVisitsReward() {
        return getDouble(POOL_SAME_LOCATION_VISITS_REWARD, 0.0);
    }

    public double getDifferentOrderCost() {
        return getDouble(DIFFERENT_ORDER_COST, 0.0);
    }

    public double getNewEmployeeCost(){
        return getDouble(NEW_EMPLOYEE_COST, 0.0);
    }

    public double customerOnSeveralRoutes() {
        return getDouble(CUSTOMER_ON_SEVERAL_VEHICLES, 0.0);
    }

    public double getStashCost() {
        return getDouble(STASH_COST, 0.0);
    }

    /**
     * Expresses the new-employee cost as a number of stashed visits, dividing it by the cost of
     * stashing one visit of average weight.
     */
    public List<String> getStashExplanations() {
        List<String> explanations = new LinkedList<>();
        // Example: new employee cost 60, stash cost 10 and weights 2 and 2 give 60 / (10 * 2) =
        // 3.0, so the second message reports 3.0 visits; a ratio below 1 gives the first message
        // instead.
        double  stashNewEmployeeRation = getNewEmployeeCost() / (getStashCost() * getAvgStashWeight());
        if (stashNewEmployeeRation<1){
            explanations.add(String.format("Flyt ikke besøg på p-plads for at undgå ny medarbejder"));
        } else {
            explanations.add(String.format("Flyt %.1f af borgers besøg på p-plads for at undgå ny medarbejder",stashNewEmployeeRation));
        }
        return explanations;
    }

    /**
     * Converts the new-employee cost into equal transport minutes and equal minutes of moving an
     * expected visit.
     */
    public List<String> getNewEmployeeExplanations(){
        List<String> explanations = new LinkedList<>();
        // Example: new employee cost 90 with transport cost 1.5 reports 60 minutes.
        explanations.add(String.format("Ny medarbejder svarer til at spare %.0f minutters transport", getNewEmployeeCost()/getTransportCost()));
        double newEmployeeCost = getNewEmployeeCost();
        double prMinuteCost = getExpectedWhenDeviationPrMinuteCost();
        int allowedDeviation = getExpectedWhenAllowedDeviation();
        double costOneTime = getExpectedWhenAllowedDeviationInform();
        double deviation;
        // Inverts the expected-deviation cost: per-minute cost up to the allowed deviation, plus
        // the one-time inform cost beyond it. With defaults 1, 30 and 1, a cost of 20 gives 20
        // minutes, 30.5 falls in the one-time jump and gives 30, and 50 gives (50 - 1) / 1 = 49.
        if (newEmployeeCost < prMinuteCost*allowedDeviation) {
            deviation = newEmployeeCost / prMinuteCost;
        } else if (newEmployeeCost< prMinuteCost*allowedDeviation+costOneTime){
            deviation = allowedDeviation;
        } else {
            deviation = (newEmployeeCost - costOneTime) / prMinuteCost;
        }
        explanations.add(String.format("Ny medarbejder svarer til at flytte borgers besøg %.0f minutter", deviation));
        return explanations;
    }

    public List<String> getTransportExplanations(){
        List<String> explanations = new LinkedList<>();
        // With all costs at their default of 1 both sentences report 60; setting the transport
        // cost to 2 makes both report 120.
        explanations.add(String.format("60 minutters transport svarer til %.0f minutters hvid tid", 60*getTransportCost()/getIdleCost()));
        explanations.add(String.format("60 minutters transport svarer til at flytte borgers besøg %.0f minutter", 60*getTransportCost()/getExpectedWhenDeviationPrMinuteCost()));
        return explanations;
    }

    public List<String> getDifferentOrderExplanations(){
        List<String> explanations = new LinkedList<>();
        // A zero or negative cost gives an empty list.
        if (getDifferentOrderCost() > 0) {
            explanations.add(String.format("Anden rækkefølge svarer til at spare %.0f minutters transport", getDifferentOrderCost() / getTransportCost()));
        }
        return explanations;
    }

    public List<String> getDifferentRouteExplanations(){
        List<String> explanations = new LinkedList<>();
        if (getDifferentRouteCost()>0) {
            explanations.add(String.format("Flyt til anden rute svarer til at spare %.0f minutters transport", getDifferentRouteCost() / getTransportCost()));
        }
        return explanations;
    }

    /**
     * Expects one "pattern=weight" entry per line; blank lines are skipped and surrounding
     * whitespace is trimmed.
     */
    private void parseStashWeights() {
        try {
            String weights = getProperty(STASH_WEIGHT);
            if (weights!=null) {
                String[] tokens = weights.split("\n");
                // The greedy group splits at the last "=" followed only by digits, so "a=b=4"
                // gives pattern "a=b" with weight 4.
                Pattern pattern = Pattern.compile("(.*)\\=(\\d+)$");
                // peek runs matches so the groups are set before forEach reads them; a line that
                // does not match makes group throw IllegalStateException, a bad regex throws
                // PatternSyntaxException and an overlong number throws NumberFormatException.
                Stream.of(tokens)
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .map(pattern::matcher)
                        .peek(Matcher::matches)
                        .forEach(match -> weightMap.put(Pattern.compile(match.group(1), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), Integer.parseInt(match.group(2))));
            }
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Could not parse stash weight map", ex);
            // Clearing drops any entries added before the failure, so one bad line disables stash
            // weights entirely and every weight becomes 0.
            weightMap.clear();
        }
    }

    /**
     * Get the weight related to stashing a visit.
     * @param visit Service visit
     * @param familyUtil helper used to find the visit's family members
     * @return If stashing is not setup or the visit is not eligible for weight or any of its children, zero is returned. Otherwise, the max weight is returned.
     */
    public int getStashWeight(ServiceVisit visit, ServiceVisitFamilyUtil familyUtil) {
        // With no weights configured, the family lookup is skipped.
        if (weightMap.isEmpty()) {
            return 0;
        }
        // Parent visits are excluded, so only child or standalone visits contribute their
        // descriptions.
        int weight = familyUtil
                .streamChildOrAllFamilyMembers(visit)
                .filter(c -> !ServiceVisitFamilyUtil.isParent(c))
                .map(ServiceVisit::getDescription)
                .map(this::getStashWeight)
                .reduce((a, b) -> a != 0 && b != 0 ? Math.max(a, b) : 0)
                .orElse(0);
        return weight;
    }

    /**
     * Mean of the configured weights, used only by getStashExplanations; 0 when none are
     * configured.
     */
    private double getAvgStashWeight() {
        if (weightMap.isEmpty()) {
            return 0;
        }
        int weight = weightMap.values().stream().mapToInt(Integer::intValue).sum();
        // Example: weights 2 and 5 give 7 / 2.0 = 3.5.
        return weight / ((double) weightMap.size());
    }

    /**
     * The whole description must match a pattern, ignoring case; with no matching pattern the
     * weight is 0.
     */
    private int getStashWeight(String title) {
        int weight = weightMap.entrySet().stream()
                .filter(e -> e.getKey().matcher(title).matches())
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(0);
        return weight;
    }
}
