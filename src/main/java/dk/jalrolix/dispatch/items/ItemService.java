package dk.jalrolix.dispatch.items;

import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.Set;

public interface ItemService extends ResourceService<Item>
{
	/**
	 * Returns the set of known item tags.
	 */
	public Set<String> getItemTags();
	
	/**
	 * Builds an item from these fields and passes the version modifier to the store along with it.
	 */
	public void setItem(String id, String name, Map<String, String> prop, VersionModifier vm);
	
	/**
	 * Returns the item associated with the given tag.
	 */
	public Item getItemByTagId(String tag);
	
}
