/*
 * Registers the default attributes a day route header offers, each built here and handed to the
 * inherited addDefaultAttribute under the resource name "DayRoute". The property service, group
 * service and translater go to the superclass, while the qualification service is used only by the
 * qualifications attribute.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.attributes.RouteAttributeFactory;

public class DayRouteAttributeFactory extends ResourceAttributeFactory<DayRouteHeader> {

    public DayRouteAttributeFactory(ResourceAttributeFactoryController controller, PropertyService propertyService,
	    ResourceProvider<ResourceGroup> groupService, ResourceProvider<Qualification> qualificationService,
	    AttributeTranslater translater) {
	// The superclass takes the group service before the property service, the reverse of this
	// constructor's parameter order.
	super(controller, groupService, propertyService, "DayRoute", translater);
	addDefaultAttribute(new DayRouteAssignedEmployee(), ResourceAttributeType.VIEW_ONLY);
	addDefaultAttribute(new DayRouteName(), genericTheme, ResourceAttributeType.VIEW_ONLY);
	addDefaultAttribute(new DayRouteState(), ResourceAttributeType.VIEW_ONLY);
	// Transport mode is the only attribute added on its own, with no type, theme or feature
	// argument.
	addDefaultAttribute(new DayRouteTransportMode());
	addDefaultAttribute(new DayRouteLocked(), ResourceAttributeType.VIEW_ONLY);
	// The when, bookable and qualifications attributes are all tied to the route module's
	// stationaryRouteFeature.
	addDefaultAttribute(new DayRouteWhen(), RouteAttributeFactory.stationaryRouteFeature);
	addDefaultAttribute(new DayRouteBookable(), RouteAttributeFactory.stationaryRouteFeature);
	addDefaultAttribute(new DayRouteQualifications(qualificationService), RouteAttributeFactory.stationaryRouteFeature);
    }
}
