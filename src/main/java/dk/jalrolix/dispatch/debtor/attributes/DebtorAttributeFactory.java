/*
 * Builds the attribute set for debtors in its constructor: name, external id, default rate, three
 * numeric cost properties, three code properties and a product number checked against a pattern.
 * The constructor also fetches the service-agreement factory from the controller and adds a
 * standard-debtor attribute to it under the invoice module. This relies on controller.getFactory
 * returning that factory by the time this constructor runs.
 */
package dk.jalrolix.dispatch.debtor.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.invoice.attributes.InvoiceAttributeFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class DebtorAttributeFactory extends ResourceAttributeFactory<Debtor> {
    public static final String DEBTOR_HOLIDAY_COST = "holidaycost";
    public static final String DEBTOR_SATURDAY_COST = "saturdaycost";
    public static final String DEBTOR_PRIVATELY_COST = "invoice.customercost";
    public static final String DEBTOR_HOLIDAY_CODE = "holidaycode";
    public static final String DEBTOR_SATURDAY_CODE = "saturdaycode";
    public static final String DEBTOR_DEFAULT_CODE = "debtordefaultcode";
    public static final String DEBTOR_PRIVATELY_CODE = "privately";
    public static final String PRODUCT_NUMBER = "productNumber";
    /**
     * The pattern asks for a run of digits, a colon, then one or more characters of any kind.
     */
    public static final String PRODUCT_NUMBER_FORMAT = "\\d+:.+";

	public DebtorAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<Debtor> debtorService,
			ResourceProvider<ResourceGroup> globalService, PropertyService ps,
			AttributeTranslater translater) {
		super(controller, globalService, ps, "Debtor", translater);
		
		addNameAttribute(new DebtorName(),genericTheme);
		addDefaultAttribute(new DebtorExternalId());
		addDefaultAttribute(new DebtorDefaultRate());

		// The cost properties take a whole or decimal number, such as 12 or 12.50. Values like
		// 12., .5 or -3 do not fit the pattern.
		addDefaultAttribute(new PropertyAttribute(DEBTOR_PRIVATELY_COST, false, "\\d+(\\.\\d+)?"));
		addDefaultAttribute(new PropertyAttribute(DEBTOR_HOLIDAY_COST, false, "\\d+(\\.\\d+)?"));
		addDefaultAttribute(new PropertyAttribute(DEBTOR_SATURDAY_COST, false, "\\d+(\\.\\d+)?"));
		
        // Code properties get no format pattern, unlike the costs and the product number.
        addDefaultAttribute(new PropertyAttribute(DEBTOR_DEFAULT_CODE, false));
        addDefaultAttribute(new PropertyAttribute(DEBTOR_HOLIDAY_CODE, false));
        addDefaultAttribute(new PropertyAttribute(DEBTOR_SATURDAY_CODE, false));
        addDefaultAttribute(new PropertyAttribute(PRODUCT_NUMBER, false, PRODUCT_NUMBER_FORMAT));
        
		// The service-agreement attribute is given the debtor provider that this constructor
		// receives, so it can resolve debtor ids to names.
		ResourceAttributeFactory<ServiceAgreement> saf = controller.getFactory(ServiceAgreement.class);
		saf.addDefaultAttribute(new ServiceAgreementStandardDebtor(debtorService), InvoiceAttributeFactory.InvoiceModule);
		
	}

	@Override
	protected boolean editResourceGroups() {
		return true;
	}


}
