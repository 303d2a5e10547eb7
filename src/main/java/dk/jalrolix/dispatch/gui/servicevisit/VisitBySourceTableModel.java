/*
 * Table model of service visits that belong to a set of source ids and fall within a date range.
 * Callers set the ids and dates through setSource, setSourceIds or setDates, and each of these
 * starts an asynchronous fetch. fetchResources queries the route calendar once per id, and
 * acceptResource then filters by child status, date and source id. A handler registered in the
 * constructor re-reads visits already shown whenever a service agreement they reference is
 * refreshed.
 */
package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JPanel;

public abstract class VisitBySourceTableModel<R extends AbstractResource> extends ResourceTableModel<ServiceVisit> {

	protected static final int DEFAULT_CUTOFF_DAYS = 0;
	protected static final String CUTOFF_DAYS_INITIAL = "visitByResourceGroupMaxDayPeriod";
	
	// Configuration
	public LocalDate fromDate;
	public LocalDate toDate;
		
	protected Set<String> sourceIds;
	private EventHandler<VersionRefreshResourceEvent<ServiceAgreement>> serviceAgreementHandler;
	
	public VisitBySourceTableModel(ServiceManager serviceManager)
	{
		this(serviceManager, null);
	}
	
	public VisitBySourceTableModel(ServiceManager serviceManager, String reportId) {
		super(serviceManager, ServiceVisit.class, reportId);
		// Kept in a field so this same handler instance is the one registered for the agreement
		// service's refresh events.
		serviceAgreementHandler = (source, e) -> handleServiceAgreementRefresh(source, e);
		serviceManager.getServiceAgreementService().resourceUpdated().addRefreshHandler(serviceAgreementHandler);
	}

	protected abstract Class<R> getSourceType();

	protected abstract ResourceBranchFilter getResourceBranchFilter();
	
	@Override
	protected boolean acceptResource(ServiceVisit r)
	{
		// Child visits are dropped unless a subclass turns on getShowChildren.
		if (!getShowChildren() && ServiceVisitFamilyUtil.isChild(r)) return false;
		if (rejectDate(fromDate, toDate, r)) return false;
		return acceptResourceBySource(r);
	}
	
	protected boolean acceptResourceBySource(ServiceVisit r) {
		// Compares the visit's source id for the subclass's source type with the chosen id set, so
		// sourceIds must be set before filtering runs.
		return sourceIds.contains(r.getSourceId(getSourceType()));
	}

	public void setSource(R source, LocalDate from, LocalDate to) {
		// A null source gives an empty id set, so nothing is shown.
		setSourceIds(source != null ? Set.of(source.getId()) : Set.of(), from, to);
	}
	
	/**
	 * Sets the dates of which day period to consider.
	 */
	public void setDates(LocalDate from, LocalDate to) {
		fromDate = from;
		toDate = to;
		fetchResourcesAsync();
	}
	
	public void setSourceIds(Set<String> sourceIds, LocalDate from, LocalDate to) {
		this.sourceIds = sourceIds;
		fromDate = from;
		toDate = to;
		fetchResourcesAsync();
	}
	
	protected boolean getShowChildren()
	{
		return false;
	}
	
	private boolean rejectDate(LocalDate from, LocalDate to, ServiceVisit r) {
		// A missing from or to date rejects every visit. Otherwise both bounds are inclusive, so a
		// visit dated on either end date is kept.
		return (from == null || to == null || 
				from.isAfter(r.getDate()) || to.isBefore(r.getDate()));
	}	
	
	/**
	 * Maximum time spanning days
	 */
	public int getMaxDayPeriod() { return 365; }

	@Override
	protected void resourceSelected(ServiceVisit visit)
	{
		List<JPanel> reports = new LinkedList<JPanel>();
		JPanel p = ConfigurationManager.getElement(VisitDialogFactoryInterface.class).getVisitReportPanel(visit);
		if (p != null) {
			reports.add(p);
		}
	}

	@Override
	protected boolean fetchResourcesCondition()
	{
		// Fetches only when ids and both dates are set and the range is no longer than
		// getMaxDayPeriod days. A to date of from plus 365 days passes; from plus 366 days does
		// not.
		return sourceIds != null && fromDate != null && toDate != null &&
				!fromDate.plusDays(getMaxDayPeriod()).isBefore(toDate);
	}

	@Override
	protected List<ServiceVisit> fetchResources()
	{
		// Runs one calendar query per source id, each with the subclass's branch filter, and joins
		// the results into an unmodifiable list.
		List<ServiceVisit> visits = sourceIds.stream()
			.map(sourceId -> serviceManager.getRouteCalendar().getResourcesBySource(getSourceType(),
					sourceId, fromDate, toDate, getResourceBranchFilter()))
			.flatMap(Collection::stream).toList();
		return visits;
	}
	
	private void handleServiceAgreementRefresh(Object source, VersionRefreshResourceEvent<ServiceAgreement> e) {
		// Only visits already held whose agreement id matches the refreshed agreement are re-read,
		// with tentative versions excluded, and then merged back asynchronously.
		final String saId = e.getValue().getResource().getId();
		asyncAddToResourceLists(resources.values().stream()
				.filter(v -> saId.equals(v.getServiceAgreementId()))
				.map(v -> serviceManager.getRouteCalendar().getResource(v.getId(), TentativeFilter.exclude))
				.collect(Collectors.toList()));
	}
}
