/*
 * Writes an employee's Sympa vacation and absence records into the duty roster as one duty day per
 * date. handleOffDuty loads the employee's duty days from 28 days back and marks those not on duty
 * for clearing. It then walks every record with a known approval day by day, sorting each date
 * into create, update or keep. The collected days are written in order: clears, then updates, then
 * creations. Sympa type ids are matched to off-duty activity types through a cache filled at
 * construction and extended whenever an unknown id appears.
 */
package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyDayFactory;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.sympa.OffDutyUtil;
import dk.jalrolix.dispatch.sympa.Sympa;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for vacations and other off-duty activities
 *
 */
public class OffDutyHandler {

    private final Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Cache from Sympa type id, held in the externalId property, to off-duty activity type. It is
     * shared across all employees handled by this instance.
     */
    private Map<String, ActivityType> offDutyTypes;
    private DutyRosterService dutyRosterService;
    private ActivityTypeService activityTypeService;
    private final ResourceGroupTree resourceGroupTree;

    public OffDutyHandler(DutyRosterService dutyRosterService, ActivityTypeService activityTypeService,
            ResourceGroupTree resourceGroupTree) {
        this.dutyRosterService = dutyRosterService;
        this.activityTypeService = activityTypeService;
        this.resourceGroupTree = resourceGroupTree;
        this.offDutyTypes = this.getSympaOffDutyTypes();
    }

    private LocalDate getFrom() {
        // The window starts 28 days before today. Older duty days are neither loaded nor changed,
        // and records that start earlier are cut to this date.
        return LocalDate.now().minusDays(28);
    }

