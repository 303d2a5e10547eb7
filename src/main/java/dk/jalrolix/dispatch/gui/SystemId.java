/*
 * Reads, writes and removes string values keyed by id in a per-user preferences node named after
 * this class under LocalPreferences.userAndProductRoot(); reads return null when nothing is
 * stored.
 */
package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.gui.utils.LocalPreferences;

import java.util.prefs.Preferences;

public class SystemId {

	public static String getSystemConfig( String id) {

		Preferences pref = LocalPreferences.userAndProductRoot().node(SystemId.class.getName());
		String host = pref.get(id, null);
		return host;
	}
	
	public static void setSystemConfig( String id, String host) {

		Preferences pref = LocalPreferences.userAndProductRoot().node(SystemId.class.getName());
		pref.put(id, host);
	}
    static public void resetSystemId(String id) {

      Preferences pref = LocalPreferences.userAndProductRoot().node(SystemId.class.getName());
      pref.remove(id);
}

}
