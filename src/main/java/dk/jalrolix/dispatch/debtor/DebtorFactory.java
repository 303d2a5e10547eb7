/*
 * Static constructors that return the impl classes behind the Debtor and DebtorRate interfaces.
 */
package dk.jalrolix.dispatch.debtor;

import dk.jalrolix.dispatch.debtor.impl.DebtorImpl;
import dk.jalrolix.dispatch.debtor.impl.DebtorRateImpl;
import dk.jalrolix.dispatch.version.Version;

import java.util.List;
import java.util.Map;

public class DebtorFactory {

	/**
	 * The default rate is passed as an id, not as a rate object.
	 */
	public static Debtor createDebtor( String id, String name, String externalId, String defaultRateId, List<DebtorRate> rates, Map<String, String> properties, Version version ) {
		return new DebtorImpl( id, name, externalId, defaultRateId, rates, properties, version );
	}
	
	public static DebtorRate createDebtorRate( String id, String name, double cost ) {
		return new DebtorRateImpl( id, name, cost );	
	}
	
}
