/*
 * Decides which resources the GUI shows by combining the selected resource groups, selected areas,
 * a geo-location filter, resources the user asked to include, and customers whose negative-consent
 * references name the logged-in user. A resource passes when it is not excluded by consent and
 * either passes both the group and the location test or was included by the user. Changing groups
 * or areas notifies the registered listeners, which then re-query the filter methods.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.au.perpos.core.userauthentication.User;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class ResourceGroupController {
    private Set<String> loginGroups;
    /**
     * Starts empty, so before any selection the group test returns showAllOnEmptyFilter.
     */
    private Set<String> currentGroups = Collections.emptySet();

    private Set<ReesourceGroupControllerListener> listeners = new HashSet<>();
    private Set<String> currentAreas = Collections.emptySet();
    private GeoLocationFilter geoFilter;
    private Set<String> includedByUser = new HashSet<>();
    private User loggedInUser;
    private ResourceReferenceUtil negativConsentUtil = new ResourceReferenceUtil("negativeConsentEmployees");
    private boolean showAllOnEmptyFilter;

    public ResourceGroupController(Set<String> loginGroups, User loggedInUser, boolean includeAllOnEmptyFilter) {
        this.loginGroups = loginGroups;
        this.loggedInUser = loggedInUser;
        this.showAllOnEmptyFilter = includeAllOnEmptyFilter;
    }

    public Set<String> getLoginGroups() {
        return loginGroups;
    }

    public Set<String> getCurrentGroups() {
        return currentGroups;
    }
    
    public Set<String> getCurrentAreas() {
        return currentAreas;
    }

    /**
     * Listeners fire only when the set actually changes; the given set is stored as is, unlike
     * areas, which are copied.
     */
    public void setCurrentGroups(Set<String> groups) {
        if (!currentGroups.equals(groups)) {
            currentGroups = groups;
            for (ReesourceGroupControllerListener listener : listeners) {
                listener.resourceGroupChanged();
            }
        }
    }

    public void setCurrentAreas(Set<String> areas) {
        HashSet<String> newAreas = new HashSet<>(areas);
        if (!currentAreas.equals(newAreas)) {
            currentAreas = newAreas;
            for (ReesourceGroupControllerListener listener : listeners) {
                listener.resourceGroupChanged();
            }
        }
    }

    public void setGeoLocationFilter(GeoLocationFilter geoFilter) {
        this.geoFilter = geoFilter;
    }

    /**
     * Consent exclusion always wins, even over a resource the user explicitly included.
     */
    public boolean isIncluded(AbstractResource r) {
        return !isExcludedByUser(r) && (isIncludedByResourceGroup(r) && isIncludedByLocation(r) || isIncludeByUser(r));
    }
    
    /**
     * Like isIncluded, but the selected groups are first expanded through a ResourceGroupTree, so
     * a resource in any node id of that tree passes.
     */
    public boolean isIncludedPathToRoot(AbstractResource r, ResourceGroupService resourceGroupService) {
        return !isExcludedByUser(r) && (isIncludedByResourceGroup(r, resourceGroupService) && isIncludedByLocation(r) || isIncludeByUser(r));
    }
    
    /**
     * A customer, agreement or visit is mapped to its customer; any other resource is never
     * excluded here. A reference with no end date, or ending today or later, excludes: an end date
     * of today gives !now.isAfter(today) = true, while yesterday's date does not exclude.
     */
    public boolean isExcludedByUser(AbstractResource r) {
        Customer c;
        if (r instanceof Customer) {
            c = (Customer) r;
        } else if (r instanceof ServiceAgreement) {
            c = ((ServiceAgreement)r).getCustomer();
        } else if (r instanceof ServiceVisit) {
            c = ((ServiceVisit)r).getCustomer();
        } else {
            c = null;
        }

        return Optional.ofNullable(c)
                .map(x -> negativConsentUtil.getReferences(x, loggedInUser.getExternalSystemId()))
                .stream()
                .flatMap(Collection::stream)
                .map(ResourceReference::getEndDate)
                .anyMatch(endDate -> endDate == null || !LocalDate.now().isAfter(endDate));
    }

    private boolean isIncludeByUser(AbstractResource r) {
        return includedByUser.contains(r.getId());
    }

    public void includeResource(String resourceId) {
        includedByUser.add(resourceId);
    }

    /**
     * Only external customers, directly or through an agreement, are tested against areas; visits,
     * other resources and non-external customers always pass, as does everything when no area is
     * selected or no geo filter is set.
     */
    private boolean isIncludedByLocation(AbstractResource r) {
        if (currentAreas.isEmpty() || geoFilter == null) {
            return true;
        }
        Customer c = null;
        if (r instanceof Customer) {
            c = (Customer) r;
        } else if (r instanceof ServiceAgreement) {
            c = ((ServiceAgreement)r).getCustomer();
        }

        if (c != null && c.getType()==Customer.Type.External) {
            Set<String> resourceAreas = geoFilter.getAreas(c);
            // Passes when the customer lies in at least one selected area.
            return !Collections.disjoint(resourceAreas, currentAreas);
        } else {
            return true;
        }
    }

    private boolean isIncludedByResourceGroup(AbstractResource r) {
        return isIncludedByResourceGroup(r, currentGroups);
    }
    
    private boolean isIncludedByResourceGroup(AbstractResource r, ResourceGroupService resourceGroupService) {
        Set<String> myGroups = new ResourceGroupTree(resourceGroupService, currentGroups).getAllNodeIds();
        return isIncludedByResourceGroup(r, myGroups);
    }
    
    /**
     * An empty group selection yields the constructor's flag rather than a set test; otherwise the
     * resource needs at least one group in common with the selection.
     */
    private boolean isIncludedByResourceGroup(AbstractResource r, Set<String> includedGroups) {
        if (includedGroups.isEmpty()) {
            return showAllOnEmptyFilter;
        }
        Set<String> groups = ResourceGroupUtil.getGroupIds(r);
        return !Collections.disjoint(includedGroups, groups);
    }

    /**
     * Unlike the resource tests, an empty selection here always counts as included, whatever
     * showAllOnEmptyFilter is.
     */
    public boolean isIncluded(String resourceGroupId) {
        return currentGroups.isEmpty() || currentGroups.contains(resourceGroupId);
    }

    public void addListener(ReesourceGroupControllerListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds a listener that is told the current groups on each change.
     */
    public void addListener(ResourceGroupListener listener) {
        // The wrapping lambda is a new object each time, so a listener added this way cannot be
        // removed through removeListener.
        addListener(() -> listener.groupsChanged(currentGroups, this));
    }

    /**
     * Listeners are kept in a HashSet, so adding the same instance twice registers it once and
     * notification order is not fixed.
     */
    public void removeListener(ReesourceGroupControllerListener listener) {
        listeners.remove(listener);
    }

    @FunctionalInterface
    public interface ReesourceGroupControllerListener {
        void resourceGroupChanged();
    }
}
