/*
 * Models a local user account with credentials, salt, state, role and a link flag.
 */
package dk.au.perpos.core.userauthentication;

public interface User {

	enum State {ACTIVE, INACTIVE}

	enum Role {ADMIN, USER}

	String SYSTEM_ADMINISTRATOR_EXTERNAL_ID = "System administrator";

	String getId();

	String getPassword();

	void setId(String id);

	void setPassword(String password);

	String getExternalSystemId();

	State getState();

	void setState(State state);

	Long getLastActivity();

	String getSalt();

	void setSalt(String salt);

	Role getRole();

	void setRole(Role role);

	boolean isLinked();

	void setLinked(boolean linked);

	/**
	 * True only when the external system id equals the fixed constant exactly; a null user or a
	 * null id gives false.
	 */
	static boolean isSystemAdmin(User u) {
		return u != null && isSystemAdmin(u.getExternalSystemId());
	}

	static boolean isSystemAdmin(String id) {
		return SYSTEM_ADMINISTRATOR_EXTERNAL_ID.equals(id);
	}

}
