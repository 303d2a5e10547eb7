package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Reads and writes delegation properties on resources: a delegation type, the id of the master a
 * resource is distributed from, and a distribution id. Static checks decide from these properties
 * whether a resource is delegated or distributed, and family parents also need a master id for
 * that. Subclasses supply candidate resources through getCandidateDistributions. getDistributions
 * keeps the candidates whose master id equals the given resource's id, and the resource service
 * resolves a master id back to a resource.
 */
public abstract class DelegationUtil<R extends AbstractResource> {

    final private static String PROPERTY_DELEGATION_MASTER = "delegationMaster";

    final private static String PROPERTY_DISTRIBUTION_ID = "distributionId";

    protected ResourceBySourceService<R> resourceService;

    public DelegationUtil(ResourceBySourceService<R> resourceService) {
        this.resourceService = resourceService;
    }

    public AbstractResource getDistributionMaster(AbstractResource r) {
        // Null when there is no master id; otherwise whatever the service returns for that id.
        return Optional.ofNullable(getDistributionMasterId(r)).map(resourceService::getResource).orElse(null);
    }

    public List<R> getDistributions(R r) {
        List<R> all = getCandidateDistributions(r);
        // Uses isDistributedBy, so Delegated children are returned as well as Distributed ones.
        List<R> children = all.stream().filter((v) -> isDistributedBy(v, r.getId())).collect(Collectors.toList());
        return children;
    }

    protected abstract List<R> getCandidateDistributions(R resource);

    public static boolean isDelegated(AbstractResource r) {
        DelegationType type = getDelegationType(r);
        // For family parents the type alone is not enough and a master id must also be set; other
        // resources rely on the type only.
        if(ResourceFamilyUtil.isParent(r)) {
            String masterId = getDistributionMasterId(r);
            return type == DelegationType.Delegated && masterId != null;
        } else
            return type == DelegationType.Delegated;
    }

    public static boolean isDistributed(AbstractResource r) {
        DelegationType type = getDelegationType(r);
        if(ResourceFamilyUtil.isParent(r)) {
            String masterId = getDistributionMasterId(r);
            // Delegated counts as distributed, so every resource isDelegated accepts is also
            // accepted here.
            return (type == DelegationType.Distributed || type == DelegationType.Delegated) && masterId != null;
        } else
            return type == DelegationType.Distributed || type == DelegationType.Delegated;
    }

    public static boolean isDistributedBy(AbstractResource delegated, String delegationMaster) {
        // Objects.equals makes a null argument match a resource with no master id. Only a
        // non-parent can pass isDistributed that way.
        boolean delegatedBy = isDistributed(delegated) && Objects.equals(getDistributionMasterId(delegated), delegationMaster);
        return delegatedBy;
    }

    public static String getDistributionMasterId(AbstractResource r) {
        return r.getProperty(DelegationUtil.PROPERTY_DELEGATION_MASTER);
    }

    public static DelegationType getDelegationType(AbstractResource r) {
        String typeId = r.getProperty(DelegationType.PROPERTY_DELEGATION_TYPE);
        DelegationType type = null;
        // A missing, empty or unrecognised value gives null; the value must match a constant name
        // exactly, including case.
        if(typeId != null && typeId.length() > 0)
            try {
                type = DelegationType.valueOf(typeId);
            } catch(IllegalArgumentException ex) {
                Logger.getLogger(ServiceAgreementFamilyUtil.class.getName()).log(Level.SEVERE,"Unknown family member type",ex);
                type = null;
            }
        return type;
    }

    public static boolean hasDelegates(AbstractResource r) {
        return getDelegationType(r) == DelegationType.Master;
    }

    /**
     * Puts null for the type and master rather than removing those keys, and replaces the
     * distribution id.
     */
    public static void clearDelegationTypeMaster(Map<String, String> properties, String distributionId) {
        properties.put(DelegationType.PROPERTY_DELEGATION_TYPE,null);
        properties.put(DelegationUtil.PROPERTY_DELEGATION_MASTER,null);
        properties.put(DelegationUtil.PROPERTY_DISTRIBUTION_ID,distributionId);
    }

    /**
     * Leaves any master id already in the map untouched.
     */
    public static void setDelegationTypeMaster(Map<String,String> properties, String distributionId) {
        properties.put(DelegationType.PROPERTY_DELEGATION_TYPE, DelegationType.Master.name());
        properties.put(DelegationUtil.PROPERTY_DISTRIBUTION_ID,distributionId);
    }

    public static void setDelegationTypeDistributed(ResourceFamilyMemberType familyType,Map<String,String> properties, String masterId, DelegationType delegationType, String distributionId) {
        properties.put(DelegationType.PROPERTY_DELEGATION_TYPE, delegationType.name());
        // Only parents record the master and distribution id; other family types get just the
        // type, which is all isDelegated and isDistributed check for them.
        if(familyType == ResourceFamilyMemberType.Parent) {
            properties.put(PROPERTY_DELEGATION_MASTER,masterId);
            properties.put(DelegationUtil.PROPERTY_DISTRIBUTION_ID, distributionId);
        }
    }

    public static String getDistributionId(ServiceAgreement current) {
        return current.getProperty(PROPERTY_DISTRIBUTION_ID);
    }

}
