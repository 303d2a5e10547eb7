/*
 * Decodes, filters and merges activity profiles stored as string properties on day records. The
 * getters choose which property to read and pass it to decode. The final profile is either the
 * stored final property, or the calculated profile with the employee's edits written over it by
 * combineActivityProfiles.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.contract.WorktimeModel;
import dk.jalrolix.dispatch.resource.ResourceByDate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Profile of a given work day.
 */
public class ActivityProfileDayRouteUtil {
  public final  static String TIMEINTERVALEND = "@";
  public final static  String ACTIVITYTYPEEND = ":" ;
  /**
   * decode splits on TIMEINTERVALBEGIN and then on TIMEINTERVALEND; this class does not use
   * ACTIVITYTYPEEND or MINUTEEND.
   */
  public final static  String TIMEINTERVALBEGIN = ";";
  public final static  String MINUTEEND = ",";
  

  public static ActivityProfile decode(String ap) {
    Map<String, ActivityTimeList> profile = new HashMap<String, ActivityTimeList>();
    if (ap != null) {
      String[] maps = ap.split(TIMEINTERVALBEGIN);
      for (String intervalMap : maps) {
        String[] tt = intervalMap.split(TIMEINTERVALEND);
        try {
          // Only entries with exactly an id and a body are kept. For example, "a@x;b@y" gives
          // intervals a and b, while "a@x@z" or a bare "a" is dropped without notice. A repeated
          // id replaces the earlier entry.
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
   * Keeps only the activity types listed for the contract, in name order through the TreeMap. An
   * interval left with no types is not added at all.
   */
  public static ActivityProfile filter(ActivityProfile ap, Contract c) {
    Set<String> filterTypes = new HashSet<>(Arrays.asList(ActivityTypeUtil.getActivityTypes(c)));
    ActivityProfile apFiltered = new ActivityProfile();
    for (String timeIntervalId : ap.getWorkTimeIntervals()) {
      ActivityTimeList activityTimeList = ap.getActivityTimeList(timeIntervalId);
      Map<String, Double> typeTimes = new TreeMap<String, Double>();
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
  
  public static ActivityProfile getFinalActivityProfileFromActivityLog(ResourceByDate dd, Contract contract) {
    String apf = dd.getProperty(ActivityLog.ACTIVITY_PROFILE_FINAL_PROPERTY);
    // A non-empty stored final profile is returned as it is; only an absent or empty one is
    // rebuilt from the calculated profile plus the edits.
    if(apf == null || apf.isEmpty()) {
      return getFinalActivityProfileFromActivityLog(
          getCalculatedActivityProfileFromActivityLog(dd, contract),
          getEditedActivityProfileFromActivityLog(dd));      
    } else {
      return decode(apf);
    }
  } 
  
  public static ActivityProfile getFinalActivityProfileFromActivityLog(
      ActivityProfile calculated, ActivityProfile delta) {  
    ActivityProfile combi = combineActivityProfiles(calculated, delta);
    return combi;
  }
  
  public static ActivityProfile getCalculatedActivityProfileFromActivityLog(ResourceByDate dd, Contract c) {
    WorktimeModel model = ContractUtil.getWorktimeModel(c);
    String prop = ActivityLog.ACTIVITY_PROFILE_ROUTE_PROPERTY;
    // Registrations count for byRegistration; every other model, including any not listed here,
    // reads the route profile.
    switch (model) {
    case byRegistration:
      prop = ActivityLog.ACTIVITY_PROFILE_REGISTRATION_PROPERTY;
      break;
    case byRoute:
      prop = ActivityLog.ACTIVITY_PROFILE_ROUTE_PROPERTY;
      break;
    }
    String ap = dd.getProperty(prop);
    return decode(ap);    
  }  
  
  /**
   * Unlike the overload above, this one ignores the contract and always reads the route profile.
   */
  public static ActivityProfile getCalculatedActivityProfileFromActivityLog(ActivityLog al) {
    String ap = al.getProperty(ActivityLog.ACTIVITY_PROFILE_ROUTE_PROPERTY);
    return decode(ap);    
  }  
  
  public static ActivityProfile getEditedActivityProfileFromActivityLog(ResourceByDate dd) {
    String apd = dd.getProperty("apDelta");
    // Missing edits give an empty profile, so combining then returns a copy of the calculated
    // profile.
    return apd != null ? decode(apd) : new ActivityProfile();
  }

  /**
   * Writes every entry of ap into a new profile, then the delta's entries. For the same interval
   * and type the delta's value is set last, and types found only in ap are kept.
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

  public static Map<String, Double> getActivityTimesByType(
      ActivityTypeService activityTypeService, ActivityLog activityLog) {
    Map<String, Double> activityTimesByTypeId = new HashMap<>();
    // A null log gives an empty map; otherwise each type in the route profile maps to its time in
    // that profile.
    if (activityLog != null) {
      ActivityProfile activityProfile = getCalculatedActivityProfileFromActivityLog(activityLog);
      activityProfile.getActivityTypes().stream()
          .forEach(id -> activityTimesByTypeId.put(id, activityProfile.getTime(id)));
    }
    return activityTimesByTypeId;
  }

}
