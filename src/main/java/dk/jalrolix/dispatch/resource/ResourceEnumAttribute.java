package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Resource attribute for enum values.
 * The attribute is stored in the property value as the name of the enum.
 *
 * @param <R> Type of resource.
 * @param <E> Type of enum to resolve to.
 */
public class ResourceEnumAttribute<R extends AbstractResource, E extends Enum<E>> extends AbstractPropertyAttribute<R> {
	
	private final Class<E> enumClass;
	private final boolean nullable;

	/**
	 * Create a new enum property attribute
	 * The attribute will be nullable
	 *
	 * @param id                 Id of the attribute
	 * @param propertyId         Id of the property storing the attribute
	 * @param enumClass          Class of enum values for the property
	 */
	public ResourceEnumAttribute(String id, String propertyId, Class<E> enumClass) {
		this(id, propertyId, enumClass, true);
	}

	/**
	 * Create a new enum property attribute
	 *
	 * @param id                 Id of the attribute
	 * @param propertyId         Id of the property storing the attribute
	 * @param enumClass          Class of enum values for the property
	 * @param nullable           Whether the attribute is nullable
	 */
	public ResourceEnumAttribute(String id, String propertyId, Class<E> enumClass, boolean nullable) {
		super(id, propertyId);
		this.enumClass = enumClass;
		this.nullable = nullable;
	}

	@Override
	public Class<?> getAttributeClass() {
		return enumClass;
	}

	/**
	 * Whether this attribute is nullable
	 *
	 * @return true if nullable
	 */
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public Object getAttributeRaw(R r) {
		return decode(r.getProperty(getPropertyId()));
	}

	@Override
	public Object getAttribute(R r) {
		E value = decode(r.getProperty(getPropertyId()));
		// Missing or unknown values show as an empty string here, while getAttributeRaw returns
		// null for the same input.
		return value != null ? translate(value) : "";
	}

	/**
	 * Returns null both for a missing property and for text that names no constant of the enum, so
	 * unknown stored values never throw. The match is exact and case-sensitive.
	 */
	protected E decode(String encoded) {
		if (encoded == null) return null;
		try {
			return Enum.valueOf(enumClass, encoded);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}
}
