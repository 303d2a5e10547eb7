/*
 * Builds the attribute set for contract resources. The base receives the label "Contract" with the
 * controller, group provider, property service and translator. A name attribute under genericTheme
 * and a worktime-model default attribute are then registered.
 */
package dk.jalrolix.dispatch.contract.attributes;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ContractAttributeFactory extends ResourceAttributeFactory<Contract> {

	public ContractAttributeFactory(ResourceAttributeFactoryController controller,
		ResourceProvider<ResourceGroup> groupService,
		PropertyService propertyService, AttributeTranslater translater) {

		super(controller, groupService, propertyService, "Contract", translater);

		addNameAttribute(new ContractName(), genericTheme);
		addDefaultAttribute(new ContractWorktimeModel());
	}

	@Override
	protected boolean editResourceGroups() {
		return true;
	}
}
