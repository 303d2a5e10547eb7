/*
 * Converts debtors to and from JSON, writing the default rate by its id and the full rate list as
 * a string encoded by DebtorUtil, which decodeRates reverses on read.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorFactory;
import dk.jalrolix.dispatch.debtor.DebtorRate;
import dk.jalrolix.dispatch.debtor.DebtorUtil;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DebtorJSONUtil extends ResourceJSONUtil<Debtor> {

	public DebtorJSONUtil() {
		super("debtor");
	}
	
	@Override
	public JSONObject getResourceAsJSON(Debtor n, Version v) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("name", n.getName());
		r.put("externalDebtorId", n.getExternalDebtorId());
		// Only the default rate's id is stored; on read the factory receives that id together with
		// the decoded rate list.
		r.put("defaultServiceId", n.getDefaultRate().getId());
		r.put("services", DebtorUtil.encodeRates(n.getRates()));

		return r;
	}

	@Override
	protected Debtor getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) throws JSONException {
		// All four keys are required; any missing one makes getString throw JSONException.
		String name = r.getString("name");
		String externalId = r.getString("externalDebtorId");
		String defaultRateId = r.getString("defaultServiceId");
		List<DebtorRate> rates =  DebtorUtil.decodeRates(r.getString("services"));

		return DebtorFactory.createDebtor(id,name,externalId, defaultRateId,  rates, properties, v);
	}


}
