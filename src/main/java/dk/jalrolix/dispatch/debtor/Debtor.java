/*
 * A named debtor resource with an external id, a default rate and a list of rates.
 */
package dk.jalrolix.dispatch.debtor;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.List;

public interface Debtor extends AbstractNamedResource {

	/**
	 * Matches digits with an optional fraction, such as "120" or "120.50", but not ".5" or "-1".
	 */
	String DEFAULT_COST_PATTERN = "\\d+(\\.\\d+)?";
	
	public String getExternalDebtorId();

	public DebtorRate getDefaultRate();

	public List<DebtorRate> getRates();
}
