/*
 * Creates Contract instances backed by ContractImpl. The three-argument form delegates to the
 * four-argument one.
 */
package dk.jalrolix.dispatch.contract;

import dk.jalrolix.dispatch.contract.impl.ContractImpl;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

/**
 * Factory for creating Contract objects
 */
public class ContractFactory {

	public static Contract createContract(String id, String name,
			Map<String, String> prop) {
		// When no version is given, Version.getNullVersion() is used, so callers without version
		// data still get a Contract with a version set.
		return createContract(id, name, prop, Version.getNullVersion());
	}

	public static Contract createContract(String id, String name,
			Map<String, String> prop, Version v) {
		return new ContractImpl(id, name, prop, v);
	}
}
