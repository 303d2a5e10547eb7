/*
 * Plain mutable holder implementing User, filled either through the six-argument constructor, as
 * UserSerializer does when reading JSON, or through setters after the no-argument constructor.
 * Fields are package-private, so classes in this package can also set them directly.
 */
package dk.au.perpos.core.userauthentication.impl;

import dk.au.perpos.core.userauthentication.User;

public class DefaultUser implements User {
	String id;
	
	String password;
	
	State state;
	
	Long lastActivity;
		
	String externalSystemId;
	
	/**
	 * Not set by either constructor and not carried in UserSerializer's JSON, so it stays null
	 * unless setSalt is called.
	 */
	String salt;
	
	Role role;

	/**
	 * Defaults to false and is not set by either constructor.
	 */
	boolean linked;
	
	/**
	 * Salt and linked are not parameters; they keep their defaults, null and false.
	 */
	public DefaultUser(String id, String password,String externalSystemId, State state, Long lastActivity, Role role) {
		this.id = id;
		this.password = password;
		this.externalSystemId = externalSystemId;
		this.state = state;
		this.lastActivity = lastActivity;
		this.role = role;
	}
	
	
	public DefaultUser() {
		
	}


	@Override
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}


	@Override
	public String getPassword() {
		return password;
	}
	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getSalt() {
		return salt;
	}
	@Override
	public void setSalt(String salt) {
		this.salt = salt;
	}
	
	@Override
	public State getState() {
		return state;
	}
	@Override
	public void setState(State state) {
		this.state = state;
	}


	@Override
	public Long getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(Long lastActivity) {
		this.lastActivity = lastActivity;
	}


	@Override
	public String getExternalSystemId() {
		return externalSystemId;
	}

	public void setExternalSystemId(String externalSystemId) {
		this.externalSystemId = externalSystemId;
	}
	@Override
	public Role getRole() {
		return role;
	}
	@Override
	public void setRole(Role role) {
		this.role = role;
	}
	@Override
	public boolean isLinked() {
		return linked;
	}
	@Override
	public void setLinked(boolean linked) {
		this.linked = linked;
	}
}
