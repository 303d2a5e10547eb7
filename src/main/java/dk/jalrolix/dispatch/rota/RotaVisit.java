package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TimedResource;

import java.time.LocalDate;
import java.util.Set;

/**
 * A rota visit placed on a route, whose schedule is given by its anchor date, days, frequency and
 * When.
 */
public interface RotaVisit extends AbstractResource, ResourceBySource, TimedResource {


	String PROPERTY_ADHOC_DESCRIPTION = "adhocDesc";
	String PROPERTY_MARKED_FOR_DELETION = "markedForDeletion";
	/**
	 * RotaVisitFactory reads this either as a plain day offset from its day one or as a formatted
	 * date.
	 */
	String ANCHOR_DATE_PROPERTY_ID="firstdate";
	String WHEN_PROPERTY_ID="when";
	String MOVED_ON_DATE_PROPERTY_ID = "movedOnDate";
	
	/**
	 * The date the from and duration schedule refers to
	 * @return
	 */
	LocalDate getAnchorDate();
	
	String getRoute();
	
	/**
	 * The When that applies on the given date, as opposed to the visit's base when().
	 */
	When when(LocalDate date);

	Set<DayOfWeek> getDays();

	VisitFrequency getFrequency();

	Customer getCustomer();

	String getCustomerId();

	ServiceAgreement getServiceAgreement();

	String getServiceAgreementId();

	boolean isDeleted();

	/**
	 * RotaVisits are marked as Tentative if they are created or modified by creating or updating their corresponding Adhoc visit.
	 * The result of creating or updating the resource is thus not available until the changed Adhoc visit has been applied to its rota.
	 * 
	 * @return Whether the returned resource is out of sync
	 */
	boolean isTentative();
	
}
