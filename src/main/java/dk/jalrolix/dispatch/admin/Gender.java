/*
 * Parses gender strings stored on people and customers into enum constants.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.customer.Customer;

import java.util.Optional;

public enum Gender {
	Male, Female, Other, Unknown;
	
	/**
	 * Matching uses exact, case-sensitive valueOf, so "male" fails, prints a stack trace and
	 * returns fallback.
	 */
	public static Gender decode(String value, Gender fallback) {
		if(value != null) {
			try {
				return valueOf(value);
			} catch(Exception ex) {
				ex.printStackTrace();
				return fallback;
			}
		} else {
			return fallback;
		}
	}

	/**
	 * Returns null when the property is absent or unparseable.
	 */
	public static Gender getGender(Person p) {
		return Optional.ofNullable(p.getProperty("gender"))
				.map(g->decode(g, null))
				.orElse(null);
	}
	
	public static Gender getPreferredGender(Customer p) {
		return Optional.ofNullable(p.getProperty("preferredGender"))
				.map(g->decode(g, null))
				.orElse(null);
	}
}
