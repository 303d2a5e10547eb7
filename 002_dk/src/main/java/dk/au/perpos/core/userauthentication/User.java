/*
 * Describes a locally stored user record: an id, a hashed password with its salt, an id in an
 * external system, a state, a role and a last-activity time in epoch milliseconds. Id, password,
 * salt, state and role have setters, while the external id and last activity are read-only here,
 * so implementations decide how those are set. The nested State and Role enums give the only
 * allowed values for the state and role.
 */
package dk.au.perpos.core.userauthentication;

/**
 * User used to store users information stored locally
 */
public interface User {
    
    /**
     * Interface fields are implicitly public static final, so every implementation shares this
     * single value, read as User.SYSTEM_ADMINISTRATOR_EXTERNAL_ID.
     */
    String SYSTEM_ADMINISTRATOR_EXTERNAL_ID = "System administrator";
    
    /**
     * Get id used be users to identify them
     * @return The id
     */
    String getId();

    
    /**
     * Set the id of the user. This must be the id used to identify them
     * @param id The id to set
     */
    void setId(String id);

    /**
     * Get the (hashed) password of the user
     * @return A string representing the hashed password
     */
    String getPassword();

    /**
     * Set the password of the user
     * @param password The hashed password
     */
    void setPassword(String password);

    /**
     * Get the id used to identify the user in an external system. Used
     * to communicate what user is accessed in query parameter
     * @return The unique id for the user
     */
    String getExternalSystemId();

    /**
     * Enum with possible states of the user
     */
    enum State {
        /**
         * Declaration order fixes ordinal() and values(), so reordering would change both for any
         * code that relies on them.
         */
        ACTIVE,
        INACTIVE
    }

    /**
     * Get the state of the user
     * @return The state of the user
     */
    State getState();

    /**
     * Set the state of the user
     * @param state The state
     */
    void setState(State state);

    /**
     * Get the timestamp for when the user was last active
     * @return The timestamp in milliseconds since unix epoch
     */
    Long getLastActivity();

    /**
     * Get the salt used when authenticating the user
     * @return The salt
     */
    String getSalt();

    /**
     * Set the salt used for user authentication
     * @param salt The salt
     */
    void setSalt(String salt);

    /**
     * Enum with possible roles for the user
     */
    enum Role {
        ADMIN,
        USER
    }

    /**
     * Get the role of the user
     * @return the role
     */
    Role getRole();

    /**
     * Set the role of the user
     * @param role The role
     */
    void setRole(Role role);
}
