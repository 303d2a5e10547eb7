/*
 * Stores contracts through the property-backed resource service under the "contracts" key.
 * Whenever the base class needs a new, updated or deleted copy, it gets a ContractImpl built here.
 * Each copy keeps the id and name and takes the given properties or version.
 */
package dk.jalrolix.dispatch.contract.impl;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.TreeMap;

public class ContractServiceImpl extends PropertyResourceServiceImpl<Contract> implements ContractService {

	public ContractServiceImpl(PropertyService propertyService) {
		super(propertyService,"contracts");
		// Guarantees a contract with id "1" exists: if none is stored yet, a "Standard" contract
		// with an empty property map and the null version is saved at construction.
		if (getResource("1")==null) {
			ContractImpl c = new ContractImpl("1","Standard",new TreeMap<String, String>(),Version.getNullVersion());
			setResource(c, getVersionModifier(c));
		}
	}

	@Override
	protected Contract createResource(String id, String name, Map<String, String> properties, Version version) {
		return new ContractImpl(id,name,properties, version);
	}
	
	@Override
	public Contract getDeletedVersion(Contract old, Version v) {
		return new ContractImpl(old.getId(),old.getName(), old.getProperties(),v);
	}

	@Override
	protected Contract getResourceUpdateInstance(Contract model,Map<String, String> properties, Version v) {
		return new ContractImpl(model.getId(),model.getName(), properties,v);
	}


}
