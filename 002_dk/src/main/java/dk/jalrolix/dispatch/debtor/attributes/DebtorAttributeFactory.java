/*
 * Builds the attribute set for debtors and hooks a debtor attribute into service agreements. The
 * constructor registers the name, the external id and the default rate as computed attributes. It
 * also registers cost, code and product-number values as property attributes, some with format
 * patterns. It then reaches into the controller for the ServiceAgreement factory and adds the
 * standard-debtor attribute there under the invoice module. All registration happens once, during
 * construction.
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
	public static final String PRODUCT_NUMBER_FORMAT = "\\d+:.+";

	public DebtorAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<Debtor> debtorService, ResourceProvider<ResourceGroup> groupService, PropertyService propertyService,
			AttributeTranslater translater) {
		super(controller, groupService, propertyService, "Debtor",translater);
		addDefaultAttribute(new DebtorName(), genericTheme);
		addDefaultAttribute(new DebtorExternalId());
		addDefaultAttribute(new DebtorDefaultRate());
		// The cost pattern describes digits with an optional fractional part after a dot, as in
		// "150" or "150.75"; forms like ".5" or "1,5" do not fit it.
		addDefaultAttribute(new PropertyAttribute(DEBTOR_PRIVATELY_COST,false,"\\d+(\\.\\d+)?"));
		addDefaultAttribute(new PropertyAttribute(DEBTOR_HOLIDAY_COST,false,"\\d+(\\.\\d+)?"));
		addDefaultAttribute(new PropertyAttribute(DEBTOR_SATURDAY_COST,false,"\\d+(\\.\\d+)?"));
		addDefaultAttribute(new PropertyAttribute(DEBTOR_DEFAULT_CODE,false));
		addDefaultAttribute(new PropertyAttribute(DEBTOR_HOLIDAY_CODE,false));
		addDefaultAttribute(new PropertyAttribute(DEBTOR_SATURDAY_CODE,false));
		// PRODUCT_NUMBER_FORMAT describes digits, a colon and then at least one more character, as
		// in "42:Towing".
		addDefaultAttribute(new PropertyAttribute(PRODUCT_NUMBER,false,PRODUCT_NUMBER_FORMAT));
		// Relies on the controller already holding a ServiceAgreement factory when the debtor
		// factory is constructed, since the attribute is added to it directly.
		ResourceAttributeFactory<ServiceAgreement> saf = controller.getFactory(ServiceAgreement.class);
		saf.addDefaultAttribute(new ServiceAgreementStandardDebtor(debtorService), InvoiceAttributeFactory.InvoiceModule);
	}

	@Override
	protected boolean editResourceGroups() {
		return true;
	}

}
