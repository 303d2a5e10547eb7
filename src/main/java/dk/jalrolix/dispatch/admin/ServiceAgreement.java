/*
 * Contract for a service agreement: a located, active resource tied to a customer, with start and
 * end dates, visit frequency and hours, required employee count, allowed deviation in days, a
 * duration and relations to other services. Its own property keys cover notes, delivery group and
 * delivery days.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.version.ActiveResource;

import java.time.LocalDate;
import java.util.List;

public interface ServiceAgreement  extends GeoLocatedResource, ActiveResource,ResourceBySource {

    final static String PROPERTY_NOTES = "notes";
    final static String PROPERTY_DELIVERY_GROUP = "deliveryGroup";
    final static String PROPERTY_DELIVERY_DAYS = "deliveryDays";

    /**
     * Zero, the same value DayTimeInterval.getDuration returns for a missing or unparsable
     * duration.
     */
    final static int DURATION_UNDEFINED = 0;

    String getDescription();

    Customer getCustomer();

    String getCustomerId();

    LocalDate getStartDate();

    LocalDate getEndDate();

    VisitFrequency getVisitFrequency();

    Hours getVisitHours();

    int getRequiredEmployees();

    int getAllowedDeviationFromFrequencyInDays();

    int getDuration();

    boolean isDurationDefined();

    List<ServiceRelation> getRelations();

    ServiceRelation getRelation(String id);

    boolean samePeriod(ServiceAgreement other);

}