    void handleOffDuty(Map<String, JSONArray> offDuties, Employee employee) throws JSONException {

        // All four maps are keyed by the day as a Date. toDelete starts as every loaded day that
        // is not on duty. A day covered by a record leaves it, so after the loop it holds only
        // off-duty days that no current record covers.
        Map<Date, DutyDay> exsisting = new TreeMap<>();
        Map<Date, DutyDay> toDelete = new TreeMap<>();
        // A date lands in at most one of the three write maps: toCreate only gets dates absent
        // from exsisting, and a date is removed from toDelete before it can enter toUpdate.
        Map<Date, DutyDay> toUpdate = new TreeMap<>();
        Map<Date, DutyDay> toCreate = new TreeMap<>();

        for (DutyDay dd : this.dutyRosterService.getResourcesBySource(Employee.class, employee.getId(), this.getFrom(),
                null)) {
            exsisting.put(TimeUtility.asDate(dd.getDate()), dd);
            if (!WorktimeFinalUtil.onDuty(dd, employee))
                toDelete.put(TimeUtility.asDate(dd.getDate()), dd);
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        for (Map.Entry<String, JSONArray> e : offDuties.entrySet()) {
            String typeId = e.getKey();
            for (int i = 0; i < e.getValue().length(); i++) {
                try {
                    JSONObject vacation = e.getValue().getJSONObject(i);
                    Sympa.VactionApproval approval = this.getVacationApproval(vacation);
                    String note = this.getVacationNote(vacation);
                    // A record whose Godkendelse matches no approval value is skipped without
                    // error, and its days are not kept from clearing.
                    if (approval != null) {
                        Date from = formatter.parse(vacation.getString("Startdato"));
                        String toStr = vacation.getString("Slutdato");
                        // An end date that reads as the text "null" makes a one-day record on the
                        // start date.
                        Date to = toStr != null && !toStr.equals("null") ? formatter.parse(toStr) : from;

                        // typeId names the record field that holds its Sympa type, so the activity
                        // type is looked up, or created, once per record.
                        ActivityType newType = this.getOrCreateWorkType(this.offDutyTypes,
                                ResourceJSONUtil.valueOrNull(vacation, typeId));

                        this.handleOffDuty(employee, from, to, newType, exsisting, toDelete, toCreate, toUpdate,
                                approval, note);
                    }
                } catch (Exception ex) {
                    // The days of this record are unknown, so keep all existing off-duty days this time
                    toDelete.clear();
                    this.log.log(Level.WARNING, "Could not update Vacations for employee=<" + employee.getId() + ">",
                            ex);
                    ex.printStackTrace();
                }
            }
        }

        // Now delete, update and create dutyDays
        for (Map.Entry<Date, DutyDay> entry : toDelete.entrySet()) {
            DutyDay dd = entry.getValue();
            VersionModifier vm = this.dutyRosterService.getVersionModifierFactory().getVersionModifier(dd,
                    Version.Users.sympa);
            Map<String, String> map = new TreeMap<>();
            map.put("note", null);
            map.put("approval", null);
            map.put("onDuty", null);
            dutyRosterService.addResourceProperties(dd.getId(), map, vm);
        }

        // Updates write the new properties onto the existing day's id.
        for (Map.Entry<Date, DutyDay> entry : toUpdate.entrySet()) {
            DutyDay dd = entry.getValue();
            VersionModifier vm = this.dutyRosterService.getVersionModifierFactory().getVersionModifier(dd,
                    Version.Users.sympa);
            dutyRosterService.addResourceProperties(dd.getId(), dd.getProperties(), vm);
        }

        // New days carry the null version set in the per-day loop and are stored with the sympa
        // user.
        for (Map.Entry<Date, DutyDay> entry : toCreate.entrySet()) {
            DutyDay dd = entry.getValue();
            VersionModifier vm = this.dutyRosterService.getVersionModifierFactory().getVersionModifier(dd,
                    Version.Users.sympa);
            dutyRosterService.setResource(dd, vm);
        }
    }

    private Sympa.VactionApproval getVacationApproval(JSONObject vacation) throws JSONException {
        // getInt throws when Godkendelse is missing or not numeric. The caller catches that for
        // the record and then keeps all existing off-duty days.
        int approvalId = vacation.getInt("Godkendelse");
        return Arrays.stream(Sympa.VactionApproval.values()).filter(e -> e.getSympaID() == approvalId).findAny()
                .orElse(null);
    }

    private String getVacationNote(JSONObject vacation) throws JSONException {
        return vacation.isNull("YderligereInformation") ? null : vacation.getString("YderligereInformation");
    }

    private void handleOffDuty(Employee employee,
            Date from, Date to,
            ActivityType newType,
            Map<Date, DutyDay> exsisting,
            Map<Date, DutyDay> toDelete, Map<Date, DutyDay> toCreate, Map<Date, DutyDay> toUpdate,
            Sympa.VactionApproval approval, String note) {
        // Example: for a record reaching 400 days ahead, from stays as given if it is inside the
        // 28-day window, and to is cut to 365 days from now.
        Date f = TimeUtility.asDate(this.getFrom());
        if (from.before(f))
            from = f;

        // The upper limit is one year after the current moment, including the time of day.
        GregorianCalendar toLimit = new GregorianCalendar();
        toLimit.add(GregorianCalendar.DAY_OF_YEAR, 365);
        if (to.after(toLimit.getTime()))
            to = toLimit.getTime();

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(from);
        // Both ends are inclusive: a record whose Slutdato is two days after Startdato visits
        // three dates.
        while (!to.before(gc.getTime())) {
            Map<String, String> properties = new TreeMap<>();
            properties.put("onDuty", newType.getId());
            properties.put("approval", approval.name());

            // Activity types with hideNote set to true get no note property, so no note is stored
            // on their days.
            if (!Boolean.parseBoolean(newType.getProperty("hideNote")))
                properties.put("note", note);

            Date d = gc.getTime();
            DutyDay dd = exsisting.get(d);
            // A covered existing day is kept from clearing. Removing it from toUpdate lets a later
            // record for the same date replace an earlier one: with vacation and absence on one
            // date, the record handled last decides the day. If that record matches the stored
            // day, no update is left.
            if (dd != null) {
                toUpdate.remove(d);
                toDelete.remove(d);
            }

            if (dd == null) {
                DutyDay newDd = DutyDayFactory.createDutyDay(UUID.randomUUID().toString(), employee.getId(),
                        TimeUtility.asLocalDate(d), properties, Version.getNullVersion());
                toCreate.put(d, newDd);
            } else if (!OffDutyUtil.sameActivity(dd, newType.getId(), approval, note)) {
                // The update reuses the stored day's id and version.
                DutyDay newDd = DutyDayFactory.createDutyDay(dd.getId(), employee.getId(), TimeUtility.asLocalDate(d),
                        properties, dd.getVersion());
                toUpdate.put(d, newDd);
            }
            gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
        }
    }

    private ActivityType getOrCreateWorkType(Map<String, ActivityType> offDutyTypes, String sympaId) {
        // An unknown Sympa id creates an off-duty activity type named by that id and placed in the
        // root groups. The type is stored and cached, so later records with the same id reuse it.
        ActivityType planAType = offDutyTypes.get(sympaId);
        if (planAType == null) {
            Map<String, String> properties = new TreeMap<>();
            properties.put("externalId", sympaId);
            properties.put("offDuty", "true");
            ResourceGroupUtil.setGroupIds(properties, this.resourceGroupTree.getRootResourceGroupIds());
            ActivityType at = ActivityTypeUtil.createActitityType(sympaId, properties);
            VersionModifier vm = this.activityTypeService.getVersionModifierFactory().getVersionModifier(at,
                    Version.Users.sympa);
            this.activityTypeService.setResource(at, vm);
            offDutyTypes.put(sympaId, at);
            return at;
        }
        return planAType;
    }

    private Map<String, ActivityType> getSympaOffDutyTypes() {
        // Only off-duty activity types with an externalId are cached. If two share an externalId,
        // the one returned last wins.
        Map<String, ActivityType> types = new HashMap<>();
        for (ActivityType activity : this.activityTypeService.getResources())
            if (activity.isOffDuty() && activity.getProperty("externalId") != null)
                types.put(activity.getProperty("externalId"), activity);
        return types;
    }
}
