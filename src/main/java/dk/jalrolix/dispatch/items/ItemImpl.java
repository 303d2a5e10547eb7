/*
 * Item value built on NamedResource, with equality over id, name, properties and version.
 */
package dk.jalrolix.dispatch.items;

import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class ItemImpl extends NamedResource implements Item
{

	public ItemImpl(String id, String name, Map<String, String> properties,Version version)
	{
		super(id,name,properties,version);
	}
	
	/**
	 * Hashing by id alone stays consistent with equals, since equal items always share an id.
	 */
	public int hashCode()
	{
		return id.hashCode();
	}
	
	public boolean equals(Object o)
	{
		Item i = (Item)o;
		
		return id.equals(i.getId()) && name.equals(i.getName()) && getProperties().equals(i.getProperties()) && version.equals(i.getVersion());
	}
	
}
