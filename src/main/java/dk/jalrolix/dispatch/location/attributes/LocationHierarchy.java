/*
 * Builds a dotted path of location names, running from the root down to the given location, by
 * following parent ids through the location provider.
 */
package dk.jalrolix.dispatch.location.attributes;

import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.LinkedList;
import java.util.List;

public class LocationHierarchy
        extends AbstractResourceAttribute<Location>
{
    public static final String DEFAULT_ID = "locationhierarchy";

    private ResourceProvider<Location> locationService;


    public LocationHierarchy(ResourceProvider<Location> locationService)
    {
        this(DEFAULT_ID);
        this.locationService = locationService;
    }


    public LocationHierarchy(String id)
    {
        super(id);
    }


    @Override
    public Object getAttribute(Location location)
    {
        return String.join(".", getNameHierarchy(location, true));
    }


    /**
     * Recurses to the root first and appends each name on the way back, so a root A, child B and
     * grandchild C give [A, B, C] and thus A.B.C. A null location ends the chain with an empty
     * list, so a parent the provider returns as null cuts the path at that point. Parent ids must
     * not form a cycle, or the recursion never ends.
     */
    private List<String> getNameHierarchy(Location group, boolean first)
    {
        if (group == null)
        {
            return new LinkedList<>();
        }
        else
        {
            String parentId = group.getParentId();
            List<String> list;
            if (parentId == null)
            {
                list = new LinkedList<>();
            }
            else
            {
                list = getNameHierarchy(locationService.getResource(parentId), false);
            }
            list.add(group.getName());
            return list;
        }
    }
}
