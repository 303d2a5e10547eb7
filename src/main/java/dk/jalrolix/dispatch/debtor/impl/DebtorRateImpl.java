/*
 * Immutable value holding a debtor rate's id, name and hourly cost, set once in the constructor
 * and returned unchanged by the getters.
 */
package dk.jalrolix.dispatch.debtor.impl;

import dk.jalrolix.dispatch.debtor.DebtorRate;

public class DebtorRateImpl implements DebtorRate {

	private final String id;
	private final String name;
	private final double hourCost;

	public DebtorRateImpl(String id, String name, double hourCost) {
		this.id = id;
		this.name = name;
		this.hourCost = hourCost;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public double getHourCost() {
		return hourCost;
	}
}
