package dk.jalrolix.dispatch.invoice;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.attributes.VisitActualTimeAbstract;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.debtor.DebtorUtil;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

public class InvoiceUtil {

	// Execution feature and property names
	public static final String EXPORT_FEATURE_ID = "invoiceExport";
	
	/**
	 * Three constants below share the key "invoice.transCost" and two share "invoice.fixedCost".
	 * Changing one string without the others splits which property is read.
	 */
	public static final String EXPORT_FEATURE_CONNECTOR = "connector";
	
	public static final String PROPERTY_EMPLOYEE_NUMBER = "salaryNr";	
	
	public static final String PROPERTY_CUSTOMER_NUMBER = "kundenr";
	
	public static final String PROPERTY_CUSTOMER = "customer";
	
	public static final String PROPERTY_PAID_PRIVATELY = "invoice.payer";
	
	
	public static final String PROPERTY_DEBITOR_VERSION = "invoice.version";
	
	public static final String PROPERTY_DEBITOR_TIMESTAMP = "invoice.timestamp";
	
	public static final String PROPERTY_FIXED_TIMEPRICE_PER_VISIT_IN_DKK = "invoice.fixedCost";
	
	public static final String PROPERTY_TRANSPORTATIONPRICE_PER_VISIT_IN_DKK = "invoice.transCost";

    public static final String PROPERTY_MINUTE_PRICE_IN_DKK = "invoice.minCost";
	
	public static final String PROPERTY_EXTERNAL_DEBTOR_ID = "invoice.debitorId";
	
    
	public static final String PROPERTY_TRANSPORTATION_COST_PER_VISIT_IN_DKK = "invoice.transCost";

	public static final String PROPERTY_FIXED_TIMEPRICE_IN_DKK = "invoice.fixedCost";

	public static final String PROPERTY_FIXED_TRANSPORTATIONPRICE_IN_DKK = "invoice.transCost";

    public static final String PROPERTY_EXTRA_SALE_PRICE_IN_DKK = "invoice.extrasale";

	
	
    public static final Logger log = Logger.getLogger(InvoiceUtil.class.getName());
	
    /*** Property names for InvoiceCandidates */
    
    /**
     * Property name for external debtor id on invoice candidates.
     */
    public static final String IC_PROPERTY_EXTERNAL_DEBITOR_ID = "debitorId";
    
    /** 
     * Property name for external invoice id on invoice candidates.
     */
    public static final String IC_PROPERTY_EXTERNAL_INVOICE_ID = "externalInvoiceId";
        
    /**
     * Property name for sync command id on invoice candidates.
     */
    public static final String IC_PROPERTY_INVOICE_COMMAND_ID = "commandId";
    
    /** 
     * Property name for external debtor price code on invoice candidates.
     */
    public static final String IC_PROPERTY_EXTERNAL_DEBTOR_PRICE_CODE = "debtorCode";    
    
    /** 
     * Property name for the employee property for invoice candidates.
     */
    public static final String IC_PROPERTY_EMPLOYEE_ID = "invoice.employee";
    
    /** 
     * Property for the route id property for invoice candidates.
     */
    public static final String IC_PROPERTY_ROUTE_ID = "routeId";
    
    /** 
     * Property name for visitation code
     */
    public static final String PROPERTY_VISITATIONCODE = "visitationcode";
    
    public static final String SA_PROPERTY_INVOICE_DESCRIPTION = "invoiceDescription";

    /** 
     * Indicates whether customer paid privately or not.
     */
    public static final String PROPERTY_CANCELLATION_CUSTOMER_PAID = "customerPaid";

    /* Description (text) for an invoice candidate */
    public static final String IC_PROPERTY_DESCRIPTION = "description";
    
    /* Address used for invoices */
    public static final String IC_PROPERTY_ADDRESS = "address";    

    /* Parameter names for invoice commands */
    public static final String INVOICE_COMMAND_CANDIDATE_LIST = "candidates";

    public static final String INVOICE_COMMAND_TITLE = "title";

    public static final String INVOICE_COMMAND_SUBTITLE = "subtitle";

	public PropertyService propertyService;
    
    public DebtorUtil debtorUtil;

    public InvoiceUtil(DebtorService debtorService, PropertyService propertyService) {
        this.propertyService = propertyService;
        debtorUtil = new DebtorUtil(debtorService, propertyService);
    }
    
    
    
    /* Get price category code for the debtor of the visit.
     * Returns null if the visit is paid privately or has no debtor.
     */
    public String getPriceCategoryCode(ServiceVisit v) {
       // Stays null for privately paid visits and for visits whose debtor lookup returns null.
       String code = null;
       if (! DebtorUtil.isPrivatelyPaid(v))
       {
          // Optional turns a missing debtor into null without calling getPriceCategoryCode.
          code = Optional.ofNullable(debtorUtil.getDebtor(v))
             .map(debtor -> debtorUtil.getPriceCategoryCode(debtor, v.getDate()))
             .orElse(null);
       }
       return code;
    }

