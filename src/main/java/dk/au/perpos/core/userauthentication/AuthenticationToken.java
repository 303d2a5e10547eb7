/*
 * Describes an issued authentication token: id, owning user, state and last activity, with
 * optional expiry and rgroup selection.
 */
package dk.au.perpos.core.userauthentication;

import java.util.List;

public interface AuthenticationToken {

	String getId();
	String getUserId();
	User.State getState();
	Long getLastActivity();

	default boolean isOpaque() {
		return true;
	}

	default Long getExpiresAtMs() {
		return null;
	}

	default List<String> getRgroupSelection() {
		return null;
	}
}
