/*
 * Builds the filter and interval toolbar for a table of service agreements, on top of the
 * inherited agreement toolbar. The checkbox and the package combo box call updateFilter, which
 * reaches sortFilter. The week selector, the part-of-day combo box and the admin date pickers push
 * their values into a ServicePackageMemberTableModel, when the table model is one. The week
 * selector's interval is also copied into the inherited date pickers so both show the same range.
 * Row popup menus gain a package recalculation action.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.combobox.ServicePackageComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.servicepackage.ServicePackageUtil;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;

import java.awt.Component;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

public class ServicePackageMemberToolbar extends ServiceAgreementToolbar {
	protected final JCheckBox showAll;
	private final WeekIntervalSelector weekIntervalSelector;
	/**
	 * Stays null unless the given table model is a ServicePackageMemberTableModel; every listener
	 * checks it, so the other controls still work without it.
	 */
	private ServicePackageMemberTableModel packageModel;
	private final JComboBox<PartOfDay> partOfDaySelector;
	private final ServicePackageComboBox servicePackageComboBox;

	public ServicePackageMemberToolbar(final ResourceTable<ServiceAgreement> table, ServiceAgreementTableModel tableModel,
			ServiceManager serviceManager) {
		super(table, tableModel, serviceManager);

		if (tableModel instanceof ServicePackageMemberTableModel)
			packageModel = (ServicePackageMemberTableModel) tableModel;

		showAll = new JCheckBox(GuiConstants.showServicePackageMembers(), false);
		showAll.addItemListener(arg -> updateFilter());

		final JCheckBox showPercentage = new JCheckBox("%", false);
		showPercentage.addItemListener(arg -> {
			if (packageModel != null) {
				packageModel.showPercentage(showPercentage.isSelected());
			}
		});

		// Periods come from the "visitprofile" feature configuration, falling back to "3,4,5,6";
		// the default end is one week ahead, which the selector moves to that week's Sunday.
		String weeksString = serviceManager.getPropertyService().getFeatureMonitor("visitprofile")
				.getStringParameter("selectablePeriodsInWeeks", "3,4,5,6").get();
		weekIntervalSelector = new WeekIntervalSelector(weeksString, LocalDate.now().plusWeeks(1));

		Runnable applyInterval = () -> {
			if (packageModel != null) {
				packageModel.updateWeekInterval(weekIntervalSelector.getFrom(), weekIntervalSelector.getTo());
			}
			dateSelectorFrom.setDate(weekIntervalSelector.getFrom());
			dateSelectorTo.setDate(weekIntervalSelector.getTo());
		};
		weekIntervalSelector.setChangeListener(applyInterval);
		// Running once here pushes the starting interval into the model and date pickers, since
		// the selector set it before this listener was attached.
		applyInterval.run();

		PartOfDayUtil partOfDayUtil = new PartOfDayUtil(serviceManager.getPropertyService());
		partOfDaySelector = new JComboBox<>();
		// The leading null entry means no part-of-day restriction; the renderer labels it and the
		// model receives null when it is chosen.
		partOfDaySelector.addItem(null);
		partOfDayUtil.getPartsOfDay().forEach(partOfDaySelector::addItem);
		partOfDaySelector.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setText(value == null ? GuiConstants.allPartsOfDay() : ((PartOfDay) value).getName());
				return this;
			}
		});
		partOfDaySelector.addActionListener(l -> {
			if (packageModel != null) {
				packageModel.updatePartOfDay((PartOfDay) partOfDaySelector.getSelectedItem());
			}
		});

		servicePackageComboBox = new ServicePackageComboBox(serviceManager, true);
		servicePackageComboBox.allowNullSelection();
		servicePackageComboBox.setNullText(GuiConstants.all() + " " + GuiConstants.servicePackages().toLowerCase());
		servicePackageComboBox.addSelectionListener(sp -> updateFilter());

		// List order is the order the components appear in on the toolbar.
		LinkedList<java.awt.Component> list = new LinkedList<>(List.of(filterLabel, filterText, servicePackageComboBox,
				partOfDaySelector, new JLabel("Over "), weekIntervalSelector.getPeriodSelector(),
				new JLabel("til og med "), weekIntervalSelector.getToSelector(), showAll, showPercentage, reportLable,
				reportCombo, reportButton));

		// Only admin profiles may edit the dates directly; each picker sends both current dates to
		// the model, independent of the week selector.
		if (serviceManager.hasAdminProfile()) {
			dateSelectorFrom.setEnabled(true);
			dateSelectorTo.setEnabled(true);
			dateSelectorFrom.addDateChangeListener(d -> {
				if (packageModel != null) {
					packageModel.updateWeekInterval(dateSelectorFrom.getLocalDate(), dateSelectorTo.getLocalDate());
				}
			});
			dateSelectorTo.addDateChangeListener(d -> {
				if (packageModel != null) {
					packageModel.updateWeekInterval(dateSelectorFrom.getLocalDate(), dateSelectorTo.getLocalDate());
				}
			});
			list.add(dateSelectorFrom);
			list.add(dateSelectorTo);
		}
		setComponentList(list);
	}

	@Override
	protected boolean sortFilter(RowFilter.Entry<TableModel, Integer> entry) {
		ServiceAgreement sa = model.getResource(entry.getIdentifier());
		// Package members are hidden unless showAll is ticked; other agreements always pass this
		// test.
		boolean acceptMembers = showAll.isSelected() || !ServicePackageMemberUtil.isServicePackageMember(sa);
		ServicePackage sp = servicePackageComboBox.getSelectedResource();
		// With a package chosen, a row passes only if its owner resolves to an agreement whose
		// service package id equals the chosen one; a missing owner, agreement or id yields false,
		// so a non-member is hidden too.
		boolean acceptPackage = sp == null
				|| Optional.of(sa).map(ServicePackageMemberUtil::getOwner).map(serviceManager.getServiceAgreementService()::getResource)
						.map(ServicePackageUtil::getServicePackageId).map(sp.getId()::equals).orElse(false);

		// All three tests must pass, so the inherited filter still applies on top.
		return acceptMembers && acceptPackage && super.sortFilter(entry);
	}

	@Override
	protected JMenu getPopupMenu(final ServiceAgreement c) {
		JMenu popupMenu = super.getPopupMenu(c);
		// Appended after the inherited items, so the recalculation action ends the menu.
		ActionUtil.popupAdd(popupMenu, "calculateVisitProfilePackage", c, GuiConstants.recalculateVisitProfilePackage(), null, null);

		return popupMenu;
	}

	@Override
	protected JMenu getPopupMenu(List<ServiceAgreement> resources) {
		JMenu popupMenu = super.getPopupMenu(resources);
		// Same action as for one agreement, given the whole selection.
		ActionUtil.popupAdd(popupMenu, "calculateVisitProfilePackage", resources, GuiConstants.recalculateVisitProfilePackage(), null, null);

		return popupMenu;
	}
}
