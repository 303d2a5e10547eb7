/*
 * Keeps resource groups as a parent/child tree, indexed by a flat map from group id to node. All
 * insertion goes through getOrInsertNode, which resolves a missing parent through the lookup given
 * at construction and inserts that parent first. As a result, parents are attached before
 * children, and a group whose parent cannot be found becomes a root. The service constructor also
 * reinserts groups on update events, which moves nodes whose parent changed.
 */
package dk.jalrolix.dispatch.resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class provides a tree representation of a resource group
 * hierarchy. The tree structure is simply a set of nodes, and
 * relations between nodes are maintained in the nodes themselves.
 *
 * Usage of the tree:
 *   Construct the tree with a ResourceGroupService or a list of ResourceGroups
 *   Get nodes with getRoots(), getLeaves() or getAllNodes()
 *   Navigate via ResourceGroupTreeNode.getParent() and ResourceGroupTreeNode.getChildren()
 *
 */
public class ResourceGroupTree {

    /**
     * The parent link and children map are written only by insertChild and removeChild, which keep
     * both directions in step.
     */
    public class ResourceGroupTreeNode {
        private ResourceGroupTreeNode parent;
        private final ResourceGroup me;
        private final Map<String, ResourceGroupTreeNode> children = new HashMap<>();

        private ResourceGroupTreeNode(ResourceGroup me) {
            this.me = me;
        }

        public ResourceGroup getResourceGroup() {
            return me;
        }

        public String getResourceGroupId() {
            return me.getId();
        }

        /**
         * Adds this id and, depth first, every descendant id to the caller's set.
         */
        public void getResourceGroupSubTree(Set<String> subtree) {
            subtree.add(me.getId());
            children.values().forEach(child -> child.getResourceGroupSubTree(subtree));
        }

        private ResourceGroupTreeNode insertChild(ResourceGroup rg) {
            return insertChild(new ResourceGroupTreeNode(rg));
        }

        /**
         * Sets the back link before registering; it does not detach the child from a previous
         * parent, so callers remove it there first.
         */
        private ResourceGroupTreeNode insertChild(ResourceGroupTreeNode child) {
            child.parent = this;
            children.put(child.getResourceGroupId(), child);
            return child;
        }

        private void removeChild(ResourceGroup rg) {
            ResourceGroupTreeNode child = children.remove(rg.getId());
            if (child != null) {
                child.parent = null;
            }
        }

        public Collection<ResourceGroupTreeNode> getChildren() {
            return children.values();
        }

        public ResourceGroupTreeNode getParent() {
            return parent;
        }
    }

    private final Map<String, ResourceGroupTreeNode> nodes = new HashMap<>();
    private final ResourceProviderGetResource<ResourceGroup> resourceGroupService;

    /**
     * Yields the group itself first and its root last, e.g. C, B, A for C under B under A. An id
     * not in the tree gives a null seed, which fails the predicate, so the stream is empty.
     */
    public Stream<ResourceGroup> streamToRoot(String resourceGroupId) {
        return Stream.iterate(nodes.get(resourceGroupId), Objects::nonNull, ResourceGroupTreeNode::getParent)
        .map(ResourceGroupTreeNode::getResourceGroup);
    }

    public ResourceGroupTree(ResourceProvider<ResourceGroup> resourceGroupService) {
        this.resourceGroupService = resourceGroupService;
        // On each update, refetches the group and reinserts it, attaching it if new or moving it
        // if its parent changed; a null lookup leaves the tree as is.
        resourceGroupService.resourceUpdated().addCacheRefreshHandler((s, e) -> {
            ResourceGroup rg = resourceGroupService.getResource(e.getUpdatedId());
            if (rg != null) {
                getOrInsertNode(rg);
            }
        });
        resourceGroupService.getResources().forEach(this::getOrInsertNode);
    }

    /**
     * Builds a tree of the given groups, all their descendants and their parents.
     * This will cause resourceGroupService to be called with all the resources in groups and all their parents.
     * This is not efficient, but possible.
     */
    public ResourceGroupTree(ResourceProvider<ResourceGroup> resourceGroupService, Set<String> groups) {
        this.resourceGroupService = resourceGroupService;
        groups.stream()
        .map(resourceGroupService::getResource)
        .filter(Objects::nonNull)
        .forEach(this::getOrInsertNode);
        // A temporary full tree, without an update handler, used only to find each group's path to
        // its root.
        ResourceGroupTree myTree = new ResourceGroupTree(resourceGroupService, resourceGroupService.getResources());
        // Adds each group whose path to the root, itself included, contains a requested id: the
        // requested groups and all their descendants. With groups {B} and A > B > C, C is added
        // since its path C, B, A holds B.
        resourceGroupService.getResources().stream()
        .filter(rg -> myTree.streamToRoot(rg.getId()).anyMatch(n -> groups.contains(n.getId())))
        .forEach(this::getOrInsertNode);
    }

