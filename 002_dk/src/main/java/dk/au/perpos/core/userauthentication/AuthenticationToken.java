package dk.au.perpos.core.userauthentication;

import java.util.Collections;
import java.util.List;

/**
 * When a {@link User} submit login credentials that are valid, an {@link AuthenticationToken} are 
 * generated and returned to the User. This is then stored in e.g. a cookie in the User's
 * browser. When the User subsequently perform actions in the system, the cookie is also 
 * returned to the server, which will validate the {@link AuthenticationToken} to see if the
 * user is still authenticated and allowed to perform the action.
 */
public interface AuthenticationToken {
    
    /**
     * The id of the token.
     */
    String getId();
    
    /**
     * The ID of the authenticated user.
     */
    String getUserId();
    
    /**
     * The state of the User (active or inactive).
     */
    User.State getState();
    
    /**
     * The last activity of the User, represented by the number of milliseconds 
     * since January 1, 1970, 00:00:00 GMT.
     */
    Long getLastActivity();
    
    /**
     * If this is false, all claims are in the token itself, there is no need
     * to make a subsequent call and actually verify the token. All claims are
     * safely embedded in the token, e.g. signed using an internal secret so
     * the verifier can be sure the claims have not been tampered with.
     * 
     * If this returns true, then the verifier need to verify the token by 
     * making another call to the token issuer. The AuthenticationToken should
     * contain little to no useful claims.
     */
    default boolean isOpaque(){ return true; }
    
    /**
     * If not null, this is the token expiration as ms since January 1, 1970, 
     * 00:00:00 GMT.
     * 
     * If null, the token do not expire.
     */
    default Long getExpiresAtMs(){ return null; }
    
    /**
     * To be used for possible select/limit/filter functionality.
     */
    default java.util.List<String> getRgroupSelection(){ return Collections.emptyList(); }
}
