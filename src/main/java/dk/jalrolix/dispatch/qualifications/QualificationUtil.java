/*
 * Reads and writes the qualification references stored in a resource's "qualifications" property
 * and matches a provider's qualifications against a requester's needs. Static helpers parse stored
 * or encoded references into QualificationReference sets so their level is available, and encode
 * sets back into the property. Instance methods use a QualificationService to look up each
 * Qualification so its fulfills rule can judge levels; for a requirement the service does not
 * know, having the id is enough. getQualificationFulfillment builds a ranking object from the
 * requester's needs and the matching references of the provider.
 */
package dk.jalrolix.dispatch.qualifications;

import com.google.common.base.Functions;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.impl.QualificationImpl;
import dk.jalrolix.dispatch.qualifications.impl.QualificationServiceImpl;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class QualificationUtil {

    public static final String PROPERTY_QUALIFICATION = "qualifications";

    /**
     * One shared helper bound to the "qualifications" property serves every static read and
     * comparison below.
     */
    @MultiTenantSafe
    public static final ResourceReferenceUtil util = new ResourceReferenceUtil(PROPERTY_QUALIFICATION);

    public static QualificationService getQualificationService(PropertyService propertyService) {
        return new QualificationServiceImpl(propertyService);
    }

    public static Qualification createQualification(String id, String name, Map<String, String> prop) {
        return new QualificationImpl(id, name, prop, Version.getNullVersion());
    }

    public static Set<QualificationReference> getQualifications(AbstractResource e) {
        return getQualificationReferences(e);
    }

    public static void setQualifications(Map<String, String> properties, Set<QualificationReference> qualifications) {
        properties.put(PROPERTY_QUALIFICATION, ResourceReferenceUtil.encodeResourceReferences(qualifications));
    }

    public static void resetQualifications(Map<String, String> properties) {
        // The key is kept with a null value rather than removed, so a map that rejects null values
        // would throw here.
        properties.put(PROPERTY_QUALIFICATION, null);
    }

    public static boolean hasQualification(AbstractResource e, String qualification) {
        return util.hasReferences(e, qualification);
    }

    /**
     * Every id must be present; an empty set returns true.
     */
    public static boolean hasQualification(AbstractResource e, Set<String> qualifications) {
        for (String q : qualifications) {
            if (!hasQualification(e, q)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs and holdings are read from the same property, and only the caller decides whether a
     * resource is a requester or a provider.
     */
    public static Set<QualificationReference> getNeededQualifications(AbstractResource sa) {
        return getQualificationReferences(sa);

    }

    private static Set<QualificationReference> getQualificationReferences(AbstractResource sa) {
        Set<QualificationReference> qualifications = new HashSet<>();
        // Each generic reference is rewrapped so that its level property is parsed into the
        // QualificationReference.
        for (ResourceReference rr : util.getResourceReferences(sa)) {
            QualificationReference qr = new QualificationReference(rr);
            qualifications.add(qr);
        }
        return qualifications;
    }

    public static Set<QualificationReference> getQualificationReferences(String encoding) {
        Set<QualificationReference> qualifications = new HashSet<>();
        for (ResourceReference rr : ResourceReferenceUtil.getResourceReferences(encoding)) {
            QualificationReference qr = new QualificationReference(rr);
            qualifications.add(qr);
        }
        return qualifications;
    }

    public static boolean qualificationsChanged(AbstractResource prev, AbstractResource current) {
        return util.referencesChanged(prev, current);
    }

    public static boolean qualificationsDefined(AbstractResource r) {
        // A property that is present but empty still counts as defined, while qualificationsNeeded
        // below also requires at least one parsed reference.
        return r.getProperty(util.getReferencePropertyId()) != null;
    }

    public static boolean qualificationsNeeded(AbstractResource r) {
        return !getNeededQualifications(r).isEmpty();
    }

    private QualificationService qualificationService;

    public QualificationUtil(QualificationService qualificationService) {
        this.qualificationService = qualificationService;
    }

    public boolean hasQualifications(AbstractResource provider, Set<QualificationReference> qualifications) {
        return hasNeededQualifications(getQualificationReferences(provider), qualifications);
    }

    public boolean hasNeededQualifications(Set<QualificationReference> has, Set<QualificationReference> needed) {

        // When two held references share an id, the merge keeps the later one in the set's
        // iteration order, so only one of them is checked.
        Map<String, QualificationReference> hasMap = has.stream()
                .collect(Collectors.toMap(ResourceReference::getReferenceId, Functions.identity(), (a, b) -> b));

        // An empty needed set returns true; the first missing or insufficient requirement returns
        // false.
        for (QualificationReference requirement : needed) {
            QualificationReference candidate = hasMap.get(requirement.getReferenceId());
            if (candidate == null) {
                return false;
            }

            Qualification q = qualificationService.getResource(requirement.getReferenceId());
            // If the service does not know the qualification, having the id alone satisfies the
            // requirement.
            if (q != null) {
                if (!q.fulfills(candidate, requirement)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasNeededQualificationsIgnoringLevel(Set<QualificationReference> has,
            Set<QualificationReference> needed) {
        for (QualificationReference requirement : needed) {
            // Only ids are compared, and each requirement scans the whole held set.
            QualificationReference candidate = has.stream()
                    .filter(h -> Objects.equals(h.getReferenceId(), requirement.getReferenceId())).findFirst().orElse(null);
            if (candidate == null) {
                return false;
            }
        }
        return true;

    }

    public QualificationFulfillment getQualificationFulfillment(AbstractResource provider, AbstractResource requester) {
        // The requester's id becomes the fulfillment's reference id, which is the final tie-break
        // in compareTo.
        return getQualificationFulfillment(requester.getId(), provider, getNeededQualifications(requester));
    }

    private QualificationFulfillment getQualificationFulfillment(String referenceId, AbstractResource provider,
            Set<QualificationReference> requirements) {
        Set<String> requirementIds = requirements.stream().map(ResourceReference::getReferenceId).collect(Collectors.toSet());
        // Held references are kept only for requested ids, so every fulfillment has a matching
        // entry in the requirements map.
        Set<QualificationReference> fulfillments = getQualificationReferences(provider).stream()
                .filter(qr -> requirementIds.contains(qr.getReferenceId())).collect(Collectors.toSet());
        Set<Qualification> qualifications = requirements.stream().map(ResourceReference::getReferenceId)
                .map(qualificationService::getResource).filter(Objects::nonNull).collect(Collectors.toSet());
        return new QualificationFulfillment(referenceId, qualifications, requirements, fulfillments);
    }

    public boolean missingQualifications(AbstractResource provider, AbstractResource requester) {
        // True as soon as the provider lacks, or under-fulfils, any qualification the requester
        // needs.
        return !hasQualifications(provider, getNeededQualifications(requester));
    }

    public static String encodeLevels(String[] competencyLevels) {
        // Joins with bare commas, so {"A","B","C"} gives "A,B,C" and an empty array gives "".
        String s = "";
        for (String l : competencyLevels) {
            if (!s.isEmpty()) {
                s += ",";
            }
            s += l;
        }
        return s;
    }

    public static String getQualificationsAsString(AbstractResource e, QualificationService qs) {
        String s = "";
        Set<QualificationReference> empQualificationRefs = getQualifications(e);
        // Only Hard qualifications that the service knows are listed, separated by ", ", in the
        // set's unspecified iteration order.
        for (QualificationReference empQualRef : empQualificationRefs) {
            Qualification empQual = qs.getResource(empQualRef.getReferenceId());
            if (empQual != null && empQual.getType() == QualificationType.Hard) {
                if (s.length() > 0) {
                    s += ", ";
                }
                s += QualificationReference.toString(empQual, empQualRef);
            }
        }
        return s;
    }

    public static boolean isQualificationDefined(Route r) {
        // Reads the raw property directly, so an empty encoding still counts as defined.
        return r.getProperty(PROPERTY_QUALIFICATION) != null;
    }

}
