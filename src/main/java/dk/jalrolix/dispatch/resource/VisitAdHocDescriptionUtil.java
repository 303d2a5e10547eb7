package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Utility class for calculating the merged adhoc description of two or more
 * resources
 *
 * @param <R>
 */
public class VisitAdHocDescriptionUtil<R extends AbstractResource> {
    public static final String PROPERTY_ADHOC_DESCRIPTION = "adhocDesc";
    /**
     * The join rule is read from this monitor on every call to
     * getAdHocDescriptionChildJoiningFamily rather than being cached in this class.
     */
    private PropertySetValueMonitor<AdHocDescriptionJoinRule> propertySetValue;
    public static final String DELIMITER = " / ";

    public VisitAdHocDescriptionUtil(PropertyService propertyService) {
        // CONTAINS is passed as the fallback rule for the "gui_config" /
        // "adHocDescriptionJoinRule" setting.
        this.propertySetValue = PropertySetValueMonitor.getEnumValueMonitor(propertyService,
                "gui_config", "adHocDescriptionJoinRule", AdHocDescriptionJoinRule.class, AdHocDescriptionJoinRule.CONTAINS);
    }

    /**
     * return the adhoc description of the resulting parent between two parents
     * merging. If one parent is empty, the other's description is returned. If
     * one parent contains the other, its description takes precedence. If
     * neither contains description of the other, their descriptions joined
     * with '/' is returned
     *
     * @param parent
     * @param mergingParent
     */
    public String getAdHocDescriptionMergingParents(R parent, R mergingParent) {
        // A null resource and a missing property both become "", so the checks below never see
        // null.
        String parentDescription = parent != null ? Objects.toString(parent.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        String mergingParentDescription = mergingParent != null ? Objects.toString(mergingParent.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";

        // This starts as the joined form, e.g. "Ward 3 / Bed 2". It is kept only when both
        // descriptions are non-blank and neither contains the other.
        String newParentDescription = parentDescription + DELIMITER + mergingParentDescription;
        boolean parentIsEmpty = isEmpty(parentDescription);
        boolean mergingParentIsEmpty = isEmpty(mergingParentDescription);
        // Containment ignores case, so "Ward 3 north" contains "ward 3".
        boolean parentContainsMergingParent = contains(parentDescription, mergingParentDescription);
        boolean mergingParentContainsParent = contains(mergingParentDescription, parentDescription);

        // Blank after trim counts as empty. If both are blank, the merging parent's text is
        // returned as it is.
        if (parentIsEmpty) {
            newParentDescription = mergingParentDescription;
        } else if (mergingParentIsEmpty) {
            newParentDescription = parentDescription;
        } else if (parentIsEmpty && mergingParentIsEmpty) {
            newParentDescription = "";
        } else if (parentContainsMergingParent) {
            newParentDescription = parentDescription;
        } else if (mergingParentContainsParent) {
            newParentDescription = mergingParentDescription;
        }
        return newParentDescription;
    }

    /**
     * return the adhoc description of the resulting child when a child joins a
     * parent
     *
     * @param parent
     * @param child
     */
    public String getAdHocDescriptionChildJoiningFamily(R parent, R child) {
        String childDescription = child != null ? Objects.toString(child.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";

        AdHocDescriptionJoinRule rule = propertySetValue.getValue();
        boolean ruleIsContains = rule == AdHocDescriptionJoinRule.CONTAINS;
        boolean ruleIsEquals = rule == AdHocDescriptionJoinRule.EQUALS;
        boolean ruleIsSame = rule == AdHocDescriptionJoinRule.SAME;
        boolean parentContainsChild = parentContainsChild(parent, child);
        boolean parentEqualsChild = parentEqualsChild(parent, child);

        // The child keeps its own text unless the active rule finds the parent already covers it.
        String newChildDescription = childDescription;

        // if the parent's description contains the child's, returns ""
        if (ruleIsContains && parentContainsChild) {
            newChildDescription = "";
        } // if both descriptions have equal content, returns ""
        else if (ruleIsEquals && parentEqualsChild) {
            newChildDescription = "";
        } // if rule is same, the child keeps its own description
        else if (ruleIsSame) {
            newChildDescription = childDescription;
        }

        return newChildDescription;
    }

    /**
     * return the adhoc description of the resulting child when a child leaves a
     * family
     *
     * @param parent
     * @param child
     * @param childShouldInheritParent
     */
    public String getAdHocDescriptionChildLeavingFamily(R parent, R child, boolean childShouldInheritParent) {
        String parentDescription = parent != null ? Objects.toString(parent.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        String childDescription = child != null ? Objects.toString(child.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";

        String newChildDescription = childDescription;
        boolean parentContainsChild = parentContainsChild(parent, child);
        boolean isParentEmpty = isEmpty(parentDescription);
        boolean isChildEmpty = isEmpty(childDescription);
        // Parent "Ward 3" and child "Bed 2" give "Ward 3 / Bed 2", while child "ward 3" gives
        // "Ward 3". A blank child is always contained, so it takes the parent's text.
        if (childShouldInheritParent) {
            // return parent's description if it contains the child's desc,
            // otherwise joins the parent desc with the child's
            if (parentContainsChild) {
                newChildDescription = parentDescription;
            } else {
                newChildDescription = isParentEmpty ? childDescription : parentDescription + DELIMITER + childDescription;
            }
        } else if (isParentEmpty) {
            newChildDescription = childDescription;
        } else if (isChildEmpty) {
            newChildDescription = parentDescription;
        }
        return newChildDescription;
    }

    /**
     * returns the index of the child that, if leaving the family, should
     * inherit the old parent's description. If any child's description
     * contains the parent's description, -1 is returned. Otherwise the index of
     * the first child whose description is contained in the parent's is
     * returned, or the last child's index if there is none
     *
     * @param parent
     * @param children
     */
    public int getIndexOfChildThatShouldInheritParent(R parent, List<R> children) {
        // a child already contains the parent's description: none should inherit it
        for (R child : children) {
            // A blank parent description is contained in every child's, so any non-empty list
            // returns -1 here.
            if (childContainsParent(parent, child)) {
                return -1;
            }
        }
        // first child whose description is contained in the parent's, else the last child
        return IntStream.range(0, children.size()).filter(i -> parentContainsChild(parent, children.get(i))).findFirst().orElse(children.size() - 1);
    }

    /**
     * Returns a composite description consisting of the description of a family
     * with all its children
     *
     * @param visit the parent visit resource
     * @param children the children in the family
     */
    public String getCompositeAdHocDescription(R visit, List<R> children) {
        String parentDesc = visit != null ? Objects.toString(visit.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        List<String> includedChildren = new ArrayList<>();
        // resultSoFar holds the parent's text plus each included child's text. Later children are
        // tested against all of it, so repeated and blank child descriptions are skipped.
        String resultSoFar = parentDesc;
        for (R c : children) {
            String childDesc = c != null ? Objects.toString(c.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
            // Parent "Ward 3" with children "ward 3", "Bed 2", "bed 2" gives "Ward 3: Bed 2".
            if (!contains(resultSoFar, childDesc)) {
                includedChildren.add(childDesc);
                resultSoFar = resultSoFar + childDesc;
            }
        }
        // The colon is added only when a child was included and the parent is non-blank. Otherwise
        // the parent's text is used as the prefix unchanged.
        String prefix = includedChildren.size() > 0 && !isEmpty(parentDesc) ? parentDesc + ": " : parentDesc;
        return prefix + String.join(DELIMITER, includedChildren);
    }

    /**
     * Returns parent description if non-empty otherwise, if parent description
     * is empty but children have descriptions, concatenates those separated by ' / '
     */
    public String getSimpleConcatenatedAdHocDescription(R visit, List<R> children) {
        String visitDesc = visit != null ? Objects.toString(visit.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        // A non-blank parent description wins outright and the children are not consulted.
        if (!isEmpty(visitDesc)) {
            return visitDesc;
        }

        // getProperty is called on each child directly, so the list must not hold null entries. An
        // empty list, or one with only blank descriptions, gives "".
        return children.stream()
                .map(c -> c.getProperty(PROPERTY_ADHOC_DESCRIPTION))
                .filter(Objects::nonNull)
                .filter(c -> !isEmpty(c))
                .collect(Collectors.joining(DELIMITER));
    }

    // ----------------------- private helper methods -----------------------
    private boolean parentContainsChild(R parent, R child) {
        String parentDescription = parent != null ? Objects.toString(parent.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        String childDescription = child != null ? Objects.toString(child.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        return contains(parentDescription, childDescription);
    }

    private boolean childContainsParent(R parent, R child) {
        String parentDescription = parent != null ? Objects.toString(parent.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        String childDescription = child != null ? Objects.toString(child.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        return contains(childDescription, parentDescription);
    }

    private boolean parentEqualsChild(R parent, R child) {
        String parentDescription = parent != null ? Objects.toString(parent.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        String childDescription = child != null ? Objects.toString(child.getProperty(PROPERTY_ADHOC_DESCRIPTION), "") : "";
        return equals(childDescription, parentDescription);
    }

    /**
     * Only the fragment is trimmed, and case is ignored. A blank fragment is contained in every
     * string.
     */
    private boolean contains(String str, String fragment) {
        return str.toLowerCase().contains(fragment.trim().toLowerCase());
    }

    private boolean equals(String str1, String str2) {
        return str1.trim().toLowerCase().equals(str2.trim().toLowerCase());
    }

    /**
     * Whitespace-only counts as empty. The argument must be non-null.
     */
    private boolean isEmpty(String str) {
        return str.trim().isEmpty();
    }

}
