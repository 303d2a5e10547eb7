/*
 * Holds visit-count goals keyed by resource group and then by part of day. They can be read per
 * group or per group and part, and two instances are equal when their whole maps are equal.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.time.PartOfDay;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class VisitProfileGoal {

    public static final String PROPERTY_ID_VISIT_PROFILE_GOAL = "visitProfileGoal";
    
    /**
     * The map given to the constructor is held as is, so later changes to it show through this
     * object.
     */
    protected final Map<String, Map<PartOfDay, Double>> visitCountGoal;

    public VisitProfileGoal(Map<String, Map<PartOfDay, Double>> goals) {
        this.visitCountGoal = goals;
    }

    public Set<String> getResourceGroups() {
        // Returns an unmodifiable view of the keys, which follows the underlying map.
        return Collections.unmodifiableSet(visitCountGoal.keySet());
    }
    
    public Map<PartOfDay, Double> getGoal(String resourceGroup) {
        // Returns null for an unknown group. Otherwise it gives the stored inner map itself.
        return visitCountGoal.get(resourceGroup);
    }
    
    public Double getGoal(String resourceGroup, PartOfDay partOfDay) {
        // Returns null when either the group or the part is missing.
        return Optional.ofNullable(visitCountGoal.get(resourceGroup))
                .map(parts -> parts.get(partOfDay))
                .orElse(null);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same field as equals, and a null map hashes to 0.
        result = prime * result + ((visitCountGoal == null) ? 0 : visitCountGoal.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        VisitProfileGoal other = (VisitProfileGoal) obj;
        if (visitCountGoal == null) {
            if (other.visitCountGoal != null) {
                return false;
            }
        } else if (!visitCountGoal.equals(other.visitCountGoal)) {
            return false;
        }
        return true;
    }

}
