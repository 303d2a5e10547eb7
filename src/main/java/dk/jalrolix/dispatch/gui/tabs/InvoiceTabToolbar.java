/*
 * A toolbar for the invoice-candidate table. It offers a status filter, a bounded date range and
 * status-specific bulk actions. Picking a filter shows only the buttons valid for that status and
 * reloads the model. Each bulk button runs on a background thread with the refresh state set
 * around it. The bulk actions act on the selected candidates that match a status, grouped by their
 * "customer" property, so one service write or one command is issued per customer.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.InvoiceTableModel.InvoiceFilterType;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.invoice.CommandUtil;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate.InvoiceStatus;
import dk.jalrolix.dispatch.invoice.InvoiceFactory;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class InvoiceTabToolbar extends ResourceByDateTableToolbar<InvoiceCandidate> {

	private JComboBox<InvoiceFilterType> invoiceType;
	private final InvoiceTableModel myModel;
	/**
	 * One instance is shared by every export and receives each command's property map before the
	 * command is stored.
	 */
	private final CommandUtil commandUtil;

	public InvoiceTabToolbar(ResourceTable<InvoiceCandidate> table, InvoiceTableModel invoiceTableModel,
			ServiceManager serviceManager) {
		super(table, invoiceTableModel, serviceManager);

		this.myModel = invoiceTableModel;

		this.commandUtil = new CommandUtil();
		// The inherited component list is replaced completely by the list built below.
		this.setComponentList(getInvoiceToolbarComponents());
	}

	protected List<Component> getInvoiceToolbarComponents() {

		// The export button exists only while the "invoiceExport" feature is enabled. Its label
		// uses the feature's "connector" parameter, which falls back to "Test".
		final FeatureConfigurationMonitor featureMonitor = new FeatureConfigurationMonitor(
				serviceManager.getPropertyService(), "invoiceExport");

		ActionListener markSubmittedActionListener = getActionListener(this::reportInvoiceCandidates);
		ActionListener approveActionListener = getActionListener(this::approveInvoiceCandidates);
		ActionListener completeVisitsActionListener = getActionListener(this::completeInvoiceCandidateVisits);
		ActionListener refreshActionListener = getActionListener(this::refreshInvoiceCandidateVisits);

		JButton markSubmittedButton = createButton(GuiConstants.markSentToBillingSystem(),
				markSubmittedActionListener);
		JButton approveAllButton = createButton(GuiConstants.approveSelected(), approveActionListener);
		JButton completeVisitsButton = createButton(GuiConstants.completeVisits(), completeVisitsActionListener);
		JButton refreshButton = createButton(GuiConstants.refreshInvoice(), refreshActionListener);

		// Every action button starts hidden and is revealed only by the filter listener below.
		markSubmittedButton.setVisible(false);
		approveAllButton.setVisible(false);
		completeVisitsButton.setVisible(false);
		refreshButton.setVisible(false);

		JButton markExportButton = null;
		if (featureMonitor.isEnabled()) {
			ActionListener markExportActionListener = getActionListener(this::exportInvoiceCandidates);
			markExportButton = createButton(
					"Send til " + featureMonitor.getStringParameter("connector", "Test").get(),
					markExportActionListener);
			markExportButton.setVisible(false);
		}

		invoiceType = new JComboBox<InvoiceFilterType>();
		invoiceType.addItem(InvoiceFilterType.NONE);
		invoiceType.addItem(InvoiceFilterType.PENDING);
		invoiceType.addItem(InvoiceFilterType.READY_FOR_APPROVAL);
		invoiceType.addItem(InvoiceFilterType.APPROVED);
		invoiceType.addItem(InvoiceFilterType.APPROVED_AND_REPORTED);
		invoiceType.addItem(InvoiceFilterType.ALL);
		// Index 0 is selected before the listener is attached, so no filter is applied and no
		// button is shown on startup.
		invoiceType.setSelectedIndex(0);

		dateSelector.setRelations(dateSelectorTo, false, false);
		dateSelectorTo.setRelations(dateSelector, false, true);

		final JButton markExportButtonFinal = markExportButton;

		invoiceType.addItemListener(e -> {
			final InvoiceFilterType item = (InvoiceFilterType) e.getItem();
			// Item listeners also fire for the deselected item, and this check keeps each change
			// from being handled twice.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				approveAllButton.setVisible(item == InvoiceFilterType.READY_FOR_APPROVAL);
				if (markExportButtonFinal != null)
					markExportButtonFinal.setVisible(item == InvoiceFilterType.APPROVED);
				markSubmittedButton.setVisible(item == InvoiceFilterType.APPROVED);
				completeVisitsButton.setVisible(item == InvoiceFilterType.PENDING);
				// Refresh is shown for NONE, PENDING, READY_FOR_APPROVAL and APPROVED, but not for
				// ALL or APPROVED_AND_REPORTED.
				refreshButton.setVisible(
						item != InvoiceFilterType.ALL && item != InvoiceFilterType.APPROVED_AND_REPORTED);
				// The model is reloaded with the new status and the current bounds, which may be
				// null.
				myModel.applyInvoiceFilter(item, dateSelector.getLocalDate(), dateSelectorTo.getLocalDate());
			}
		});

		List<Component> list = new LinkedList<Component>();
		list.add(new JLabel(GuiConstants.view() + ": "));
		list.add(invoiceType);
		list.add(dateSelectorLabel);
		list.add(dateSelector);
		list.add(dateSelectorToLabel);
		list.add(dateSelectorTo);
		list.add(filterLabel);
		list.add(filterText);
		list.add(reportCombo);
		list.add(reportButton);
		list.add(exportButton);
		list.add(approveAllButton);
		if (markExportButton != null)
			list.add(markExportButton);
		list.add(markSubmittedButton);
		list.add(completeVisitsButton);
		list.add(refreshButton);
		return list;
	}

	@Override
	protected LocalDate getDefaultDate() {
		// The range defaults from the first day of the current month through today.
		return LocalDate.now().withDayOfMonth(1);
	}

	@Override
	protected LocalDate getDefaultDateTo() {
		return LocalDate.now();
	}

	@Override
	protected void dateChanged(LocalDate d) {
		// The end date must lie within 40 days of the start. For example, with an end 45 days
		// after the new start, the end is cleared to null. With an end before the start, it is
		// moved onto the start.
		if (dateSelectorTo.getLocalDate() != null && dateSelectorTo.getLocalDate().isAfter(d.plusDays(40)))
			dateSelectorTo.setDate((LocalDate) null);
		else if (dateSelectorTo.getLocalDate() != null && dateSelectorTo.getLocalDate().isBefore(d))
			dateSelectorTo.setDate(d);

		// This cap on the picker keeps later end-date choices inside the same 40-day window.
		dateSelectorTo.setMaxSelectableDate(TimeUtility.asDate(d.plusDays(40)));

		myModel.applyInvoiceFilter((InvoiceFilterType) invoiceType.getSelectedItem(), dateSelector.getLocalDate(),
				dateSelectorTo.getLocalDate());
	}

	@Override
	protected void dateToChanged(LocalDate d) {
		myModel.applyInvoiceFilter((InvoiceFilterType) invoiceType.getSelectedItem(), dateSelector.getLocalDate(),
				dateSelectorTo.getLocalDate());
	}

	private ActionListener getActionListener(Runnable r) {
		return e -> {
			// The action runs on the common fork-join pool, not the Swing thread. The finally
			// block clears the refresh state even if the action throws.
			CompletableFuture.runAsync(() -> {
				refreshStateChanged(true);
				try {
					r.run();
				} finally {
					refreshStateChanged(false);
				}
			});

		};
	}

	private void updateInvoiceCandidates(Function<InvoiceCandidate, Boolean> filter,
			Consumer<List<InvoiceCandidate>> action) {
		getSelectedResources().stream().filter(filter::apply)
				.collect(Collectors.groupingBy(ic -> ic.getProperty("customer"))).entrySet().stream().forEach(e -> {
					action.accept(e.getValue());
				});
	}

	private void updateInvoiceCandidates(Function<InvoiceCandidate, Boolean> filter, InvoiceStatus status) {
		updateInvoiceCandidates(filter, ics -> {
			List<ResourceUpdate<InvoiceCandidate>> invoiceCandidates = ics.stream()
					.map(ic -> InvoiceFactory.createInvoiceCandidate(ic, status))
					.map(ic -> ResourceUpdate.getResourceUpdate(ic, serviceManager.getVersionModifier(ic.getVersion())))
					.collect(Collectors.toList());
			serviceManager.getInvoiceService().setResources(invoiceCandidates);
		});
	}

	private void reportInvoiceCandidates() {
		// Only Approved candidates move to ApprovedAndReported. Any other selected status is
		// ignored.
		updateInvoiceCandidates(ic -> ic.getStatus() == InvoiceStatus.Approved, InvoiceStatus.ApprovedAndReported);
	}

	private void approveInvoiceCandidates() {
		final boolean ignoreZeros = serviceManager.isGuiPropertyEnabled("ignoreZeroCostInvoiceCandidates", false);
		// When the GUI property is enabled, candidates costing zero or less stay unapproved. For
		// example, a cost of 0 is skipped while 12.5 is approved. With the property off, which is
		// the default, cost is not checked.
		updateInvoiceCandidates(ic -> ic.getStatus() == InvoiceStatus.ReadyForApproval
				&& (!ignoreZeros || !(ic.getCost() <= 0d)), InvoiceStatus.Approved);
	}

	private void exportInvoiceCandidates() {
		final boolean ignoreZeros = serviceManager.isGuiPropertyEnabled("ignoreZeroCostInvoiceCandidates", false);

		updateInvoiceCandidates(
				ic -> ic.getStatus() == InvoiceStatus.Approved && (!ignoreZeros || !(ic.getCost() <= 0d)),
				ics -> {
					final Map<String, String> properties = new HashMap<String, String>();
					// Each per-customer command names its candidates by id and carries the
					// selected period and the logged-in employee in its title and subtitle.
					properties.put("candidates", ResourceUtil.getIdsString(ics));
					properties.put("title", "Periode: " + DateFormatter.formatDateOnly(dateSelector.getLocalDate()) + " - "
							+ DateFormatter.formatDateOnly(dateSelectorTo.getLocalDate()));
					properties.put("subtitle", "Oprettet af: " + EmployeeFactory.getName(serviceManager.getLoggedInEmployee(), "admin"));

					commandUtil.setRequested(properties);
					// Every command gets a random id and the null version, so each export creates
					// a new command rather than updating one.
					Command command = new Command(UUID.randomUUID().toString(), "invoice", properties,
							Version.getNullVersion());
					serviceManager.getCommandService().setResource(command, serviceManager.getVersionModifier());

				});
	}

	private void completeInvoiceCandidateVisits() {
		updateInvoiceCandidates(ic -> ic.getStatus() == InvoiceStatus.Pending, l -> l.forEach(ic -> {
			final String visitId = ic.getSourceId();
			final Map<String, String> prop = new TreeMap<String, String>();
			VisitLifeCycleState.setState(prop, VisitLifeCycleState.Completed);
			// The visit is looked up including tentative ones. Candidates whose visit no longer
			// exists are skipped without notice.
			final ServiceVisit v = serviceManager.getRouteCalendar().getResource(visitId,
					TentativeFilter.include);
			if (v != null)
				serviceManager.getRouteCalendar().addResourceProperties(ic.getSourceId(), prop,
						serviceManager.getVersionModifier(v.getVersion()));
		}));
	}

	private void refreshInvoiceCandidateVisits() {
		// Refresh applies to every selected candidate whatever its status, one call per source id,
		// with no customer grouping.
		for (InvoiceCandidate ic : getSelectedResources()) {
			serviceManager.getInvoiceService().refreshInvoiceCandidateBySourceId(ic.getSourceId());
		}
	}

	@Override
	protected void resourceClicked(InvoiceCandidate r, MouseEvent e) {
		// A click opens the source visit's dialog only if that visit still exists. Otherwise
		// nothing happens.
		ServiceVisit v = serviceManager.getRouteCalendar().getResource(r.getSourceId(),
				TentativeFilter.include);
		if (v != null)
			ConfigurationManager.getElement(VisitDialogFactoryInterface.class).showVisitDialog(this, serviceManager, v,
					ServiceVisit.Origin.Calendar);
	}

}
