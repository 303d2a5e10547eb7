/*
 * Holds one block shown on the work plan for a rota visit under a service agreement. It starts on
 * a date and runs for the agreement's number of days, inclusive. Equality and hashing use only the
 * visit's id. The overlap fields are set from outside and read back for layout.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitInterface;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementDays;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;

import java.time.LocalDate;

public class Trip implements DisplayedVisitInterface<RotaVisit> {

    //poor mans calendar to identify overlap
    private int overlapGroup;
    private int groupSize;
    private int overlapIndent;

    LocalDate from;

    private RotaVisit visit;
    private ServiceAgreement serviceAgreement;


    /**
     * Starts the trip on the visit's anchor date.
     */
    public Trip(RotaVisit v, ServiceAgreement sa) {
        this(v.getAnchorDate(), v, sa);
    }

    public Trip(LocalDate from, RotaVisit v, ServiceAgreement sa) {
        this.from = from;
        this.visit = v;
        this.serviceAgreement = sa;
    }

    public LocalDate getFrom() {
        return from;
    }

    public LocalDate getTo() {
        // The end is inclusive. A 3-day trip from 1 March ends on 3 March.
        return from.plusDays(getDays()-1);
    }

    public int getDays() {
        return getDays(serviceAgreement);
    }

    public static int getDays(ServiceAgreement sa) {
        // Falls back to 1 day when there is no agreement.
        return sa!=null?ServiceAgreementDays.getDays(sa):1;
    }




    @Override
    public int hashCode() {
        // Hashes only the visit id, matching equals. Two trips for the same visit with different
        // start dates are therefore equal. The visit and its id must not be null.
        return visit.getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Trip))
            return false;
        Trip other = (Trip) obj;
        return visit.getId().equals(other.visit.getId());
    }

    public ServiceAgreement getServiceAgreement() {
        return serviceAgreement;
    }

    public int getOverlapGroup() {
        return overlapGroup;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public int getOverlapIndent() {
        return overlapIndent;
    }

    public void setOverlapGroup(int overlapGroup) {
        this.overlapGroup = overlapGroup;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    public void setOverlapIndent(int overlapIndent) {
        this.overlapIndent = overlapIndent;
    }

    public When getWhen() {
        // Spans whole days counted as 24*60 per day from 0, for example 2880 for a 2-day trip.
        return new WhenDate(from, new When(0, getDays()*24*60));
    }

    @Override
    public RotaVisit getVisit() {
        return visit;
    }
}
