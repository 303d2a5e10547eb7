/*
 * Returns a debtor's name unchanged as an attribute value under the fixed id "debtorname".
 */
package dk.jalrolix.dispatch.debtor.attributes;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class DebtorName extends AbstractResourceAttribute<Debtor> {

	public static final String DEFAULT_ID = "debtorname";
	
	public DebtorName(){
		super(DEFAULT_ID);
	}
	
	@Override
	public Object getAttribute(Debtor v) {
		return v.getName();
	}

}
