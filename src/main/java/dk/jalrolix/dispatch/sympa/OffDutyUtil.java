package dk.jalrolix.dispatch.sympa;

import dk.jalrolix.dispatch.dutyroster.DutyDay;

import java.util.Objects;

/**
 * Methods to read Sympa related properties of a duty day
 *
 *  <p>
 *      <strong>approval</strong> holds the vacation approval state, <strong>note</strong> holds the vacation note
 *      and <strong>onDuty</strong> holds the activity type.
 *  </p>
 */
public class OffDutyUtil {

    /**
     * Test if vacation-approval, type and note is already known/set
     * @param approval
     * @param type
     * @param notes
     * @return false in case of one is changed
     */
    public static boolean sameActivity(DutyDay dd, String type, Sympa.VactionApproval approval, String notes) {
        // Objects.equals treats two nulls as equal, so an unset property matches a null argument.
        // Any single difference in type, note or approval gives false.
        return Objects.equals(getActivityType(dd), type) && Objects.equals(getActivityNote(dd), notes) && Objects.equals(getActivityApproval(dd), approval);
    }


    public static String getActivityNote(DutyDay dd) {
        return dd.getProperty(Sympa.ACTIVITYLOG_PROPERTY_ID_VACATION_NOTE);
    }

    public static Sympa.VactionApproval getActivityApproval(DutyDay dd) {
        String app = dd.getProperty(Sympa.ACTIVITYLOG_PROPERTY_ID_VACATION_APPROVAL);
        // An absent approval gives null. Stored text that is not an exact constant name makes
        // valueOf throw IllegalArgumentException.
        return app != null ? Sympa.VactionApproval.valueOf(app) : null;
    }

    public static String getActivityType(DutyDay dd) {
        return dd.getProperty("onDuty");
    }

}
