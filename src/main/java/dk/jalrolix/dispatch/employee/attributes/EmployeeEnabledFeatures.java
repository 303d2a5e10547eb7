/*
 * Turns an employee's comma-separated enabled-features property into one display string of
 * translated feature names, sorted and joined with a comma and space.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Shows the features that are enabled for the employee.
 */
public class EmployeeEnabledFeatures extends AbstractResourceAttribute<Employee> {
    
    public static final String PROPERTY_ID = "enabledFeatures";
    
    public EmployeeEnabledFeatures() {
        super(PROPERTY_ID);
    }
    
    @Override
    public String getAttribute(Employee e) {
        // A missing property yields an empty string. Entries are split on bare commas without
        // trimming, and sorting applies to the translated text, not the stored keys.
        return Optional.ofNullable(e.getProperty(PROPERTY_ID))
                .map(s -> s.split(","))
                .map(List::of)
                .orElse(List.of()).stream()
                .map(f -> translate(f))
                .sorted()
                .collect(Collectors.joining(", "));
    }
}
