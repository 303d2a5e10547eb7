/*
 * Keeps user-authentication accounts in step with employee changes. getResourceHandlers registers
 * a handler for Employee resources, and that handler passes each VersionUpdateEvent to handle.
 * handle looks up the user whose external system id equals the employee id. An inactive employee's
 * user is set INACTIVE and saved, a deleted employee version removes the user, and an active,
 * non-deleted employee reactivates a user that is INACTIVE. Employees with no matching user cause
 * no change.
 */
package dk.jalrolix.dispatch.employee.rules;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAuthenticationStateEventRule extends AbstractResourceEventRule
{
    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * The event source is ignored; only the event's resource is used.
     */
    private final ResourceEventHandler<Employee> employeeHandler = (source, event) -> handle(event);
    private final UserAuthenticationService userAuthenticationService;

    public UserAuthenticationStateEventRule(UserAuthenticationService userAuthenticationService)
    {
        this.userAuthenticationService = userAuthenticationService;
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers()
    {
        return List.of(new DefaultResourceEventRuleHandler<Employee>(Employee.class, employeeHandler));
    }

    private void handle(VersionUpdateEvent<Employee> e)
    {
        Employee employee = e.getValue().getResource();
        // An employee that is both inactive and deleted passes both inner checks, so the user is
        // first saved as INACTIVE and then deleted.
        if (!employee.isActive() || employee.getVersion().isDeleted())
        {
            if (!employee.isActive())
            {
                // A null lookup result means there is no matching user, so nothing is changed or
                // logged.
                Optional.ofNullable(this.userAuthenticationService.getUserFromExternalSystemId(employee.getId())).ifPresent(user ->
                {
                    user.setState(User.State.INACTIVE);
                    this.userAuthenticationService.updateUser(user);
                    log.log(Level.INFO, "inactivates user, employeeId=" + user.getExternalSystemId() + ", login=" + user.getId());
                });
            }
            if (employee.getVersion().isDeleted())
            {
                // The user is looked up again here, so a user found for the inactive branch is
                // fetched a second time before deletion.
                Optional.ofNullable(this.userAuthenticationService.getUserFromExternalSystemId(employee.getId())).ifPresent(user ->
                {
                    this.userAuthenticationService.deleteUser(user.getId());
                    log.log(Level.INFO, "deletes user, employeeId=" + user.getExternalSystemId() + ", login=" + user.getId());
                });
            }
        } else
        {
            Optional.ofNullable(this.userAuthenticationService.getUserFromExternalSystemId(employee.getId())).ifPresent(user ->
            {
                // Only users in the INACTIVE state are changed; a user in any other state is left
                // as it is and nothing is logged.
                if (user.getState() == User.State.INACTIVE)
                {
                    user.setState(User.State.ACTIVE);
                    this.userAuthenticationService.updateUser(user);
                    log.log(Level.INFO, "activates user, employeeId=" + user.getExternalSystemId() + ", login=" + user.getId());
                }
            });
        }
    }
}
