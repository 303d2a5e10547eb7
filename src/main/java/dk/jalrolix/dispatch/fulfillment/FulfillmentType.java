/*
 * Selects how fulfillment is calculated for a service agreement from its "fullfillment" property.
 * A missing or empty value defaults to SumRota, and a value that is not an exact constant name is
 * logged and mapped to None.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.admin.ServiceAgreement;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum FulfillmentType {
	SumCalendar,
	SumRota,
	ServicePackage,
	Undefined,
	None;

	public static final String PROPERTY_ID_CALCULATE_FULLFILLMENT = "fullfillment";

	protected final static Logger log = Logger.getLogger(FulfillmentType.class.getName());

	/**
	 * Return {@link FulfillmentType} based on the value of
	 * {@link #PROPERTY_ID_CALCULATE_FULLFILLMENT}.
	 * 
	 * Default fallback return {@link FulfillmentType#SumRota}; an unparsable value
	 * gives {@link FulfillmentType#None}
	 */
	public static FulfillmentType getFulfillmentType(ServiceAgreement sa) {
		String calc = sa.getProperty(PROPERTY_ID_CALCULATE_FULLFILLMENT);
		if(calc == null || calc.isEmpty()){
			// Default assume SumRota
			return FulfillmentType.SumRota;
		}
		else{
			try{
				// valueOf is case-sensitive, so "sumcalendar" fails and falls into the None
				// branch.
				return FulfillmentType.valueOf(calc);
			}catch(Exception ex){
				log.log(Level.SEVERE, "Could not parse fulfillment type",ex);
				return FulfillmentType.None;
			}
		}
	}

	public static boolean isSumCalendar(ServiceAgreement sa){
		// FulfillmentJSON uses this check alone to choose between calendar and rota decoding.
		return FulfillmentType.getFulfillmentType(sa) == FulfillmentType.SumCalendar;
	}

	public static boolean isSumRota(ServiceAgreement sa) {
		return FulfillmentType.getFulfillmentType(sa) == FulfillmentType.SumRota;
	}
}
