package dk.jalrolix.dispatch.invoice.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit.Origin;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.debtor.DebtorUtil;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate.InvoiceStatus;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate.ProductType;
import dk.jalrolix.dispatch.invoice.InvoiceFactory;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An update invoice instance handling events relating to ServiceVisit's.
 * <p>
 * It grabs these and calls appropriate methods for handling their changes.
 */
public class UpdateInvoiceEventRule extends AbstractResourceEventRule {

	protected final Logger log = Logger.getLogger(getClass().getName());

	private final DayRouteService dayRouteService;

	private final ServiceVisitFamilyUtil familyUtil;

	private final InvoiceUtil invoiceUtil;

	private final CancellationService cancellationService;

	private final InvoiceService invoiceService;

	private final DebtorService debtorService;

	private final ResourceEventHandler<ServiceVisit> serviceVisitHandler = (source, e) -> handleServiceVisit(e);

	public UpdateInvoiceEventRule ( InvoiceService invoiceService, PropertyService propertyService,
			DayRouteService dayRouteService, DebtorService debtorService, CancellationService cancellationService,
			ResourceByDateProvider<ServiceVisit> routeCalendar) {
		this.invoiceService = invoiceService;
		this.debtorService = debtorService;
		this.cancellationService = cancellationService;
		this.dayRouteService = dayRouteService;
		familyUtil = new ServiceVisitFamilyUtil(routeCalendar);
		invoiceUtil = new InvoiceUtil(debtorService, propertyService);

	}

