/*
 * Registers the visit profile attributes as default, view-only attributes on the customer and
 * resource-group attribute factories, all under one feature group. Seven of the customer
 * attributes read filtered visit profiles. The state attribute reads the activity log instead. The
 * single resource-group attribute shows the default goal text. All registration happens in the
 * constructor, so controller.getFactory must already return both the customer and the
 * resource-group factories when this factory is built.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

public class VisitProfileAttributeFactory extends ResourceAttributeFactory<VisitProfile> {

	/**
	 * Feature group that every attribute added through add is filed under, for both the customer
	 * and the resource-group entries.
	 */
	public static final ResourceAttributeGroup visitProfileGroupFeature = new ResourceAttributeGroup(
			ResourceAttributeGroup.Type.Feature, "visitprofile");

	public VisitProfileAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<ResourceGroup> resourceGroupService, PropertyService propertyService,
			AttributeTranslater translater, VisitProfileProvider visitProfileProvider, ActivityLogService activityLogService) {
		// Registers this factory for VisitProfile under the name given here. The attributes built
		// below are added to the customer and resource-group factories, not to this one.
		super(controller, resourceGroupService, propertyService, "VisitProfile", translater);

		ResourceAttributeFactory<Customer> caf = controller.getFactory(Customer.class);
		add(caf, new VisitProfileResourceGroupAttribute(visitProfileProvider, resourceGroupService, activityLogService));
		add(caf, new VisitProfileEmployeeCountAttribute(visitProfileProvider, propertyService, resourceGroupService, activityLogService));
		add(caf, new VisitProfileVisitCountAttribute(visitProfileProvider, activityLogService));
		add(caf, new VisitProfileGoalAttribute(visitProfileProvider, propertyService, resourceGroupService, activityLogService));
		add(caf, new VisitProfileVisitPerEmployeeAttribute(visitProfileProvider, activityLogService));
		add(caf, new VisitProfileVisitPerEmployeePerDayAttribute(visitProfileProvider, activityLogService));
		add(caf, new VisitProfileGoalStatusAttribute(visitProfileProvider, propertyService, resourceGroupService, activityLogService));
		add(caf, new VisitProfileStateAttribute(activityLogService));
		
		// Only the default goal attribute is attached to resource groups; it needs just the
		// property service.
		ResourceAttributeFactory<ResourceGroup> rgf = controller.getFactory(ResourceGroup.class);
		add(rgf, new VisitProfileDefaultGoalAttribute(propertyService));
	}

	/**
	 * Generic over the resource type so one helper serves both factories. Each call fixes the
	 * group to visitProfileGroupFeature and the type to VIEW_ONLY.
	 */
	private static <R extends AbstractResource> void add(ResourceAttributeFactory<R> raf, ResourceAttribute<R> attribute) {
		raf.addDefaultAttribute(attribute, visitProfileGroupFeature, ResourceAttributeType.VIEW_ONLY);
	}
}