    public static double getTransportationPricePerVisit(ServiceAgreement sa){
    	// An agreement's own price overrides the customer's. A non-numeric value makes parseDouble
    	// throw NumberFormatException rather than fall back.
    	if(sa.getProperty(PROPERTY_TRANSPORTATIONPRICE_PER_VISIT_IN_DKK) != null){
    		return Double.parseDouble(sa.getProperty(PROPERTY_TRANSPORTATIONPRICE_PER_VISIT_IN_DKK));
    	} else {
    		return getTransportationPricePerVisit(sa.getCustomer());
    	}
    }
    
    public static double getTransportationPricePerVisit(Customer customer){
    	if(customer.getProperty(PROPERTY_TRANSPORTATION_COST_PER_VISIT_IN_DKK) != null){
    		return Double.parseDouble(customer.getProperty(PROPERTY_TRANSPORTATION_COST_PER_VISIT_IN_DKK));
    	} else{
    		// A customer with no transport price costs nothing for transport.
    		return 0.0;
    	}
    }
    
    public static int getInvoiceDuration(ServiceVisit visit) {
    	// Actual (registered) time wins over any planned or allotted time.
    	When when = VisitActualTimeAbstract.getActualWhenDate(visit);
    	if (when != null) {
    		return when.getDuration();
    	} else {
    		// Fall back to the allotted time on the service agreement, then to the planned duration
    		return Optional.ofNullable(visit.getServiceAgreement())
    			.flatMap(s -> Optional.ofNullable(s.getProperty("allottedTime"))).map(String::trim)
    			.filter(s -> s.matches("\\d+"))
    			.map(Integer::parseInt)
    			.orElse(visit.when().getDuration());
    	}
    }
    
    public double getTimePrice(ServiceVisit visit){
    	double timePrice;
    	// A fixed price on the visit replaces the whole duration-based price.
    	if(visit.getProperty(PROPERTY_FIXED_TIMEPRICE_IN_DKK) != null){
    		timePrice = Double.parseDouble(visit.getProperty(PROPERTY_FIXED_TIMEPRICE_IN_DKK));
    	} else {
    		int duration = getInvoiceDuration(visit);   		
    		// Ad hoc visits are priced from the customer, others from the service agreement. For
    		// example, 30 minutes at 5.5 per minute gives 165.0.
    		if (visit.isAdHoc()) { 		
    			timePrice = duration * getCustomerMinutePrice(visit.getCustomer(), visit.getDate(), 
    					DebtorUtil.isPrivatelyPaid(visit));
    		} else {
    			timePrice = duration * getMinutePrice(visit.getServiceAgreement(), visit.getDate(), 
    					DebtorUtil.isPrivatelyPaid(visit));
    		}
    	}
    	return timePrice;
    }

    /**
     * Get minute price for a customer, taking into account 
     * whether the visit is paid privately or not.
     * 
     * @param customer Customer to get minute price for
     * @param localDate Date for calculating price
     * @param customerPaid Whether the visit is paid privately or not
     * @return Minute price, or 0.0 if none is found
     */
	private double getCustomerMinutePrice(Customer customer, LocalDate localDate, boolean customerPaid) {
		double timePrice = 0.0;
    	// The customer's own minute price overrides the debtor's category price. With neither
    	// present, the price is 0.0, so the visit is priced at 0.
    	if (customer.getProperty(PROPERTY_MINUTE_PRICE_IN_DKK) != null) {
    		timePrice = Double.parseDouble(customer.getProperty(PROPERTY_MINUTE_PRICE_IN_DKK));
    	} else {
    		timePrice = Optional.ofNullable(debtorUtil.getDebtor(customer))
    				.map(debtor -> debtorUtil.getDebtorCategoryMinutePrice(debtor, localDate, customerPaid))
    				.orElse(0.0);
    	}
		return timePrice;
	}
	
   /**
     * Get minute price for a service agreement, taking into account 
     * whether the visit is paid privately or not.
     * 
     * @param sa ServiceAgreement to get minute price for
     * @param localDate Date for calculating price
     * @param customerPaid Whether the visit is paid privately or not
     * @return Minute price, or 0.0 if none is found
     */
	private double getMinutePrice(ServiceAgreement sa, LocalDate localDate, boolean customerPaid) {
		double timePrice = 0.0;
    	// The agreement's own minute price overrides the debtor's category price. The fallback is
    	// 0.0 when there is no debtor.
    	if (sa.getProperty(PROPERTY_MINUTE_PRICE_IN_DKK) != null) {
    		timePrice = Double.parseDouble(sa.getProperty(PROPERTY_MINUTE_PRICE_IN_DKK));
    	} else {
    		timePrice = Optional.ofNullable(debtorUtil.getDebtor(sa))
    				.map(debtor -> debtorUtil.getDebtorCategoryMinutePrice(debtor, localDate, customerPaid))
    				.orElse(0.0);
    	}
		return timePrice;
	}

