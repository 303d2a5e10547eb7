/*
 * A rate with id and name whose cost is per hour.
 */
package dk.jalrolix.dispatch.debtor;

public interface DebtorRate {
	public String getId();
	public String getName();
	public double getHourCost();
}
