/*
 * Returns a debtor's external debtor id unchanged as an attribute value, registered under the id
 * "debtorexternalid" unless another id is given.
 */
package dk.jalrolix.dispatch.debtor.attributes;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class DebtorExternalId extends AbstractResourceAttribute<Debtor> {

	public static final String DEFAULT_ID = "debtorexternalid";
	
	public DebtorExternalId() {
		this(DEFAULT_ID);
	}
	
	public DebtorExternalId(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(Debtor v) {
		return v.getExternalDebtorId();
	}

	
}
