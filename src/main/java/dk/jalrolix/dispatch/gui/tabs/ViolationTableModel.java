package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.dialogs.DayRouteDialog;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialogFactory;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;

/**
 * Table model for violations. A set of parameters is necessary before any
 * violations are retrieved: a date from, a date to and the origin types of the
 * violations. If these are not set, no elements will be retrieved. <br/>
 * Only violations within the intersection of the dates and with one of the
 * given origin types are accepted.
 *
 */
public class ViolationTableModel extends ResourceTableModel<Violation> {

	/**
	 * Filter window; null until one of the apply methods sets it, and nothing is accepted while
	 * either end is null.
	 */
	private LocalDate from;
	private LocalDate to;
	/**
	 * Exact origin classes to accept; an empty list rejects every violation.
	 */
	private List<Class<? extends AbstractResource>> types;

	public ViolationTableModel(ServiceManager serviceManager) {
		super(serviceManager, Violation.class, null);
		types = new LinkedList<>();
	}

	@Override
	protected boolean acceptResource(Violation v) {
		boolean reject = false;
		// A violation with no end date is open-ended and passes this check. Example: with the
		// filter starting on the 10th, one ending on the 9th is rejected and one ending on the
		// 10th is kept.
		reject |= this.from == null || v.getTo() != null && this.from.isAfter(v.getTo());
		reject |= this.to == null || v.getFrom() != null && this.to.isBefore(v.getFrom());
		// Matches the exact class only, so a subclass of a listed type is rejected.
		reject |= !types.contains(v.getType());
		// The inherited check runs only for violations that passed the date and type checks.
		return !reject && super.acceptResource(v);
	}

	public void applyRotaFilter() {
		// Epoch to MAX covers every date, so rota violations are effectively filtered by type
		// alone.
		LocalDate myFrom = LocalDate.EPOCH;
		LocalDate myTo = LocalDate.MAX;
		// Avoids a refetch when the rota range is already in place.
		if (myFrom.equals(this.from) && myTo.equals(this.to))
			return; // no changes
		this.from = myFrom;
		this.to = myTo;
		types.clear();
		types.add(RotaVisit.class);
		types.add(ServiceAgreement.class);
		fetchResourcesAsync();
	}

	/**
	 * Apply filter to violations on visits and day routes for a specific date.
	 *
	 * @param from
	 *            - the date
	 */
	public void applyVisitFilter(LocalDate from) {
		// A single day is the interval from d to d.
		applyVisitFilter(from, from);
	}

	/**
	 * Apply filter to violations on visits and day routes within a specific
	 * interval of dates.
	 *
	 * @param from
	 *            - lower date
	 * @param to
	 *            - upper date
	 */
	public void applyVisitFilter(LocalDate from, LocalDate to) {
		// A null start leaves the previous filter untouched and starts no fetch. A null end is
		// stored, so nothing is fetched or accepted.
		if (from == null) {
			return;
		}
		this.from = from;
		this.to = to;
		types.clear();
		types.add(ServiceVisit.class);
		types.add(DayRouteHeader.class);
		fetchResourcesAsync();
	}

	/**
	 * Like applyVisitFilter, but without day-route violations.
	 */
	public void applyPersonalVisitFilter(LocalDate from, LocalDate to) {
		if (from == null) {
			return;
		}
		this.from = from;
		this.to = to;
		types.clear();
		types.add(ServiceVisit.class);
		fetchResourcesAsync();
	}

	/**
	 * We must have valid from and to-dates in order to create violations
	 */
	@Override
	protected boolean fetchResourcesCondition() {
		// Both ends are required; a null end set through applyVisitFilter blocks the fetch.
		return to != null && from != null;
	}

	/**
	 * Creates a mouse listener which opens a dialog for the origin of a
	 * violation when its row is double-clicked.
	 *
	 * @param table
	 * @return a mouse listener
	 */
	public MouseListener getMouseEditListener(JTable table) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.getSelectedRow();
				// Only a left double-click with a selected row opens anything.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && row != -1) {
					// The view may be sorted, so the view row is mapped to the model row before
					// lookup.
					row = table.convertRowIndexToModel(row);
					Violation v = getResource(row);
					String id = v.getOriginReferenceId();
					if (ServiceAgreement.class == v.getType()) {
						ServiceAgreement sa = serviceManager.getServiceAgreementService()
								.getResource(id);
						if (sa != null) {
							ResourceDialogFactory.getServiceAgreementDialog(table, serviceManager, sa.getCustomer(),
									sa);
						}
					} else if (RotaVisit.class == v.getType()) {
						// A rota violation opens its visit's service agreement, not the visit
						// itself.
						RotaVisit rv = serviceManager.getRota().getResource(id);
						if (rv != null) {
							ServiceAgreement sa = serviceManager.getServiceAgreementService()
									.getResource(rv.getServiceAgreementId());
							if (sa != null) {
								ResourceDialogFactory.getServiceAgreementDialog(table, serviceManager, sa.getCustomer(),
										sa);
							}
						}
					} else if (ServiceVisit.class == v.getType()) {
						ServiceVisit serviceVisit = serviceManager.getRouteCalendar().getResource(id,
								TentativeFilter.include);
						if (serviceVisit != null) {
							ConfigurationManager.getElement(VisitDialogFactoryInterface.class).showVisitDialog(table,
									serviceManager, serviceVisit, ServiceVisit.Origin.Calendar);
						}
					} else if (DayRouteHeader.class == v.getType()) {
						// Day routes are looked up by id together with the violation's start date.
						DayRouteHeader dayroute = serviceManager.getDayRouteService().getDayRouteHeader(id,
								v.getFrom());

						if (dayroute != null) {
							new DayRouteDialog(table, dayroute, serviceManager);
						}
					}
				}
			}

		};
	}

}
