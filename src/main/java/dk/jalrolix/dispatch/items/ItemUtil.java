package dk.jalrolix.dispatch.items;

import dk.jalrolix.dispatch.items.impl.ItemServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;

import java.util.HashMap;
import java.util.Map;

public class ItemUtil
{
	/**
	 * Returns an item service backed by the supplied property service
	 * 
	 * @param propertyService - Property service 
	 * @return itemService - An item service
	 */
	public static ItemService getItemService(PropertyService propertyService)
	{
		return new ItemServiceImpl(propertyService);
	}
	
	/**
	 * Returns a map from each tag of the given item to the item's id
	 */
	public static Map<String,String> getTagItemMap(Item item)
	{
		Map<String, String> tags2item = new HashMap<String, String>();
		
		// The "tags" property is a comma-separated list, e.g. "red, blue" maps both red and blue
		// to this item's id.
		String  tags = item.getProperty("tags");
		
		// With no tags property the map is empty.
		if (tags != null)
			for (String tag : tags.split(","))
				tags2item.put(tag.trim(),item.getId());
		
		return tags2item;
	}
	
}
