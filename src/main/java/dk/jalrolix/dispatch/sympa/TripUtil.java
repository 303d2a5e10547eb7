/*
 * Looks up a customer's service agreements by their trip property, hands out the next trip number,
 * finds the rota visit tied to an agreement, reads a day count and picks an employee's profession
 * qualification. The instance methods query the injected service agreement service, while the
 * static helpers read properties straight off the resources they are given. Deleted agreements and
 * visits are skipped wherever they are listed.
 */
package dk.jalrolix.dispatch.sympa;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class TripUtil {

    private ServiceAgreementService serviceAgreementService;

    public TripUtil(ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
    }

    /**
     * Trips are compared with Objects.equals, so a null trip matches only agreements that have no
     * trip property.
     */
    public List<ServiceAgreement> getServiceAgreementByTrip(String trip, String customerId) {
        List<ServiceAgreement> rs = serviceAgreementService
            .getResourcesBySource(Customer.class, customerId).stream()
                .filter(sa -> !sa.getVersion().isDeleted())
                .filter(sa -> Objects.equals(trip, getTrip(sa))).collect(Collectors.toList());
        return rs;
    }

    /**
     * Returns the first non-deleted visit sourced from the agreement, or null if there is none;
     * with several live visits, the pick follows the order the rota returns them in.
     */
    public static RotaVisit getTripAssignment(Rota rota, String serviceAgreementId) {
        RotaVisit rv = rota.getResourcesBySource(ServiceAgreement.class, serviceAgreementId)
                .stream()
                .filter(v -> !v.isDeleted())
                .findFirst().orElse(null);
        return rv;
    }

    /**
     * Takes the highest all-digit trip among the customer's live agreements and adds one, so trips
     * 1, 2 and 7 give 8. Trips such as "7a" are ignored, and a customer with no numeric trips gets
     * 1.
     */
    public int getNextTrip(String customerId) {
        int tripId = serviceAgreementService
            .getResourcesBySource(Customer.class, customerId).stream()
                .filter(sa -> !sa.getVersion().isDeleted())
                .map(TripUtil::getTrip)
                .filter(Objects::nonNull)
                .filter(i -> i.matches("\\d+"))
                    .mapToInt(Integer::parseInt).max().orElse(0) + 1;
        return tripId;
    }

    public static String getTrip(ServiceAgreement sa) {
        return sa.getProperty(Sympa.TRIP_PROPERTY_ID);
    }

    /**
     * Same rule as ServiceAgreementDays.getDays: "3" gives 3, while a missing value, "abc" or "-2"
     * gives 1.
     */
    public static int getDays(AbstractResource sa) {
        String s = sa.getProperty("days");

        return s != null && s.matches("\\d+") ?
            Integer.parseInt(s) : 1;
    }

    /**
     * Resolves each qualification reference of the employee and returns the first whose category
     * property equals the profession category name, in the order
     * QualificationUtil.getQualifications returns them.
     */
    public static Optional<Qualification> getTripProfession(Employee e, QualificationService qualificationService) {
        return QualificationUtil.getQualifications(e).stream()
            .map(qr -> qualificationService.getResource(qr.getReferenceId()))
            .filter(q -> Sympa.QUALIFICATION_CATEGORY_PROFFESION.equals(q.getProperty("category")))
            .findFirst();
    }
}
