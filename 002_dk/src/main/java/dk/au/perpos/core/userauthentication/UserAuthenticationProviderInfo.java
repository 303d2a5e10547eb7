/*
 * Holds what a login provider reports about itself: whether it can delegate login, plus a JSON
 * object of external details that is never null. The three public string constants are exposed as
 * shared names; nothing in this class reads them.
 */
package dk.au.perpos.core.userauthentication;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login information about the user authentication provider.
 */
public final class UserAuthenticationProviderInfo {

    public static final String AUTHURL   = "authUrl";
    public static final String TOKENURL  = "tokenUrl";
    public static final String LOGOUTURL = "logoutUrl";
    private final boolean canDelegateLogin;
    private final JSONObject externalInformation;

    public UserAuthenticationProviderInfo(boolean canDelegateLogin, String externalInformation) {
        this.canDelegateLogin = canDelegateLogin;
        // Unparsable or missing information results in an empty object
        this.externalInformation = Optional.ofNullable(externalInformation).map(ex -> {
            try {
                return new JSONObject(externalInformation);
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning null empties the Optional, so the orElse below supplies a fresh empty
                // object; the parse error only reaches standard error.
                return null;
            }}).orElse(new JSONObject());
    }

    public boolean canDelegateLogin() {
        return this.canDelegateLogin;
    }

    public JSONObject getExternalInformation() {
        return this.externalInformation;
    }
}
