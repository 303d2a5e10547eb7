package dk.jalrolix.dispatch.validation.storage;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.validation.Violation;

/**
 * Storage for violations
 */
public interface ViolationStorageinterface extends ResourcesStorageInterface<Violation> {


}
