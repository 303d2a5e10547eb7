/*
 * Puts a fresh random JSESSIONID cookie for the current host into the shared cookie store. The
 * constructor and every setHost call add one, so a cookie for the new domain exists straight away.
 */
package dk.jalrolix.dispatch.smartboard;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.UUID;

public class SessionManager {

    private final CookieStore cookieStore;
    private String host;
    
    public void setHost(String host) {
        this.host = host;
        reset();
    }

    public SessionManager(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        this.host = ".local";
        this.reset();
    }
    
    public void reset() {
        HttpCookie cookie = new HttpCookie("JSESSIONID", UUID.randomUUID().toString());
        cookie.setDomain(this.host);
        cookie.setPath("/");
        cookie.setVersion(0);
        cookieStore.add(null, cookie);
    }
}
