/*
 * Builds DefaultServiceVisit instances from an existing visit or from explicit parts. Most
 * overloads copy the customer and agreement from a model and differ only in which of id, owner,
 * route, time, properties and version they replace. Where no version is passed, some overloads
 * keep the model's version and others use the null version.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.impl.DefaultServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.Version;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServiceVisitFactory {
    /**
     * Keeps the model's owner, id, properties and version; only the route and time change.
     */
    public static ServiceVisit createServiceVisit(ServiceVisit model, String route, WhenDate whenDate) {
        return new DefaultServiceVisit(model.getCurrentOwner(), model.getId(), model.getCustomer(), model.getServiceAgreement(), route, whenDate, model.getProperties(), model.getVersion());
    }
    
    /**
     * Uses the null version rather than the model's, unlike the first overload and the overload
     * that takes only properties.
     */
    public static ServiceVisit createServiceVisit(ServiceVisit.Origin currentOwner, ServiceVisit model, String route, WhenDate whenDate, Map<String, String> properties) {
        return new DefaultServiceVisit(currentOwner, model.getId(), model.getCustomer(), model.getServiceAgreement(), route, whenDate, properties, Version.getNullVersion());
    }

    public static ServiceVisit createServiceVisit(ServiceVisit.Origin currentOwner, ServiceVisit model, String route, WhenDate whenDate, Map<String, String> properties, Version v) {
        return new DefaultServiceVisit(currentOwner, model.getId(), model.getCustomer(), model.getServiceAgreement(), route, whenDate, properties, v);
    }

    /**
     * Matches the model in customer and agreement but uses newId and the null version.
     */
    public static ServiceVisit createServiceVisit(ServiceVisit.Origin currentOwner, String newId, ServiceVisit model, String route, WhenDate whenDate, Map<String, String> properties) {
        return new DefaultServiceVisit(currentOwner, newId, model.getCustomer(), model.getServiceAgreement(), route, whenDate, properties, Version.getNullVersion());
    }

    public static ServiceVisit createServiceVisit(ServiceVisit.Origin currentOwner, String id, Customer customer, ServiceAgreement serviceAgreement, String route, WhenDate whenDate, Map<String, String> properties, Version v) {
        return new DefaultServiceVisit(currentOwner, id, customer, serviceAgreement, route, whenDate, properties, v);
    }

    /**
     * Keeps the model's route, time and version, replacing only the owner and properties.
     */
    public static ServiceVisit createServiceVisit(ServiceVisit.Origin currentOwner, ServiceVisit model, Map<String, String> props) {
        return new DefaultServiceVisit(currentOwner, model.getId(), model.getCustomer(), model.getServiceAgreement(), model.getRouteId(), model.when(), props, model.getVersion());
    }

    public static ServiceVisit createServiceVisit(ServiceVisit.Origin currentOwner, ServiceVisit model, Map<String, String> props, Version v) {
        return new DefaultServiceVisit(currentOwner, model.getId(), model.getCustomer(), model.getServiceAgreement(), model.getRouteId(), model.when(), props, v);
    }

    /**
     * The same visit, seen as a visit of the given agreement (everything else unchanged).
     */
    public static ServiceVisit withServiceAgreement(ServiceVisit v, ServiceAgreement serviceAgreement) {
        return new DefaultServiceVisit(v.getCurrentOwner(), v.getId(), v.getCustomer(), serviceAgreement, v.getRouteId(), v.when(), v.getProperties(), v.getVersion());
    }

    /**
     * For a visit of rota origin with a rota visit given, the new id is the rota visit's id
     * composed with the date part of v's id, and the version comes from the rota visit, so v's id
     * is expected to be composed. Otherwise the copy gets a random UUID and the null version.
     */
    public static ServiceVisit copyServiceVisit(ServiceVisit v, ServiceAgreement serviceAgreement, RotaVisit rotaVisit, Map<String, String> prop) {
        String id;
        Version version;
        if(v.getOrigin() == ServiceVisit.Origin.Rota && rotaVisit != null) {
           id = ServiceVisit.getComposedId(rotaVisit.getId(), ServiceVisit.getRotaDateString(v.getId()));
           version = rotaVisit.getVersion();
        } else {
            id = UUID.randomUUID().toString();
            version = Version.getNullVersion();
        }
        // prop is copied, so the caller's map is not changed. The ad hoc description from v then
        // replaces any in prop, and is put as null when v has none.
        Map<String, String> properties =new HashMap<>(prop);
        properties.put(ServiceVisit.PROPERTY_ADHOC_DESCRIPTION,  v.getProperties().get(ServiceVisit.PROPERTY_ADHOC_DESCRIPTION));

        return new DefaultServiceVisit(v.getCurrentOwner(), id, v.getCustomer(), serviceAgreement, v.getRouteId(), v.when(), properties, version);
    }

}
