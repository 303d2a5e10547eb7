/*
 * Represents a contract as a named, versioned resource whose settings live in a string property
 * map. The hour norm and time unit are parsed from that map on every call, and each instance gets
 * its own standard interval map when constructed.
 */
package dk.jalrolix.dispatch.contract.impl;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractForm;
import dk.jalrolix.dispatch.contract.WorkTimeIntervalMap;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class ContractImpl extends NamedResource implements Contract {
	
	
	public ContractImpl(String id, String name, Map<String,String> properties, Version version) {
		super(id,name,properties,version);
	}
	
	@Override
	public WorkTimeIntervalMap getWorkTimeIntervals() {
		return timeIntervals;
	}

	public double getHourNorm() {
		String norm =  properties.get("norm");
		// A missing "norm" gives 0.0 and "37.5" gives 37.5; a non-numeric value throws
		// NumberFormatException.
		return norm!=null?Double.parseDouble(norm): 0.0;
	}

	public ContractForm getTimeUnit() {
		String unit = properties.get("unit");
		// valueOf throws IllegalArgumentException when the stored name matches no ContractForm
		// constant.
		return unit!=null?ContractForm.valueOf(unit): null;
	}
	
	/**
	 * Hashes on the id alone; this agrees with equals, because contracts that are equal always
	 * share an id.
	 */
	public int hashCode() {
		return id.hashCode();
	}

	   @Override
	public boolean equals(Object o) {
        if (!(o instanceof Contract)) {
            return false;
        }
        Contract q = (Contract)o;
        // Contracts count as equal only when id, name, property map and version all match, so two
        // versions of one contract are not equal.
        return q != null && id.equals(q.getId()) &&
                                  name.equals(q.getName()) &&
                                  getProperties().equals(q.getProperties()) &&
                                  version.equals(q.getVersion());
    }
	
	private WorkTimeIntervalMap timeIntervals = WorkTimeIntervalMap.createStandardDENWorkTimeIntervalMap();
	
}
