/*
 * Plain mutable holder implementing ServiceKey, built either from all four values, as
 * ServiceKeySerializer does, or empty and then filled through setters.
 */
package dk.au.perpos.core.userauthentication.impl;

import dk.au.perpos.core.userauthentication.ServiceKey;
import dk.au.perpos.core.userauthentication.User;

public class DefaultServiceKey implements ServiceKey {
    String id;
    String userId;
    User.State state;
    Long lastActivity;

    public DefaultServiceKey(String id, String userId, User.State state, Long lastActivity) {
        this.id = id;
        this.userId = userId;
        this.state = state;
        this.lastActivity = lastActivity;
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public DefaultServiceKey() {

    }

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public User.State getState() {
        return this.state;
    }

    @Override
    public void setState(User.State state) {
        this.state = state;
    }

    @Override
    public Long getLastActivity() {
        return this.lastActivity;
    }

    @Override
    public String toString() {
        // State is left out; a null lastActivity prints as "null" rather than failing.
        return String.format("[id=%s, userId=%s, lastActivity=%d]", id, userId, lastActivity);
    }

    public void setLastActivity(Long lastActivity) {
        this.lastActivity = lastActivity;
    }
}
