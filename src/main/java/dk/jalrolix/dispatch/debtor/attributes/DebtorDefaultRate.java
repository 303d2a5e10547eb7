/*
 * Gives a debtor's default hourly rate as an attribute, returning either the raw double or a
 * two-decimal string depending on how many decimals the value has.
 */
package dk.jalrolix.dispatch.debtor.attributes;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.Locale;

public class DebtorDefaultRate extends AbstractResourceAttribute<Debtor>{

	public static final String DEFAULT_ID="defaultrate";
	
	public DebtorDefaultRate() {
		this(DEFAULT_ID);
	}

	public DebtorDefaultRate(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(Debtor v) {
		double hc = v.getDefaultRate().getHourCost();
		String s = Double.toString(hc);
		// For example, 12.5 becomes "12.5" with the dot at index 2 and length 4; since 2 <= 0
		// fails, the result is "12.50". For 12.345 (dot at 2, length 6), 2 <= 2 holds and the
		// double is returned unchanged.
		int comma = s.indexOf(".");
		// more than two decimals: keep the raw value, otherwise format with two decimals
		if(comma!=-1 && comma<=s.length()-4) {
			return hc;		
		} else {
			return String.format(Locale.US, "%.2f", hc);
		}
		
	}

}
