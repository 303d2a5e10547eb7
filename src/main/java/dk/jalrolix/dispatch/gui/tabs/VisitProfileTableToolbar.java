/*
 * Builds the visit-profile toolbar over the customer table. The user picks a period length in
 * weeks and an ending week, and the resulting range is written to public static fields and to the
 * date pickers. On each filter update, the part-of-day choice, the picker dates and the current
 * resource groups are copied into static fields of AbstractVisitProfileAttribute before the
 * inherited filtering runs. That state is therefore shared by every instance. Period options come
 * from the visitprofile feature's configuration, and system administrators also get the date
 * pickers to edit the range directly.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.attributes.CustomerAttributeFactory;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.VisitProfileDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.visitprofile.attributes.AbstractVisitProfileAttribute;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;

public class VisitProfileTableToolbar extends ActiveResourceTableToolbar<Customer> {

	private JComboBox<LocalDate> toSelector;

	/**
	 * Label for a period option: the week count followed by a fixed unit word.
	 */
	private static String getFromText(final int d) {
		return d + " uger";
	}

	/**
	 * Labels an end date against the Sunday that closes the current Monday-to-Sunday week. An
	 * equal date, a later date and an earlier date each get their own fixed label.
	 */
	private static String getToText(final LocalDate d) {
		final LocalDate sunday = LocalDate.now().with(DayOfWeek.SUNDAY);
		String text;
		if (sunday.equals(d)) {
			text = "denne uge";
		} else if (sunday.isBefore(d)) {
			text = "næste uge";
		} else {
			text = "sidste uge";
		}
		return text;
	}

	/**
	 * Start of the selected range. It is written by the period and end-week listener and shared by
	 * all instances, as is to.
	 */
	public static LocalDate from;

	public static LocalDate to;

	private PartOfDayUtil partOfDayUtil;
	/**
	 * Selector for the length of the visit profile period in weeks
	 */
	private JComboBox<Integer> periodSelector;
	private JComboBox<PartOfDay> partsOfDaySelector;

	public static LocalDate getFrom() {
		return from;
	}

	public static LocalDate getTo() {
		return to;
	}

	public VisitProfileTableToolbar(final ResourceTable<Customer> table,
			final ResourceTableModel<Customer> customerTableModel, final ServiceManager serviceManager) {
		super(table, customerTableModel, serviceManager);

		setComponentList(getVisitProfileToolbarComponents());
	}

	private final List<Component> getVisitProfileToolbarComponents() {
		// date period
		final ActionListener listener = l -> {
			final LocalDate date = (LocalDate) toSelector.getSelectedItem();
			// The range covers whole weeks ending on the chosen date. With a Sunday and 4 weeks,
			// minusWeeks reaches the Sunday 28 days earlier and plusDays(1) moves to the next
			// Monday, giving 28 days from Monday through Sunday.
			from = date.minusWeeks((Integer) periodSelector.getSelectedItem()).plusDays(1);
			to = date;

			dateSelectorFrom.setDate(from);
			dateSelectorTo.setDate(date);
		};

		periodSelector = new JComboBox<Integer>();
		periodSelector.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, getFromText((Integer) value), index, isSelected,
						cellHasFocus);
			}
		});
		final String weeksString = serviceManager.getPropertyService().getFeatureMonitor("visitprofile")
				.getStringParameter("selectablePeriodsInWeeks", "").get();
		// Splits the setting on commas, trims each entry and drops any entry that is not all
		// digits; "2, 4,x" yields [2, 4].
		List<Integer> weeks = Stream.of(weeksString.split(",")).map(String::trim).filter(week -> week.matches("\\d+"))
				.map(Integer::parseInt).toList();
		// An empty setting, or one with no valid entry, falls back to a single 4-week option.
		if (weeks.isEmpty()) {
			weeks = List.of(4);
		}
		weeks.forEach(periodSelector::addItem);
		// Pre-selects 4 weeks. If 4 is not an option, the first option added stays selected.
		periodSelector.setSelectedItem(4);

		// The listener is attached after the items and the initial selection, so filling this box
		// does not run it.
		periodSelector.addActionListener(listener);
		// if there is only one selectable week length, disable it
		periodSelector.setEnabled(weeks.size() > 1);

		toSelector = new JComboBox<LocalDate>();
		toSelector.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, getToText((LocalDate) value), index, isSelected,
						cellHasFocus);
			}
		});
		final LocalDate sunday = LocalDate.now().with(DayOfWeek.SUNDAY);
		// Offers last week's, this week's and next week's Sunday as end dates.
		Arrays.asList(sunday.minusWeeks(1), sunday, sunday.plusWeeks(1)).forEach(toSelector::addItem);
		toSelector.addActionListener(listener);
		// The listener is already attached, so moving from the first item to this week's Sunday
		// fires it. That fills from, to and both date pickers with the initial range.
		toSelector.setSelectedItem(sunday);

		dateSelectorFrom.setEnabled(true);
		dateSelectorTo.setEnabled(true);

		partOfDayUtil = new PartOfDayUtil(serviceManager.getPropertyService());
		partsOfDaySelector = new JComboBox<PartOfDay>();
		partOfDayUtil.getPartsOfDay().stream().forEach(partsOfDaySelector::addItem);
		// Any part-of-day change reruns the filter, so the attributes pick up the new choice.
		partsOfDaySelector.addActionListener(l -> updateFilter());

		final LinkedList<Component> list = new LinkedList<>(List.of(filterLabel, filterText, new JLabel("Over "),
				periodSelector, new JLabel("til og med "), toSelector, partsOfDaySelector, reportLable, reportCombo, reportButton));
		// Only system administrators get the date pickers on the toolbar. The pickers are enabled
		// either way.
		if (serviceManager.isSystemAdmin()) {
			list.add(dateSelectorFrom);
			list.add(dateSelectorTo);
		}
		return list;
	}

	@Override
	protected Set<ResourceAttributeGroup> excludeAttributesGroups() {
		// Leaves the customer theme attribute group out of this view.
		return Set.of(CustomerAttributeFactory.customerTheme);
	}

	@Override
	public void updateFilter() {
		// Skips the static setup until the part-of-day selector exists; the inherited filtering
		// still runs either way.
		if (partsOfDaySelector != null) {
			// These static fields are set before super.updateFilter, so the inherited filtering
			// runs with the current choices in place.
			AbstractVisitProfileAttribute.partOfDay = (PartOfDay) partsOfDaySelector.getSelectedItem();
			AbstractVisitProfileAttribute.from = dateSelectorFrom.getLocalDate();
			AbstractVisitProfileAttribute.to = dateSelectorTo.getLocalDate();
			AbstractVisitProfileAttribute.resourceGroups = serviceManager.getResourceGroupController()
					.getCurrentGroups();
		}
		super.updateFilter();
	}

	@Override
	protected void resourceClicked(final Customer r, final MouseEvent e) {
		// Opens the profile dialog with no parent component.
		new VisitProfileDialog(null, serviceManager, r);
	}

	@Override
	protected JMenu getPopupMenu(final Customer c) {
		final JMenu popupMenu = super.getPopupMenu(c);
		ActionUtil.popupAdd(popupMenu, "calculateVisitProfile", c, GuiConstants.calculateProfile(), null, null);
		return popupMenu;
	}

	@Override
	protected JMenu getPopupMenu(final List<Customer> resources) {
		final JMenu popupMenu = super.getPopupMenu(resources);
		// Adds the same profile calculation action for a multi-row selection, passing the whole
		// list.
		ActionUtil.popupAdd(popupMenu, "calculateVisitProfile", resources, GuiConstants.calculateProfile(), null, null);
		return popupMenu;
	}

}
