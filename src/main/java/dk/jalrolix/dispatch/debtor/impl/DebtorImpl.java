/*
 * Holds one debtor version: external id, default rate id and rates indexed by rate id, on top of
 * the named resource data. The copy constructor takes every value from another debtor and only
 * sets a new version.
 */
package dk.jalrolix.dispatch.debtor.impl;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorRate;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DebtorImpl extends NamedResource implements Debtor {

	protected String externalId;
	protected String defaultRate;
	/**
	 * The TreeMap orders rates by id, and a later rate with an id already seen replaces the
	 * earlier one.
	 */
	protected Map<String, DebtorRate> rateMap = new TreeMap<>();
	
	public DebtorImpl(String id, String name, String externalId, String defaultRateId,List<DebtorRate> rates, Map<String, String> properties, Version version) {
		super(id, name,properties,version);
		this.externalId = externalId;
		defaultRate = defaultRateId;
		for(DebtorRate s : rates)
			rateMap.put(s.getId(),s);
	}
	
	
	public DebtorImpl(Debtor d, Version version) {
		this(d.getId(),d.getName(),d.getExternalDebtorId(),d.getDefaultRate().getId(),d.getRates(),d.getProperties(),version);
	}

	@Override
	public String getExternalDebtorId() {
		return externalId;
	}

	@Override
	public DebtorRate getDefaultRate() {
		// The default rate is looked up by id on each call, giving null when no id is set or no
		// rate has that id.
		return defaultRate!=null ? rateMap.get(defaultRate) : null;
	}

	@Override
	public List<DebtorRate> getRates() {
		return new LinkedList<DebtorRate>(rateMap.values());
	}
	

}
