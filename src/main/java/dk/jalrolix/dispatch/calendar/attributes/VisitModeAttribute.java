/*
 * Shows a visit's mode as translated text. A child visit reports its parent's mode, which is found
 * through a family helper built on the visit provider passed to the constructor.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;

public class VisitModeAttribute extends AbstractPropertyAttribute<ServiceVisit> {

  private ServiceVisitFamilyUtil serviceVisitFamilyUtil;

  public VisitModeAttribute(ResourceByDateProvider<ServiceVisit> serviceVisitService) {
    super("visitMode", "visitMode");
    this.serviceVisitFamilyUtil = new ServiceVisitFamilyUtil(serviceVisitService);
  }

  @Override
  public Object getAttribute(ServiceVisit v) {
    // A child visit shows the mode of its parent
    ServiceVisit r;
    if(ServiceVisitFamilyUtil.isChild(v)) {
      // The parent is looked up through the provider given to the constructor.
      r = serviceVisitFamilyUtil.getParent(v);
    }
    else {
      r = v;
    }
    // The name of the mode's enum constant, not a label, is what is passed to translate.
    return translate(VisitMode.getVisitMode(r).getMode().name());
  }
  
}