	/**
	 * Get the price for transportation for the given visit.
	 * If the visit has no fixed transportation price, it is taken from the Customer
	 * for adhoc visits and from the ServiceAgreement otherwise.
	 * 
	 * @param visit ServiceVisit to get transportation price for
	 * @return Transportation price for the visit
	 */
	public static double getTransportPrice(ServiceVisit visit) {
		double transportationPrice;
    	// A fixed price on the visit is checked before the ad hoc and agreement sources.
    	if (visit.getProperty(PROPERTY_FIXED_TRANSPORTATIONPRICE_IN_DKK)!= null) {
    		transportationPrice =  Double.parseDouble(visit
    			.getProperty(PROPERTY_FIXED_TRANSPORTATIONPRICE_IN_DKK));
    	} else if (visit.isAdHoc()) {
    		// Ad hoc visits use only the customer. The agreement path can also fall back to the
    		// customer.
    		transportationPrice = getTransportationPricePerVisit(visit.getCustomer());
    	} else {
    		transportationPrice = getTransportationPricePerVisit(visit.getServiceAgreement());
    	}
		return transportationPrice;
	}
	
    /**
     * Get the price for an extra sale ("andet salg") for the given visit.
     * This is only defined for adhoc visits, or visits paid privately.
     * 
     * @param visit ServiceVisit to get extra sales price for
     * @return Extra sales price, or 0.0 if not defined
     */
	public static double getExtraSalesPrice(ServiceVisit visit) {
		double extrasPrice = 0.0;
		if (visit.getProperty(PROPERTY_EXTRA_SALE_PRICE_IN_DKK) != null) {
			// For other visits the property is ignored and 0.0 is returned after the warning, so a
			// stored value never reaches the price.
			if (visit.isAdHoc() || DebtorUtil.isPrivatelyPaid(visit)) {
				extrasPrice = Double.parseDouble(visit
					.getProperty(PROPERTY_EXTRA_SALE_PRICE_IN_DKK));
			} else {
				log.warning("Attempting to add extra sale to visit paid by municipality, visit id: "
					 	+ visit.getId());
			}
		}
		return extrasPrice;
	}

	public static When getVisitWhenPlanned(InvoiceCandidate r)
	{
		String encoding = r.getProperty(InvoiceCandidate.WHEN_PLANNED_PROPERTY_ID);
		// A missing property yields null instead of decoding.
		return encoding != null ? EncoderFactory.decode(When.class, encoding) : null;
	}

	public static void setVisitWhenPlanned(Map<String, String> properties, When when)
	{
		// Overwrites any earlier planned time in the map.
		properties.put(InvoiceCandidate.WHEN_PLANNED_PROPERTY_ID, EncoderFactory.encode(When.class, when));
	}

	public static When getVisitWhenActual(InvoiceCandidate r)
	{
		String encoding = r.getProperty(InvoiceCandidate.WHEN_ACTUAL_PROPERTY_ID);
		// A missing property yields null instead of decoding.
		return encoding != null ? EncoderFactory.decode(When.class, encoding) : null;
	}

	public static void setVisitWhenActual(Map<String, String> properties, When when)
	{
		properties.put(InvoiceCandidate.WHEN_ACTUAL_PROPERTY_ID, EncoderFactory.encode(When.class, when));
	}
	
	/** 
	 * Check whether the paying customer paid a cancelled service visit.
	 * 
	 * @param service CancellationService for accessing cancellation info
	 * @param v Cancelled visit to check whether it was paid privately
	 * @return True if the customer paid, false if the visit has no cancellation
	 */
	public static boolean isCancelledVisitCustomerPaid(CancellationService service, ServiceVisit v) {
		Cancellation c = CancellationUtil.getCancellation(service, v);
		// No cancellation means not customer paid. The null check must come before isCustomerPaid,
		// which dereferences c.
		return (c != null) && isCustomerPaid(c);
	}

	/**
	 * Check whether the customer paid on a Cancellation. 
	 * 
	 * @param c Cancellation to check property on
	 * @return Whether the customer paid for the cancelled call
	 */
	public static boolean isCustomerPaid(Cancellation c) {
		// parseBoolean gives false for null or any value other than "true" (case ignored), so a
		// missing property counts as not paid.
		return Boolean.parseBoolean(c.getProperty(PROPERTY_CANCELLATION_CUSTOMER_PAID));
	}

	
}
