/*
 * Decodes activity profiles stored as text in activity log properties, filters them by the
 * activity types of a contract, and merges a calculated profile with edited entries into a final
 * profile. A profile string is split into interval entries by ";", and each entry into an interval
 * id and a time list by "@"; ActivityTimeList.decode then parses the time list. A final profile is
 * read from the "apFinal" property when it holds text. Otherwise it is built from the calculated
 * profile, which is taken from the property chosen by the contract's worktime model, combined with
 * the "apDelta" profile.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.contract.WorktimeModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ActivityProfileDayRouteUtil {

    /**
     * Separators of the encoded format, all used with String.split and none of them a regex
     * metacharacter: "a@x:10.0,y:5.0;b@x:3.0" is interval a with types x and y, and interval b
     * with type x.
     */
    public static final String TIMEINTERVALEND = "@";
    public static final String ACTIVITYTYPEEND = ":";
    public static final String TIMEINTERVALBEGIN = ";";
    public static final String MINUTEEND = ",";

    /**
     * A null string yields an empty profile, and so does "": it splits into one entry without "@",
     * which the length check skips. An entry with more or fewer than one "@" is dropped, and for a
     * duplicate interval id the later entry wins in the HashMap.
     */
    public static ActivityProfile decode(String ap) {
        Map<String, ActivityTimeList> profile = new HashMap<>();
        if (ap != null) {
            for (String intervalMap : ap.split(TIMEINTERVALBEGIN)) {
                String[] tt = intervalMap.split(TIMEINTERVALEND);
                try {
                    if (tt.length == 2) {
                        profile.put(tt[0], ActivityTimeList.decode(tt[1]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new ActivityProfile(profile);
    }

    /**
     * Keeps only types listed for the contract. An interval left with no kept type is omitted, not
     * added empty, and the kept types are held in a TreeMap ordered by type id.
     */
    public static ActivityProfile filter(ActivityProfile ap, Contract c) {
        List<String> filterTypes = Arrays.asList(ActivityTypeUtil.getActivityTypes(c));
        ActivityProfile apFiltered = new ActivityProfile();
        for (String timeIntervalId : ap.getWorkTimeIntervals()) {
            ActivityTimeList activityTimeList = ap.getActivityTimeList(timeIntervalId);
            Map<String, Double> typeTimes = new TreeMap<>();
            for (String activityType : activityTimeList.getActivityTypes()) {
                if (filterTypes.contains(activityType)) {
                    typeTimes.put(activityType, activityTimeList.getTime(activityType));
                }
            }
            if (!typeTimes.isEmpty()) {
                apFiltered.add(timeIntervalId, new ActivityTimeList(typeTimes));
            }
        }
        return apFiltered;
    }

    /**
     * Text stored in "apFinal" takes precedence over recalculation; a missing or empty value falls
     * back to combining the calculated and edited profiles.
     */
    public static ActivityProfile getFinalActivityProfileFromActivityLog(ActivityLog al, Contract contract) {
        String apf = al.getProperty("apFinal");
        if (apf == null || apf.isEmpty()) {
            // calculate based on source data
            return getFinalActivityProfileFromActivityLog(getCalculatedActivityProfileFromActivityLog(al, contract), getEditedActivityProfileFromActivityLog(al));
        } else {
            // final stored
            return decode(apf);
        }
    }

    public static ActivityProfile getFinalActivityProfileFromActivityLog(ActivityProfile calculated, ActivityProfile delta) {
        ActivityProfile combi = combineActivityProfiles(calculated, delta);
        return combi;
    }

    /**
     * Worktime models other than byRegistration and byRoute keep the default property "apRoute".
     */
    public static ActivityProfile getCalculatedActivityProfileFromActivityLog(ActivityLog al, Contract c) {
        WorktimeModel model = ContractUtil.getWorktimeModel(c);
        String prop = "apRoute";
        switch (model) {
            case byRegistration:
                prop = "apRegistration";
                break;
            case byRoute:
                prop = "apRoute";
                break;
        }
        String ap = al.getProperty(prop);
        return decode(ap);
    }

    /**
     * Unlike the contract overload, this always reads "apRoute", whatever the worktime model.
     */
    public static ActivityProfile getCalculatedActivityProfileFromActivityLog(ActivityLog al) {
        String ap = al.getProperty("apRoute");
        return decode(ap);
    }

    public static ActivityProfile getEditedActivityProfileFromActivityLog(ActivityLog al) {
        String apd = al.getProperty("apDelta");
        return apd != null ? decode(apd) : new ActivityProfile();
    }

    /**
     * Builds a new profile instead of changing either input. Calculated entries are written first
     * and delta entries after them, so for the same interval and type setTime receives the delta
     * value last. Intervals whose time list is null are skipped.
     */
    public static ActivityProfile combineActivityProfiles(ActivityProfile ap, ActivityProfile delta) {
        ActivityProfile result = new ActivityProfile();
        for (String wti : ap.getWorkTimeIntervals()) {
            ActivityTimeList atlAP = ap.getActivityTimeList(wti);
            if (atlAP == null) {
                continue;
            }
            for (String at : atlAP.getActivityTypes()) {
                result.setTime(wti, at, atlAP.getTime(at));
            }
        }
        // Delta intervals absent from the calculated profile are added as they are.
        for (String wti : delta.getWorkTimeIntervals()) {
            ActivityTimeList atlDelta = delta.getActivityTimeList(wti);
            if (atlDelta == null) {
                continue;
            }
            for (String at : atlDelta.getActivityTypes()) {
                result.setTime(wti, at, atlDelta.getTime(at));
            }
        }
        return result;
    }

    /**
     * A null log gives an empty map. The times come from the "apRoute" profile via getTime per
     * type id, and the contract's worktime model plays no part.
     */
    public static Map<String, Double> getActivityTimesByType(ActivityTypeService activityTypeService, ActivityLog activityLog) {
        Map<String, Double> activityTimesByTypeId = new HashMap<>();
        if (activityLog != null) {
            ActivityProfile activityProfile = getCalculatedActivityProfileFromActivityLog(activityLog);
            activityProfile.getActivityTypes().stream().forEach(id -> activityTimesByTypeId.put(id, activityProfile.getTime(id)));
        }
        return activityTimesByTypeId;
    }
}
