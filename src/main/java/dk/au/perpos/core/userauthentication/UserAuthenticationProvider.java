/*
 * Pluggable check of a username and password that also reports a priority and descriptive info.
 */
package dk.au.perpos.core.userauthentication;

public interface UserAuthenticationProvider {
	AuthenticationResult authenticate(String username, String password);
	int getPriority();
	UserAuthenticationProviderInfo getInfo();

	/**
	 * Immutable result; the one-argument constructor leaves the external system id null.
	 */
	public final static class AuthenticationResult {
		private final boolean isAuthenticated;
		private final String externalSystemId;
		public AuthenticationResult(boolean isAuthenticated, String externalSystemId) {
			this.isAuthenticated = isAuthenticated;
			this.externalSystemId = externalSystemId;
		}

		public AuthenticationResult(boolean isAuthenticated) {
			this(isAuthenticated, null);
		}

		public boolean isAuthenticated() {
			return this.isAuthenticated;
		}

		public String getExternalSystemId() {
			return this.externalSystemId;
		}
	}
}
