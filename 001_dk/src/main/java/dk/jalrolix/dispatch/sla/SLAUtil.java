/*
 * Builds the SLAService implementation around the given PropertyService.
 */
package dk.jalrolix.dispatch.sla;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.sla.impl.SLAServiceImpl;

public class SLAUtil {
  public static SLAService getSLAService(PropertyService propertyService) {
    return new SLAServiceImpl(propertyService);
  }
}
