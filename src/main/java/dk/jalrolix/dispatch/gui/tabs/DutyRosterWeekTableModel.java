/*
 * A table model for a duty roster over a date range. Each row is an active employee, and there is
 * a name column plus one activity-log column per day. The constructor installs an empty report, so
 * no columns or rows appear until applyFilter sets the range, rebuilds the report and starts an
 * asynchronous fetch. During the fetch, activity logs for each visible employee are requested.
 * Later activity updates refresh single cells through the shared dd/MM/yy column ids.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.attributes.EmployeeActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.attributes.EmployeeNameWithLogin;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

public class DutyRosterWeekTableModel extends ResourceTableModel<Employee> {

	/**
	 * This is used as both the id and the name of each report this model builds.
	 */
	private static final String INTERNAL = "internal";

	private LocalDate from;
	private LocalDate to;

	/**
	 * The pattern dd/MM/yy is used for column ids, for the handler's cell lookup, and for parsing
	 * in getColumnName. All three must stay the same or refreshes and headers stop matching.
	 */
	private static final ThreadLocalSimpleDateFormat dateFormat = new ThreadLocalSimpleDateFormat("dd/MM/yy");
	private boolean showDayName;

	/**
	 * Activity updates can arrive off the Swing thread, so the refresh is posted with invokeLater.
	 * The row is found by the log's source id, and its cached cell of the log's date (the column
	 * id is the formatted date) is dropped.
	 */
	private EventHandler<VersionRefreshResourceEvent<ActivityLog>> activityHandler = (source, e) -> {
		final ActivityLog al = e.getValue().getResource();
		SwingUtilities.invokeLater(() -> {
			refreshResource(dateFormat.format(al.getDate()), al.getSourceId());
		});
	};

	public DutyRosterWeekTableModel(ServiceManager serviceManager, boolean showDayName) {
		super(serviceManager, Employee.class, null);
		// The handler is registered once per model instance, before any filter exists, so updates
		// can arrive before columns do.
		serviceManager.getActivityService().resourceUpdated().addRefreshHandler(activityHandler);
		this.showDayName = showDayName;
		final ResourceReport<Employee> r = new ResourceReport<Employee>(INTERNAL, INTERNAL, false);
		setReport(r);
	}

	@Override
	protected boolean acceptResource(Employee r) {
		// Inactive employees are rejected before the inherited check runs.
		return r.isActive() && super.acceptResource(r);
	}

	protected void applyFilter(LocalDate from, LocalDate to) {
		this.from = from;
		this.to = to;

		List<ResourceAttribute<Employee>> attributes = new LinkedList<ResourceAttribute<Employee>>();
		List<String> attributesNameKeys = new LinkedList<String>();

		ResourceAttribute<Employee> p = new EmployeeNameWithLogin();
		attributes.add(p);
		attributesNameKeys.add(p.getId());

		// The range is inclusive on both ends. For example, if from equals to there is one date
		// column, if to is six days later there are seven, and if from is after to only the name
		// column remains.
		for (LocalDate start = from; !start.isAfter(to); start = start.plusDays(1L)) {
			String dateStr = dateFormat.format(start);
			AbstractResourceAttribute<Employee> e = new EmployeeActivityLog(serviceManager.getActivityService(), start,
					dateStr);
			e.setTranslater(GuiConstants.getInstance());
			attributes.add(e);
			// The formatted date doubles as the column key, which is what the activity handler and
			// getColumnName rely on.
			attributesNameKeys.add(dateStr);
		}

		final ResourceReport<Employee> r = new ResourceReport<Employee>(INTERNAL, INTERNAL, attributes, attributesNameKeys,
				false);
		setReport(r);
		// The report is replaced before fetching, so the fetched rows are laid out under the new
		// columns.
		fetchResourcesAsync();
	}

	@Override
	protected boolean showMissingColumns() {
		return false;
	}

	@Override
	public String getColumnName(int column) {
		try {
			final String name = columnNames.get(column);
			// Only date columns parse. The parse failure on other ids is the normal route to the
			// translated header below.
			final Date d = dateFormat.parse(name);
			final SimpleDateFormat format = new SimpleDateFormat("dd/MM");
			if (showDayName) {
				final DayOfWeek dw = DayOfWeek.getDayOfWeek(d);
				// The header becomes the translated weekday name followed by day/month, with the
				// year dropped.
				return ReportConstants.translate(attributeFactory.getAttributeSetId(), dw.name()) + " " + format.format(d);
			} else {
				return format.format(d);
			}
		} catch (ParseException ex) {
			return ReportConstants.translate(attributeFactory.getAttributeSetId(), columnNames.get(column));
		}
	}

	@Override
	protected boolean fetchResourcesCondition() {
		// Both bounds stay null until applyFilter runs, which keeps the model from fetching in its
		// empty initial state.
		return from != null && to != null;
	}

	@Override
	protected List<Employee> fetchResources() {
		final List<Employee> employees = super.fetchResources();
		// Only rows that pass acceptResource and are included by the group controller trigger a
		// request. The returned list still holds every fetched employee, unfiltered.
		employees.stream().filter(this::acceptResource).filter(serviceManager.getResourceGroupController()::isIncluded)
				.forEach(e -> {
					// One request is made per employee for the current range. Its return value is
					// ignored here.
					serviceManager.getActivityService().getResourcesBySource(Employee.class, e.getId(), from, to);
				});
		return employees;
	}

}
