/*
 * Describes a service agreement: a located resource that can be active or inactive and is tied to
 * a customer, with a start date, an end date that may be null, a visit frequency and hours, a
 * duration, and an allowed deviation in days from that frequency. The property-key constants name
 * entries in its property map.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.version.ActiveResource;

import java.time.LocalDate;

public interface ServiceAgreement extends GeoLocatedResource, ActiveResource, ResourceBySource {

    String PROPERTY_NOTES = "notes";
    String PROPERTY_DELIVERY_GROUP = "deliveryGroup";
    String PROPERTY_DELIVERY_DAYS = "deliveryDays";
    int DURATION_UNDEFINED = 0;

    String PROPERTY_SUBSERVICES = "subservices";

    LocalDate getStartDate();

    String getDescription();

    String getCustomerId();

    Customer getCustomer();

    LocalDate getEndDate();

    VisitFrequency getVisitFrequency();

    Hours getVisitHours();

    boolean isDurationDefined();

    int getDuration();

    int getAllowedDeviationFromFrequencyInDays();

    boolean samePeriod(ServiceAgreement sa);

}
