/*
 * Describes an attribute of resource type R whose property refers to resources of type T. The
 * referenced type and the multiple, reference and nullable flags are fixed at construction, and
 * subclasses supply how the value is read.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public abstract class ResourceReferenceAttribute<R extends AbstractResource, T extends AbstractResource> extends AbstractPropertyAttribute<R> {
	
	private final Class<T> referenceType;
	private final boolean multiple;
	private final boolean reference;
	private final boolean nullable;

	protected ResourceReferenceAttribute(String id, String propertyId, Class<T> referenceType, boolean multiple, boolean reference) {
		// The shorter constructor makes the attribute non-nullable, unlike ResourceEnumAttribute,
		// whose short constructor makes it nullable.
		this(id, propertyId, referenceType, multiple, reference, false);
	}

	protected ResourceReferenceAttribute(String id, String propertyId, Class<T> referenceType, boolean multiple,
	                                     boolean reference, boolean nullable) {
		super(id, propertyId);
		this.referenceType = referenceType;
		this.multiple = multiple;
		this.reference = reference;
		this.nullable = nullable;
	}


	@Override
	public Class<?> getAttributeClass() {
		// The attribute class is the referenced resource type, the same value that
		// getReferenceType returns.
		return referenceType;
	}
	
	public Class<T> getReferenceType() {
		return referenceType;
	}
	
	public boolean isMultiple() {
		return multiple;
	}
	
	public boolean isReference() {
		return reference;
	}
	
	public boolean isNullable() {
		return nullable;
	}
	
}
