/*
 * Stores qualifications as property-backed resources and builds each version as a
 * QualificationImpl, whose constructor parses the "type" and "levels" properties. Creating,
 * deleting and updating all produce a fresh instance, so a changed property is parsed again rather
 * than patched into an existing object.
 */
package dk.jalrolix.dispatch.qualifications.impl;

import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

/**
 * Default Qualification service implementation.
 * 
 */
public class QualificationServiceImpl extends PropertyResourceServiceImpl<Qualification> implements QualificationService {

    public QualificationServiceImpl(PropertyService propertyService) {
        super(propertyService, "quilifications");
    }

    @Override
    protected Qualification createResource(String id, String name, Map<String, String> properties, Version version) {
        return new QualificationImpl(id, name, properties, version);
    }

    @Override
    public Qualification getDeletedVersion(Qualification old, Version v) {
        // A deleted version keeps the id, name and properties and differs only in its version.
        return new QualificationImpl(old.getId(), old.getName(), old.getProperties(), v);
    }

    @Override
    protected Qualification getResourceUpdateInstance(Qualification model, Map<String, String> properties, Version v) {
        // Only the properties change on update; id and name come from the model. A "type" value
        // that names no QualificationType constant makes valueOf throw IllegalArgumentException
        // here.
        return new QualificationImpl(model.getId(), model.getName(), properties, v);
    }    
}
