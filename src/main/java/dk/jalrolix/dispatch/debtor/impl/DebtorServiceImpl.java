package dk.jalrolix.dispatch.debtor.impl;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class DebtorServiceImpl extends AbstractResourceService<Debtor> implements DebtorService{

	@Override
	public Debtor getResourceUpdateInstance(Debtor model,
			Map<String, String> properties, Version v) {
		// Only the properties and version are replaced; a model without a default rate keeps
		// no default rate id.
		return new DebtorImpl(model.getId(), model.getName(), model.getExternalDebtorId(), model.getDefaultRate() == null ? null : model.getDefaultRate().getId(), model.getRates(), properties, v);
	}

}
