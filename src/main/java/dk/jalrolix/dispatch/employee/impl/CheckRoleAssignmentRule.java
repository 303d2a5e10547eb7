/*
 * Runs before an employee update. When the employee is new or its roles change, the rule compares
 * admin status before and after the update. A gain or loss of admin status runs the admin-role
 * check and writes an info log naming the editor. The rule is always enabled and returns an empty
 * map.
 */
package dk.jalrolix.dispatch.employee.impl;

import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rule checking whether an admin role is being added to or removed from an employee. 
 */
public class CheckRoleAssignmentRule  implements PreResourceUpdateRule<Employee> {

    protected Logger log = Logger.getLogger(getClass().getName());
    private ResourceProvider<Role> roleProvider;
    private ResourceProvider<Employee> employeeProvider;
    
    public CheckRoleAssignmentRule(ResourceProvider<Employee> employeeProvider, ResourceProvider<Role> roleProvider) {
        this.employeeProvider = employeeProvider;
        this.roleProvider = roleProvider;
    }
    
    @Override
    public String getId() {
        return "checkRoleAssignment";
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public Map<String, String> apply(Employee prev, Employee updated, ResourceTransaction<Employee> transaction) {

        // A null prev skips the rolesChanged comparison and is treated as having no admin role.
        if (prev == null || RoleUtil.rolesChanged(prev, updated)) {
            boolean prevHasAdminRole = (prev != null && RoleUtil.hasAdminProfile(roleProvider, prev));
            boolean updatedHasAdminRole = RoleUtil.hasAdminProfile(roleProvider, updated);
            
            // XOR is true only when admin status flips, for example false before and true after.
            // An employee who keeps admin or stays non-admin passes without a check.
            if (prevHasAdminRole ^ updatedHasAdminRole) {
                checkAdminRole(updated, employeeProvider, roleProvider);
                
                // Reached only after checkAdminRole returns normally.
                log.log(Level.INFO, "approved admin role " + (updatedHasAdminRole ? "added to" : "removed from") + " employee=" + updated.getId() + 
                        " by user=" + updated.getVersion().getEditorId());
            }
        }
        return Map.of();
    }
}
