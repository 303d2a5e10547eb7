/*
 * Holds an immutable on/off flag named by a string key and mirrors its state in a user preference
 * node. Every constructor writes the enabled value back to that node, so the one-argument form
 * restores the last stored value and the other forms overwrite it.
 */
package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.gui.utils.LocalPreferences;

import java.util.prefs.Preferences;

public class Filter {

    public static final String SHOW_HELP = "showHelp";    
    public static final String SHOW_SUSPENDED_VISITS = "showSuspendedVisits";
    public static final String MOVE_TENTATIVE = "moveTentative";
    public static final String SHIFT_VISITS = "shiftVisits";
    public static final String SHOW_ALL_WORKTIME = "showAllWorktime";
    public static final String SHOW_VISIT_PROFILE = "showVisitProfile";
    public static final String SHOW_TIME_RELATIONS = "showTimeRelations";
    public static final String SHOW_SHARED_VISITS = "showSharedVisits";
    public static final String SHOW_ASSISTANT = "showAssistent";
    public static final String PLANNING_RUNNING = "planningRunning";
    public static final String PLANNING_PAUSED = "planningPaused";
        
    private final String id;
    private final boolean enabled;
    /**
     * One static node, named after this class, is shared by all filters, so each key has one
     * stored value.
     */
    private static Preferences pref = LocalPreferences.userAndProductRoot().node(Filter.class.getName());
    private final boolean actionNeeded;

    
    public Filter(String id) {
        // The assistant filter always starts disabled, whatever is stored. That false is then
        // written back. Other keys fall back to false when nothing is stored.
        this(id, SHOW_ASSISTANT.equals(id) ? false : pref.getBoolean(id, false));
    }
    
    public Filter(String id, boolean enabled) {
        this(id, enabled, false);
    }

    public Filter(String id, boolean enabled, boolean actionNeeded) {
        super();
        // Storing happens on every construction, including the restoring constructor, where it
        // rewrites the value just read.
        pref.putBoolean(id, enabled);
        this.id = id;
        this.enabled = enabled;
        this.actionNeeded = actionNeeded;
    }
    
    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActionNeeded() {
        return actionNeeded;
    }

    public boolean is(String filterId) {
        return id.equals(filterId);
    }
}
