/*
 * Works out which debtor pays for a customer, service agreement or visit, and prices work for that
 * debtor. Debtor ids come from the "invoice.std-deptor" property, and a visit falls back to its
 * agreement, which falls back to its customer. The instance methods resolve those ids through
 * DebtorService and log ids it does not know. Private payment is the "invoice.payer" flag, with
 * the visit overriding the agreement. Prices and price codes are picked by type of day from a
 * holiday calendar held in properties. Rates are stored as a JSON array string via encodeRates and
 * decodeRates.
 */
package dk.jalrolix.dispatch.debtor;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.debtor.impl.DebtorRateImpl;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.invoice.TypeOfDay;
import dk.jalrolix.dispatch.invoice.TypeOfDayUtil;
import dk.jalrolix.dispatch.property.PropertyService;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebtorUtil {

    /**
     * Key of the debtor id property on customers, agreements and visits; the static getters use
     * the same literal.
     */
    public static final String PROPERTY_STANDARD_DEBTOR = "invoice.std-deptor";

	/**
	 * Returned by getPrivateExternalDebtorId when the customer has no "invoice.debitorId"
	 * property.
	 */
	public static final String PRIVATE_EXTERNAL_DEBTORID_MISSING = "$$PRIVATE_EXTERNAL_DEBTORID_MISSING$$";
	public static final String DEBTOR_EXTERNAL_DEBTORID_MISSING = "$$DEBTOR_EXTERNAL_DEBTORID_MISSING$$";

    private DebtorService debtorService;
    private PropertyService propertyService;

    /**
     * Each rate becomes {"id","name","cost"}; a rate that throws is printed and left out. An empty
     * list gives "[]".
     */
    public static String encodeRates( List<DebtorRate> rates) {
        JSONArray array = new JSONArray();
        for (DebtorRate s : rates) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", s.getId());
                o.put("name", s.getName());
                o.put("cost", s.getHourCost());
                array.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return array.toString();
    }

    /**
     * Reverse of encodeRates. On malformed data or an element missing id, name or cost, it returns
     * the rates read before the error, possibly an empty list.
     */
    public static List<DebtorRate> decodeRates( String data) {
        List<DebtorRate> list = new LinkedList<>();

        try {
            JSONArray array = new JSONArray(data);

            for( int i = 0; i< array.length(); i++ ) {
                final JSONObject o = array.getJSONObject(i);
                DebtorRate s = new DebtorRateImpl(o.getString("id"),o.getString("name"), o.getDouble("cost") );
                list.add(s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static boolean isPrivatelyPaid(ServiceVisit visit) {
		// A visit property wins even when it is "false"; anything but "true" (any case) parses as
		// false. Without the property the agreement decides, and without an agreement the result
		// is false.
		return Optional.ofNullable(visit.getProperty("invoice.payer")).map(Boolean::parseBoolean).orElseGet(() -> {
			ServiceAgreement sa = visit.getServiceAgreement();
			return sa != null ? isPrivatelyPaid(sa) : false;
		});

	}

    public static boolean isPrivatelyPaid(ServiceAgreement sa) {
        // A missing property parses as false.
        return Boolean.parseBoolean(sa.getProperty( "invoice.payer"));
    }

    public static String getDebtorId(Customer customer) {
        return customer.getProperty("invoice.std-deptor" );
    }

	private static String getDebtorId(ServiceAgreement sa) {
		// The agreement's own debtor id wins; otherwise the customer's is used.
		return Optional.ofNullable(sa.getProperty("invoice.std-deptor")).orElseGet( () -> getDebtorId(sa.getCustomer()) );
	}

	public static String getDebtorId(ServiceVisit visit) {
		// Chain visit, then agreement, then customer; null when the visit has no property and no
		// agreement.
		return Optional.ofNullable(visit.getProperty("invoice.std-deptor")).orElseGet(() ->
				Optional.ofNullable(visit.getServiceAgreement()).map(DebtorUtil::getDebtorId).orElse(null)
		);
	}
	public static String getPrivateExternalDebtorId(ServiceVisit visit) {
		return Optional.ofNullable(visit.getCustomer().getProperty("invoice.debitorId")).orElse(PRIVATE_EXTERNAL_DEBTORID_MISSING);
	}

	public final Logger log = Logger.getLogger( getClass().getName() );

    public DebtorUtil(DebtorService debtorService, PropertyService propertyService) {
        this.debtorService = debtorService;
        this.propertyService = propertyService;
    }

    /**
     * Returns null both when no id is set and when the id is unknown; only the latter logs a
     * warning.
     */
    public Debtor getDebtor( Customer c ) {
        String debtorId = c.getProperty(PROPERTY_STANDARD_DEBTOR);
        Debtor debtor = null;

        if( debtorId != null) {
            debtor = debtorService.getResource( debtorId );
            if( debtor == null ) {
                log.warning( "Unknown debtor ID set for customer "+c.getId() );
            }
        }

        return debtor;
    }

    public Debtor getDebtor( ServiceAgreement sa ) {
        String debtorId = sa.getProperty(PROPERTY_STANDARD_DEBTOR);
        Debtor debtor = null;

        // An id set on the agreement is final: if it is unknown, the result is null and the
        // customer is not consulted.
        if( debtorId != null) {
            debtor = debtorService.getResource( debtorId );
            if( debtor == null ) {
                log.warning( "Unknown debtor ID set for service agreement "+sa.getId() );
            }

            return debtor;
        }

        return getDebtor(sa.getCustomer());
    }

    public Debtor getDebtor( ServiceVisit v) {
        // Privately paid and ad hoc visits have no debtor, so null is returned.
        if( !isPrivatelyPaid(v) && !v.isAdHoc() ) {
            Debtor debtor = null;
            String debtorId = v.getProperty(PROPERTY_STANDARD_DEBTOR);

            if( debtorId != null) {
                debtor = debtorService.getResource( debtorId );
                if( debtor == null ) {
                    log.warning( "Unknown debtor ID set for visit "+v.getId() );
                }
            } else {
                // Without a visit-level id, resolution continues at the agreement and then the
                // customer.
                debtor = getDebtor( v.getServiceAgreement() );
            }

            return debtor;
        } else {
            return null;
        }
    }

    /**
     * Reads the holiday calendar from the "invoice_holidaysDK" property on each call; any failure
     * is logged and gives null.
     */
    public static TypeOfDayUtil getTypeOfDayUtil(PropertyService propertyService) {
        try {
            return new TypeOfDayUtil(propertyService.getResource("invoice_holidaysDK"));
        } catch (Exception e) {
            InvoiceUtil.log.log(Level.SEVERE, "failed to create new TypeOfDayUtil", e);
            return null;
        }
    }

    /**
     * Returns a price per minute, taken from a cost per hour divided by 60. Example: a default
     * rate of 450 on a weekday gives 7.5; "holidaycost" and "saturdaycost" are read the same way
     * on those days.
     */
    public double getDebtorCategoryMinutePrice( Debtor debtor, LocalDate localDate, boolean privatelyPaid) {

        if( privatelyPaid ) {
            // Private payment ignores the type of day. Example: "invoice.customercost" of "300"
            // gives 5.0; a missing property gives 0.0.
            return Optional.ofNullable( debtor.getProperty("invoice.customercost")).map( s -> Double.parseDouble(s)/60 ).orElse( 0.0 );
        }
        TypeOfDay typeOfDay = getTypeOfDayUtil(propertyService).getTypeOfDay(localDate);

        switch( typeOfDay ) {
            case SUNDAY_OR_HOLIDAY:
                return Double.parseDouble(debtor.getProperty("holidaycost"))/60;
            case SATURDAY:
                return Double.parseDouble(debtor.getProperty("saturdaycost"))/60;
            default:
                return debtor.getDefaultRate().getHourCost()/60;
        }
    }

    /**
     * Chooses the debtor's code property by type of day, using the same calendar as the price
     * method.
     */
    public String getPriceCategoryCode( Debtor debtor, LocalDate date ) {
        TypeOfDay typeOfDay = getTypeOfDayUtil(propertyService).getTypeOfDay(date);

        switch( typeOfDay ) {
            case SUNDAY_OR_HOLIDAY:
                return debtor.getProperty("holidaycode");
            case SATURDAY:
                return debtor.getProperty("saturdaycode");
            default:
                return debtor.getProperty("debtordefaultcode");
        }
    }
    
	public static boolean isConnectedToExternalSystem(Debtor debtor, String systemId) {
		// Compares in this order, so a debtor without "externalSystem" gives false.
		return systemId.equals(debtor.getProperty("externalSystem"));
	}

}