	private void handleServiceVisit ( VersionUpdateEvent<ServiceVisit> e ) {
		final ServiceVisit v = e.getValue().getResource();
		updateInvoiceCandidateFromServiceVisit(v, false);
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers () {
		return List.of(new DefaultResourceEventRuleHandler<>(ServiceVisit.class, serviceVisitHandler));
	}

	/**
	 * Will create or update and store the invoice candidate(s) for the given service visit, or for its children if it is a parent.
	 *
	 * @param v          service visit
	 * @param keepStatus Keep the InvoiceStatus of an already existing invoice candidate
	 */
	public void updateInvoiceCandidateFromServiceVisit ( ServiceVisit v, boolean keepStatus ) {
		// Tentative visits and visits not owned by the calendar never produce or change an invoice
		// candidate.
		if (v.isTentative() || v.getCurrentOwner() != Origin.Calendar) {
			return;
		}

		// A parent visit gets no candidate of its own; each child is invoiced separately.
		if (ServiceVisitFamilyUtil.isParent(v)) {
			familyUtil.getChildren(v).forEach((child) -> updateInvoiceCandidate(child, keepStatus));
		}
		else {
			updateInvoiceCandidate(v, keepStatus);
		}
	}

	private void updateInvoiceCandidate ( ServiceVisit v, boolean keepStatus ) {
		// Repeated here because children are reached without passing the check in
		// updateInvoiceCandidateFromServiceVisit.
		if (v.isTentative() || v.getCurrentOwner() != Origin.Calendar) {
			return;
		}

		List<InvoiceCandidate> ics = invoiceService.getResourcesBySource(ServiceVisit.class, v.getId(),
				ResourceBranchFilter.trunk);
		// hopefully only one
		if (ics.size() > 1) {
			log.log(Level.WARNING, "More that one InvoiceCandidate for visit, visitId=" + v.getId() + ", candidates="
					+ ResourceUtil.getIdsString(ics));
		}
		// Only the first candidate returned is updated or deleted; any others are left as they
		// are.
		final InvoiceCandidate ic = !ics.isEmpty() ? ics.get(0) : null;

		// A reported candidate is frozen, so later visit changes are only logged and never reach
		// the invoice.
		if (ic != null && ic.getStatus() == InvoiceStatus.ApprovedAndReported) {
			// fail to update - already been published!
			log.info("state changed for visit " + v.getId() + " after its invoice candidate has been reported");
			return;
		}

		final String debtorId = DebtorUtil.getDebtorId(v);

		// Cost stays 0.0 for a cancelled visit unless the cancellation is one the customer pays
		// for.
		double cost = 0.0;
		if (!VisitLifeCycleState.isCancelled(v) || InvoiceUtil.isCancelledVisitCustomerPaid(cancellationService, v)) {
			// if not cancelled, then grab and calculate cost
			// If cancelled, then cost calculation only in case of cancellation by customer
			cost = invoiceUtil.getTimePrice(v);
		}

		TreeMap<String, String> properties = new TreeMap<>();
		setInvoiceProperties(v, debtorId, properties);
		InvoiceStatus invoiceState = getInvoiceState(v);

		// A Deleted state with no existing candidate creates nothing. An existing candidate is
		// kept and stored again as Deleted, and keepStatus is ignored here.
		if (invoiceState == InvoiceStatus.Deleted) {
			if (ic != null) {
				// we keep old invoice candidate, but update it to the new state: deleted
				updateStatusOfAllInvoicesRelatedToVisit(ic, InvoiceStatus.Deleted, v.getDate(), cost, debtorId,
						properties);
			}
		}
		else if (ic == null) {
			// create new InvoiceCandidate from visit
			final InvoiceCandidate invoiceCandidate = InvoiceFactory.createInvoiceCandidate(
					UUID.randomUUID().toString(), v.getId(), v.getDate(), ProductType.ServiceVisit, invoiceState, cost,
					debtorId, properties, Version.getNullVersion());

			// A new candidate starts from the null version, with a fresh random id and the visit
			// id as its source.
			invoiceService.setResource(invoiceCandidate, invoiceService.getVersionModifierFactory()
					.getVersionModifier(invoiceCandidate, Version.Users.service));
		}
		else {
			// which state?
			if (keepStatus) {
				// keepStatus only preserves the status; date, cost, debtor and properties are
				// still refreshed from the visit.
				invoiceState = ic.getStatus();
			}
			updateStatusOfAllInvoicesRelatedToVisit(ic, invoiceState, v.getDate(), cost, debtorId, properties);
		}

	}

	/**
	 * All the information that can be retrieved from the service visit
	 *
	 * @param v        service visit resource
	 * @param debtorId current debtor id
	 * @param properties map to put the properties in
	 */
	private void setInvoiceProperties ( final ServiceVisit v, final String debtorId, TreeMap<String, String> properties ) {
		String externalID = null;
		// externalID stays null when the visit is not privately paid and has no debtor id.
		if (DebtorUtil.isPrivatelyPaid(v)) {
			// privately paid aren't registered with a debtor code!!
			externalID = DebtorUtil.getPrivateExternalDebtorId(v);
		}
		else if (debtorId != null) {
			// A debtor id that resolves to no stored debtor yields a marker string instead of
			// null, so the gap is visible in the properties.
			externalID = Optional.<Debtor> ofNullable(debtorService.getResource(debtorId)).map(Debtor::getExternalDebtorId)
					.orElse("$$PRIVATE_EXTERNAL_DEBTORID_MISSING$$");
		}

		properties.put("debitorId", externalID);
		InvoiceUtil.setVisitWhenPlanned(properties, v.when());
		properties.put("customer", v.getCustomerId());
		properties.put("kundenr", v.getCustomer().getProperty("kundenr"));
		properties.put("rgroup", v.getCustomer().getProperty("rgroup"));
		properties.put("customerID", v.getCustomer().getProperty("invoice.debitorId"));
		properties.put("cpr", v.getCustomer().getProperty("cpr"));
		properties.put("address", v.getCustomer().getAddress());
		properties.put("visitstatus", v.getProperty("state"));

		// from the cancellation
		properties.put("cancelledState", v.getProperty("cancelledState"));
		properties.put("cancellationId", v.getProperty("cancellationId"));

		// from the adhoc
		properties.put("adhocDesc", v.getProperty("adhocDesc"));
		properties.put("actualWhen", v.getProperty("actualWhen"));
		properties.put("description", familyUtil.getDescription(v, ", "));
		properties.put("movedBy", v.getProperty("movedBy"));


		// For visits with a service agreement, the agreement's invoiceDescription, when set,
		// replaces the family description.
		String description = familyUtil.getDescription(v, ", ");
		if (!v.isAdHoc()) {
			ServiceAgreement sa = v.getServiceAgreement();
			String allotted = sa.getProperty("allottedTime");
			if (allotted == null) {
				// Without an allottedTime property, the agreement duration is stored as a plain
				// integer string.
				allotted = Integer.toString(sa.getDuration());
			}
			properties.put("allottedTime", allotted);
			properties.put("visitationcode",
					sa.getProperty("visitationcode"));
			description = Optional.ofNullable(sa.getProperty("invoiceDescription")).orElse(description);

		}
		properties.put("description", description);


		// The employee is null when no day route header exists for the route on the visit's date.
		String employeeID = Optional
				.ofNullable(dayRouteService.getDayRouteHeader(v.getRouteId(), v.when().getLocalDate()))
				.map(DayRouteHeader::getAssignedEmployeeId).orElse(null);
		properties.put("invoice.employee", employeeID);

		properties.put("routeId", v.getRouteId());

		properties.put("debtorCode", invoiceUtil.getPriceCategoryCode(v));
	}

	/**
	 * The deleted flag wins over the lifecycle state. Completed and Cancelled both become
	 * ReadyForApproval unless suspended, Rejected becomes Deleted, and every other state stays
	 * Pending.
	 */
	private InvoiceStatus getInvoiceState ( ServiceVisit v ) {
		InvoiceStatus invoiceState;
		final VisitLifeCycleState state = VisitLifeCycleState.getState(v);

		if (v.isDeleted()) {
			invoiceState = InvoiceStatus.Deleted;
		}
		else {
			switch (state) {
			case Completed:
			case Cancelled:
				invoiceState = VisitCancelledState.isSuspended(v) ? InvoiceStatus.Deleted : InvoiceStatus.ReadyForApproval;
				break;
			case Rejected:
				invoiceState = InvoiceStatus.Deleted;
				break;

			default:
				invoiceState = InvoiceStatus.Pending;
			}
		}
		return invoiceState;
	}

	/**
	 * Stores a new version of the given invoice candidate with the given status, date, cost, debtor and properties.
	 *
	 * @param ic         InvoiceCandidate to update
	 * @param status     new status
	 * @param when       date of the visit
	 * @param cost       cost of invoice updated from visit
	 * @param debtorId   Id of current debtor
	 * @param properties properties of the invoice candidate
	 */
	protected void updateStatusOfAllInvoicesRelatedToVisit ( InvoiceCandidate ic, InvoiceStatus status, LocalDate when,
			double cost, String debtorId, Map<String, String> properties ) {

		// The new version keeps the candidate's id, source id and product type, and is based on
		// the existing version.
		try {
			final InvoiceCandidate invoiceCandidate = InvoiceFactory.createInvoiceCandidate(ic.getId(), ic.getSourceId(),
					when,
					ic.getProductType(), status, cost, debtorId, properties, ic.getVersion());
			invoiceService.setResource(invoiceCandidate,
					invoiceService.getVersionModifierFactory().getVersionModifier(ic, Version.Users.service));
		}
		catch (VersionException ex) {
			// The failure is only logged, so callers continue as if the candidate was stored.
			log.log(Level.SEVERE, "Failed to update Status Of All Invoices Related To Visit", ex);
			return;
		}
	}

}
