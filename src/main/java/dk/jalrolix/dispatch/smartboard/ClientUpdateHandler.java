/*
 * Checks a remote version descriptor against the running release and, when they differ, asks the
 * user through Swing dialogs to install the offered MSI package. The descriptor is a JSON object
 * with "version" and "msi" keys. It is either fetched from version.json under the update URL at
 * construction or passed in directly. checkAndRequestUpdate drives the flow: isNewVersionAvailable
 * compares the versions, the presence of an msi value chooses between a confirm dialog and an
 * error notice, and initiateUpdate launches msiexec before the process exits.
 */
package dk.jalrolix.dispatch.smartboard;

import dk.jalrolix.dispatch.Release;
import dk.au.perpos.core.webservice.UrlTools;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdateHandler {
    final Logger log = Logger.getLogger(this.getClass().getName());
    private String clientUpdateURL;
    private JSONObject config;

    public ClientUpdateHandler(String clientUpdateURL) {
        this.clientUpdateURL = clientUpdateURL;
        try {
            // A failed fetch or an unparsable body leaves config null, so every lookup returns
            // null and no update is ever offered.
            String s = Client.get(clientUpdateURL + "/version.json");
            config = new JSONObject(s);
        } catch (ClientException | JSONException e1) {
            log.log(Level.SEVERE, "Failed to load client update config", e1);
        }    
    }
    
    public ClientUpdateHandler(String clientUpdateURL, JSONObject config) {
        this.clientUpdateURL = clientUpdateURL;
        this.config = config;
    }

    private String getMSIURL() {
        String url = getMSI();
        // A relative msi value is resolved against the update URL, e.g. "client.msi" becomes
        // clientUpdateURL + "/client.msi".
        return UrlTools.isUrl(url) ? url : clientUpdateURL + "/" + url;
    }

    public void checkAndRequestUpdate() {
        if (isNewVersionAvailable()) {
            String versionMsg = "Installeret verison: " + Release.getVersionName() + "\n"
                    + "Officiel version: " + getAvailableVersion() + "\n";
            if (getMSI() != null) {
                int i = JOptionPane.showConfirmDialog(null, versionMsg
                        + "Opdater til officiel version?", "Opdatering af klient",
                        JOptionPane.OK_CANCEL_OPTION);
                // Zero is the OK choice. The JVM exits right after initiateUpdate returns,
                // including when exec failed and only the error dialog was shown.
                if (i == 0) {
                    initiateUpdate();
                    System.exit(0);
                }
            } else {
                JOptionPane.showMessageDialog(null, versionMsg
                        + "Klienten bør opdateres til den officiel version",
                        "Opdatering af klient", JOptionPane.ERROR_MESSAGE);
            }
            
        }
    }

    public boolean isNewVersionAvailable() {
        String v = getAvailableVersion();
        // Any difference counts as new, including an older official version, because the versions
        // are not ordered.
        return v != null && !Release.getVersionName().equals(v);
    }

    public void initiateUpdate() {
        String[] cmds = new String[] { "msiexec", "/i", getMSIURL() };
        try {
            Runtime.getRuntime().exec(cmds);
        } catch (IOException e) {
            String cmd = String.join(" ", cmds);
            log.log(Level.SEVERE, cmd, e);
            JOptionPane.showMessageDialog(null, "Kunne ikke opdatere klienten automatisk. Manuel opdatering nødvendig.\n(" + cmd + ")", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private String getAvailableVersion() {
        return getVersionConfig("version");
    }

    private String getMSI() {
        return getVersionConfig("msi");
    }

    private String getVersionConfig(String id) {
        if (config != null) {
            try {
                // getString throws when the key is absent; that is caught here and turned into
                // null.
                return config.getString(id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
