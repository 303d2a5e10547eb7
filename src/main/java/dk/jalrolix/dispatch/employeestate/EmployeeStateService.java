/*
 * Reads the current employee states and records a dated position for an employee id.
 */
package dk.jalrolix.dispatch.employeestate;

import dk.jalrolix.track.position.Position;

import java.util.Date;
import java.util.List;

public interface EmployeeStateService
{
    public List<EmployeeState> getEmployeePositions();

    public void updateEmployeePosition(String id, Position position, Date date);
}
