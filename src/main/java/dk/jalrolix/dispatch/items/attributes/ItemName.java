/*
 * Exposes an item's name as a resource attribute under the id itemname.
 */
package dk.jalrolix.dispatch.items.attributes;

import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ItemName extends AbstractResourceAttribute<Item>
{
	public static final String DEFAULT_ID = "itemname";
	
	public ItemName()
	{
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(Item v) {
		return v.getName();
	}

}
