/*
 * Builds a toolbar where the user picks one source resource from a combo box and a from/to date
 * range, and passes that choice to a VisitBySourceTableModel so the visit table lists the matching
 * visits. Subclasses supply the combo box and its title. The combo box and both date pickers all
 * lead into updateModel, which sends the current source and range to the model. The model's
 * maximum day period decides whether the to-date picker is shown. When it is hidden, every query
 * covers only the from date. Clicking a visit opens the visit dialog, and the popup menu gains a
 * history entry.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;

public abstract class VisitBySourceTableToolbar<R extends AbstractResource> extends ResourceTableToolbar<ServiceVisit> {
	protected AttributeDate dateSelectorFrom, dateSelectorTo;
	private JLabel dateToLabel;
	private VisitBySourceTableModel<R> myModel;
	protected ResourceComboBox<R> comboBox;
	protected R selected;
	protected JLabel comboBoxLabel;

	public VisitBySourceTableToolbar(ResourceTable<ServiceVisit> table, VisitBySourceTableModel<R> visitTableModel, ServiceManager serviceManager) {
		super(table, visitTableModel, serviceManager);
		// Must be assigned before the components are built, because building them reads the
		// model's maximum day period.
		myModel = visitTableModel;
		setComponentList(getVisitBySourceToolbarComponents());
		// A non-positive period means single-day queries, so the to-date label and picker come off
		// the toolbar. updateModel detects the removal through isAncestorOf.
		if (myModel.getMaxDayPeriod() <= 0) {
			remove(dateToLabel);
			remove(dateSelectorTo);
		}
	}

	public void disableSourceSelection() {
		remove(comboBoxLabel);
		remove(comboBox);
		// The field still holds the disposed box after this, so a later disableSourceSelection
		// call would dispose it again.
		comboBox.dispose();
	}

	/**
	 * Stores the source without changing the item the combo box shows, and does not call
	 * updateModel itself.
	 */
	public void setSelection(R source, LocalDate from, LocalDate to) {
		selected = source;
		dateSelectorFrom.setDate(from);
		dateSelectorTo.setDate(to);
	}

	protected abstract ResourceComboBox<R> getComboBox(ServiceManager serviceManager);

	protected abstract String getTitle();

	protected List<Component> getVisitBySourceToolbarComponents() {
		comboBoxLabel = new JLabel(getTitle() + ": ");
		comboBox = getComboBox(serviceManager);
		comboBox.addSelectionListener(r -> {
			selected = r;
			updateModel();
		});
		dateSelectorFrom = new AttributeDate();
		// The date is set before the listener is attached, so no change event runs while
		// dateSelectorTo is still null.
		dateSelectorFrom.setDate(LocalDate.now());
		dateSelectorFrom.setPreferredSize(new Dimension(150, 30));
		dateSelectorFrom.addDateChangeListener(d -> {
			// Each new from date re-anchors the to-picker's limit on that date and the model's
			// maximum day period before the model is refreshed.
			dateSelectorTo.setMaxSelectableDate(dateSelectorFrom.getDate(), myModel.getMaxDayPeriod());
			updateModel();
		});
		JLabel dateFromLabel = new JLabel(GuiConstants.from() + ": ");
		dateToLabel = new JLabel(GuiConstants.to() + ": ");
		dateSelectorTo = new AttributeDate();
		dateSelectorTo.setDate(LocalDate.now());
		dateSelectorTo.setPreferredSize(new Dimension(150, 30));
		dateSelectorTo.setMaxSelectableDate(dateSelectorFrom.getDate(), myModel.getMaxDayPeriod());
		dateSelectorTo.addDateChangeListener(d -> updateModel());

		return List.of(comboBoxLabel, comboBox, dateFromLabel, dateSelectorFrom, dateToLabel, dateSelectorTo, filterLabel, filterText,
				getIncludeDeleted(), reportLable, reportCombo, reportButton, exportButton);
	}

	protected void updateModel() {
		// With the to-picker removed from the toolbar, the from date is passed as both ends, so
		// the model gets a one-day range.
		myModel.setSource(selected, dateSelectorFrom.getLocalDate(), isAncestorOf(dateSelectorTo) ? dateSelectorTo.getLocalDate() : dateSelectorFrom.getLocalDate());
	}

	@Override
	protected void resourceClicked(final ServiceVisit r, final MouseEvent e) {
		// The dialog factory is looked up through ConfigurationManager on every click, and the
		// visit is opened with the Calendar origin.
		ConfigurationManager.getElement(VisitDialogFactoryInterface.class).showVisitDialog(table, serviceManager, r, ServiceVisit.Origin.Calendar);
	}

	@Override
	protected JMenu getPopupMenu(final ServiceVisit resource) {
		final JMenu popupMenu = super.getPopupMenu(resource);
		ActionUtil.popupAdd(popupMenu, "showVisitHistoryAction", resource, GuiConstants.showHistory());
		return popupMenu;
	}

}
