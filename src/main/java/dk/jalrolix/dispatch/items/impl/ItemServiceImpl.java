/*
 * Stores items in the items property set through the inherited property-resource service and keeps
 * a tag-to-item-id index. registerResource feeds the index, while getItemByTagId and getItemTags
 * read it. Before any registration these return null and an empty set. The overrides build new
 * ItemImpl instances for creation, deletion and property updates.
 */
package dk.jalrolix.dispatch.items.impl;

import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.items.ItemImpl;
import dk.jalrolix.dispatch.items.ItemService;
import dk.jalrolix.dispatch.items.ItemUtil;
import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ItemServiceImpl extends PropertyResourceServiceImpl<Item> implements ItemService
{
	/**
	 * Created lazily on first registration, and this class only adds entries to it. A tag shared
	 * by two items maps to whichever item was registered last.
	 */
	private Map<String,String> tag2Item;
	
	public ItemServiceImpl(PropertyService propertyService)
	{
		super(propertyService,"items");
	}
	
	public void registerResource(Item item)	{
		
		if (tag2Item == null)
		{
			tag2Item = new HashMap<String, String>();
		}
		
		tag2Item.putAll(ItemUtil.getTagItemMap(item));
	}
	
	public Item getItemByTagId(String id)
	{
		String s = tag2Item != null ? tag2Item.get(id) : null;
		
		return s != null ? getResource(s) : null;
	}
	
	public Set<String> getItemTags()
	{
		return tag2Item != null ? new HashSet<String>(tag2Item.keySet()) : Collections.<String>emptySet();
	}
	
	public void setItem(String id, String name, Map<String, String> prop, VersionModifier vm)
	{
		// New items are built with the null version and passed together with vm to the inherited
		// setResource.
		setResource(new ItemImpl(id, name, prop, Version.getNullVersion()),vm);
	}
	

	@Override
	protected Item createResource(String id, String name, Map<String, String> properties, Version v)
	{
		return new ItemImpl(id,name,properties,v);
	}

	@Override
	public Item getDeletedVersion(Item old, Version v)
	{
		return new ItemImpl(old.getId(),old.getName(),old.getProperties(),v);
	}

	@Override
	protected Item getResourceUpdateInstance(Item t,Map<String, String> properties, Version v)
	{
		// Keeps the id and name from the old item and replaces its properties wholesale.
		return new ItemImpl(t.getId(),t.getName(),properties,v);
	}

	
}
