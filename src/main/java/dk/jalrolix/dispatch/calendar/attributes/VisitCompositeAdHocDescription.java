/*
 * Builds one combined ad hoc description for a visit and its child visits. The constructor wraps
 * the property service and the route calendar in two helpers. Each call gets the children from the
 * family helper and passes them, with the visit, to the description helper.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.VisitAdHocDescriptionUtil;

public class VisitCompositeAdHocDescription extends AbstractResourceAttribute<ServiceVisit> {

  public static final String DEFAULT_ID = "adhocDescComposite";
  
  private VisitAdHocDescriptionUtil<ServiceVisit> adHocUtil;
  private ServiceVisitFamilyUtil familyUtil;
  
  public VisitCompositeAdHocDescription(PropertyService propertyService, ResourceByDateProvider<ServiceVisit> routeCalendar) {
    super(DEFAULT_ID);
    this.adHocUtil = new VisitAdHocDescriptionUtil<ServiceVisit>(propertyService);
    this.familyUtil = new ServiceVisitFamilyUtil(routeCalendar);
  }
  
  @Override
  public String getAttribute(ServiceVisit v) {
    String attr = adHocUtil.getCompositeAdHocDescription(v, familyUtil.getChildren(v));
    // A null description becomes the empty string, so callers always get a String.
    return attr != null ? attr : "";
  }

}
