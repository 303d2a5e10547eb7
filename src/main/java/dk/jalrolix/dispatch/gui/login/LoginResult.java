package dk.jalrolix.dispatch.gui.login;

import dk.au.perpos.core.userauthentication.User;

/**
 * The result of trying to login.
 */
public final class LoginResult {

    /**
     * A result is one of three states: a success carrying a user, a failure asking for the system
     * id to be reset, or a plain failure. Reset is only ever true together with a failed login.
     */
    private final boolean success;
    private final boolean reset;
    private final User user;

    /**
     * Used only by successfulLogin. Reset is always false for a success.
     */
    private LoginResult(boolean success, User user) {
        this.success = success;
        this.user = user;
        this.reset = false;
    }

    /**
     * Used only by resetSystemId. No user is set because nobody logged in.
     */
    private LoginResult(boolean success, boolean reset) {
        this.success = success;
        this.user = null;
        this.reset = reset;
    }

    /**
     * Plain failure: no user and no reset.
     */
    private LoginResult() {
        this.success = false;
        this.user = null;
        this.reset = false;
    }

    /**
     * Create a {@link LoginResult} for a successful login
     *
     * @param user                   the {@link User}
     * @return                       {@link LoginResult}
     */
    public static LoginResult successfulLogin(User user) {
        return new LoginResult(true, user);
    }

    /**
     * Create a {@link LoginResult} for a failed login, where the system id should be reset
     *
     * @return {@link LoginResult}
     */
    public static LoginResult resetSystemId() {
        return new LoginResult(false, true);
    }

    /**
     * Create a {@link LoginResult} for a failed login
     *
     * @return {@link LoginResult}
     */
    public static LoginResult failedLogin() {
        return new LoginResult();
    }

    /**
     * Whether the login was successful.
     *
     * @return Whether the login was successful.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Whether the system id should be reset.
     *
     * @return Whether the system id should be reset.
     */
    public boolean isReset() {
        return reset;
    }

    /**
     * Get the {@link User} who logged in.
     *
     * @return The {@link User} who logged in or null if the login was not successful
     */
    public User getUser() {
        return user;
    }
}
