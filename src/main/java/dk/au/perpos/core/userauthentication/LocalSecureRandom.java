/*
 * Hands out one lazily created SecureRandom shared by all callers; the first call runs the private
 * constructor, which stores the new instance in the static field.
 */
package dk.au.perpos.core.userauthentication;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.security.SecureRandom;

public class LocalSecureRandom {
	@MultiTenantSafe
	private static SecureRandom secureRandom;
	
	private LocalSecureRandom(){
		LocalSecureRandom.secureRandom = new SecureRandom();
	}

	public static SecureRandom getSecureRandom(){
		if (secureRandom != null)
			return secureRandom;
		new LocalSecureRandom();
		return secureRandom;
	}
}