    /**
     * Loads the given groups once, resolving missing parents through the service. Registers no
     * refresh handler.
     */
    private ResourceGroupTree(ResourceProviderGetResource<ResourceGroup> resourceGroupService, Collection<ResourceGroup> resourceGroups) {
        this.resourceGroupService = resourceGroupService;
        resourceGroups.forEach(this::getOrInsertNode);
    }

    public ResourceGroupTree(List<ResourceGroup> groups) {
        // Collectors.toMap throws IllegalStateException on duplicate ids. Parent lookups see only
        // the listed groups, so a group whose parent is not listed becomes a root.
        Map<String, ResourceGroup> map = groups.stream().collect(Collectors.toMap(ResourceGroup::getId, Function.<ResourceGroup>identity()));
        this.resourceGroupService = map::get;
        groups.stream()
        .filter(Objects::nonNull)
        .forEach(this::getOrInsertNode);
    }

    /**
     * Returns the existing node, else fetches and inserts the group with its ancestors, else null.
     * Synchronized and reentrant with getOrInsertNode, which it calls recursively.
     */
    private synchronized ResourceGroupTreeNode getOrInsertParentNode(String resourceGroupId) {
        ResourceGroupTreeNode node = nodes.get(resourceGroupId);
        if (node == null) {
            ResourceGroup rg = resourceGroupService.getResource(resourceGroupId);
            if (rg != null) {
                /* Just call the real method if we have the resource group */
                return getOrInsertNode(rg);
            }
        }
        return node;
    }

    /**
     * For C under B under A with none present, the recursion inserts A as a root, then B under A,
     * then C under B; each node enters the index only after its parent is resolved.
     */
    private synchronized ResourceGroupTreeNode getOrInsertNode(ResourceGroup resourceGroup) {
        ResourceGroupTreeNode node = nodes.get(resourceGroup.getId());
        /* Does node exist? */
        if (node == null) {
            /* Not exist, try to insert into parent */
            if (resourceGroup.getParentId() != null) {
                ResourceGroupTreeNode parentNode = getOrInsertParentNode(resourceGroup.getParentId());
                if (parentNode != null) {
                    /* inserting into parent */
                    node = parentNode.insertChild(resourceGroup);
                }
            }
            if (node == null) {
                /* No parent, create new node without parent */
                node = new ResourceGroupTreeNode(resourceGroup);
            }
            nodes.put(resourceGroup.getId(), node);
        } else if (changedParent(node, resourceGroup)) {
            /* Node is in tree, move it to its new parent. */
            ResourceGroupTreeNode oldParent = node.getParent();
            if (oldParent != null) {
                oldParent.removeChild(resourceGroup);
            }
            // If the new parent cannot be found, the node stays detached as a root. The node keeps
            // the ResourceGroup object it was created with; only its position changes.
            if (resourceGroup.getParentId() != null) {
                ResourceGroupTreeNode newParent = getOrInsertParentNode(resourceGroup.getParentId());
                if (newParent != null) {
                    newParent.insertChild(node);
                }
            }
        }
        return node;
    }

    /**
     * Compares the tree's parent id with the group's; null on both sides counts as unchanged.
     */
    private boolean changedParent(ResourceGroupTreeNode node, ResourceGroup resourceGroup) {
        String byTree = node.getParent() != null ? node.getParent().getResourceGroupId() : null;
        return !Objects.equals(byTree, resourceGroup.getParentId());
    }

    /**
     * Includes groups whose parent id could not be resolved, not only those without one.
     */
    public List<ResourceGroupTreeNode> getRoots() {
        return nodes.values().stream()
            .filter(n -> n.parent == null)
            .map(n -> n)
            .collect(Collectors.toList());
    }

    public List<ResourceGroupTreeNode> getLeaves() {
        return nodes.values().stream()
                .filter(n -> n.children.isEmpty())
                .collect(Collectors.toList());
    }

    public Collection<ResourceGroupTreeNode> getAllNodes() {
        return nodes.values();
    }

    public Set<String> getAllNodeIds(){
        return getAllNodes().stream().map(ResourceGroupTreeNode::getResourceGroupId).collect(Collectors.toSet());
    }

    /**
     * Adds id and its descendants to groups; an unknown id adds nothing.
     */
    public void fetchResourceGroupSubTree(String id, Set<String> groups) {
        ResourceGroupTreeNode node = nodes.get(id);
        if (node != null) {
            node.getResourceGroupSubTree(groups);
        }
    }

    /**
     * Adds id and all its ancestor ids.
     */
    public void fetchResourceGroupPathToRoot(String id, Set<String> groups) {
        streamToRoot(id).map(ResourceGroup::getId).forEach(groups::add);
    }

    public Set<String> getResourceGroupSubTrees(Set<String> roots) {
        Set<String> groupSet = new HashSet<>();
        roots.forEach(id -> fetchResourceGroupSubTree(id, groupSet));
        return groupSet;
    }

    public Collection<String> getRootResourceGroupIds() {
        return getRoots().stream().map(ResourceGroupTree.ResourceGroupTreeNode::getResourceGroupId).collect(Collectors.toList());
    }

}
