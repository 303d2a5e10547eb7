/*
 * Holds a token's id, owning user's id, user state and last-activity value, returning each through
 * the token interface; only the last-activity value has a setter.
 */
package dk.au.perpos.core.userauthentication.impl;

import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.User;

public class DefaultAuthenticationToken implements AuthenticationToken {

	String tokenId;
	String userId;
	User.State state;
	Long lastActivity;
	
	/**
	 * Leaves every field null until set.
	 */
	public DefaultAuthenticationToken(){};
	
	public DefaultAuthenticationToken(String tokenId, String userId, User.State state, Long lastActivity) {
		this.tokenId = tokenId;
		this.userId = userId;
		this.state = state;
		this.lastActivity = lastActivity;
	}

	@Override
	public String getId() {
		return this.tokenId;
	}

	@Override
	public String getUserId() {
		return this.userId;
	}

	@Override
	public User.State getState() {
		return this.state;
	}

	@Override
	public Long getLastActivity() {
		return this.lastActivity;
	}

	@Override
	public String toString() {
		// A null lastActivity prints as "null" under %d; state is left out of the text.
		return String.format("[id=%s, userId=%s, lastActivity=%d]", this.tokenId, this.userId, this.lastActivity);
	}
	
	/**
	 * Replaces the value outright; null is accepted.
	 */
	public void setLastActivity(Long lastActive){
		this.lastActivity = lastActive;
	}

}
