/*
 * Turns the mover recorded on a visit into a label and a "Flyttet af ..." sentence, which the
 * attribute returns for a service visit. getAttribute calls getText, getText calls
 * getMoverDescription, and getMoverDescription reads the symbol map.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.MovedBy;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Map;
import java.util.Optional;

public class ServiceVisitMoved extends AbstractPropertyAttribute<ServiceVisit> {

  public static final String DEFAULT_ID = "movedBy";
  /**
   * Only the three Mover values listed have a label; any other value maps to null through Map.get.
   */
  static final Map<MovedBy.Mover, String> symbol = Map.of(
          MovedBy.Mover.Customer, "borger",
          MovedBy.Mover.Delegate, "pårørende",
          MovedBy.Mover.Employee, "medarbejder"
  );

  public static String getMoverDescription(AbstractResource v) {
    // Returns null when no mover is recorded or when the mover has no entry in symbol.
    return Optional.ofNullable(MovedBy.getMovedByMover(v)).map(symbol::get).orElse(null);
  }

  public static String getText(AbstractResource v) {
    // Puts the prefix before the label, so a Customer mover gives "Flyttet af borger"; a missing
    // label gives the empty string, never null.
    return Optional.ofNullable(getMoverDescription(v)).map("Flyttet af "::concat).orElse("");
  }

  public ServiceVisitMoved() {
    super(DEFAULT_ID, DEFAULT_ID);
  }

  @Override
  public String getAttribute(ServiceVisit v) {
    return getText(v);
  }

}
