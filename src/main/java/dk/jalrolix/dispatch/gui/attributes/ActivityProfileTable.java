/*
 * Editable grid of hours per activity type and work time interval, used as one attribute input
 * whose value is an encoded activity profile. Rows are the sorted activity types and columns are a
 * name column followed by one column per interval of the contract, or of a standard interval map
 * when there is no contract. setValue decodes the stored profile into the per-cell edit maps, the
 * table model shows base, stored and edited values together, and getValue encodes the edited maps
 * back. Times are held in minutes and shown and typed in hours. setValue has to run before cells
 * are drawn, since the model reads the decoded profile.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.activity.ActivityTimeList;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.WorkHourType;
import dk.jalrolix.dispatch.contract.WorkTimeIntervalMap;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.resource.ComposedAttributeValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

public class ActivityProfileTable extends JPanel implements AttributeInput {

	private static final long serialVersionUID = -739359987579972137L;

	private JTable table;
	private ActivityProfile ap;
	private ActivityProfile apDelta;

	private List<ActivityType> activityTypes;

	/**
	 * Order of this list fixes column order: table column c shows interval intervalIds[c - 1].
	 */
	private ArrayList<String> intervalIds;
	/**
	 * Edited minutes per interval id, then activity type id. A present key with a null value means
	 * no edit, so the stored value shows, while a removed key means the user cleared the cell.
	 */
	private Map<String, Map<String, Double>> delta = new HashMap<>();;
	/**
	 * Raw text of entries that failed to parse or were out of range, per interval and activity
	 * type; any non-null entry makes isInputValid false.
	 */
	private Map<String, Map<String, String>> deltaInvalid = new HashMap<>();

	private WorkTimeIntervalMap workTimeIntervals;

	private JCheckBox showNonzeroRowsOnlyCheckBox;
	/**
	 * Static, so the chosen filter setting carries over to the next table created in the same
	 * session.
	 */
	private static boolean showNonzeroRowsOnly = false;
	private JCheckBox showContractRowsOnlyCheckBox;

	private Contract contract;
	private HashSet<String> contractActivityTypes;
	private boolean isApprovedAndReported;

	private static boolean showContractRowsOnly = true;

	public ActivityProfileTable(ActivityProfile ap, Contract c, ActivityTypeService activityTypeService,
			boolean isApprovedAndReported) {
		super(new BorderLayout());
		this.ap = ap;
		this.contract = c;
		// With no contract this set is empty, so the contract-only filter then hides every row.
		this.contractActivityTypes = c != null ? new HashSet<>(Arrays.asList(ActivityTypeUtil.getActivityTypes(contract)))
				: new HashSet<>();
		this.isApprovedAndReported = isApprovedAndReported;

		this.activityTypes = activityTypeService.getResources();
		Collections.sort(activityTypes);

		this.workTimeIntervals = c != null ? c.getWorkTimeIntervals() : WorkTimeIntervalMap.createStandardDENWorkTimeIntervalMap();
		this.intervalIds = new ArrayList<>(workTimeIntervals.getWorkTimeIntervalNames());

		// Seeds an empty map per interval so later lookups by a known interval id never return
		// null.
		for (String workHourTypeId : intervalIds) {
			delta.put(workHourTypeId, new HashMap<>());
			deltaInvalid.put(workHourTypeId, new HashMap<>());
		}

		// model is an instance field initializer, which runs before this constructor body, so it
		// is already set here.
		table = new JTable(model);
		table.setDefaultRenderer(Object.class, new CellRendererComposedValue());

		table.setRowSorter(new TableRowSorter<>(model));
		add(new JScrollPane(table), BorderLayout.CENTER);

		showNonzeroRowsOnlyCheckBox = new JCheckBox("Vis kun poster med timer", showNonzeroRowsOnly);
		showNonzeroRowsOnlyCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				showNonzeroRowsOnly = showNonzeroRowsOnlyCheckBox.isSelected();
				updateFilter();
			}
		});
		showContractRowsOnlyCheckBox = new JCheckBox("Vis kun poster fra aktuel overenskomst", showContractRowsOnly);
		showContractRowsOnlyCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				showContractRowsOnly = showContractRowsOnlyCheckBox.isSelected();
				updateFilter();
			}
		});
		JPanel p = new JPanel(new FlowLayout());
		p.add(showNonzeroRowsOnlyCheckBox);
		p.add(showContractRowsOnlyCheckBox);
		add(p, BorderLayout.NORTH);
	}

	/**
	 * Rebuilds the row filter from the two checkboxes. The identifier of a sorter entry is the
	 * model row index, which maps straight to activityTypes. A row passes when all enabled
	 * conditions hold: its type belongs to the contract, and some interval cell shows text or is a
	 * composed value flagged as not original or not intermediate.
	 */
	@SuppressWarnings("unchecked")
	private void updateFilter() {
		((TableRowSorter<AbstractTableModel>) table.getRowSorter()).setRowFilter(new RowFilter<AbstractTableModel, Object>() {
			@Override
			public boolean include(Entry<? extends AbstractTableModel, ? extends Object> entry) {
				int row = (int) entry.getIdentifier();

				if (showContractRowsOnlyCheckBox.isSelected()) {
					String typeId = activityTypes.get(row).getId();
					if (!contractActivityTypes.contains(typeId))
						return false;
				}

				if (!showNonzeroRowsOnlyCheckBox.isSelected())
					return true;
				for (int i = 1; i < model.getColumnCount(); i++) {
					Object o = model.getValueAt(row, i);
					if (!o.toString().isEmpty())
						return true;
					if (o instanceof ComposedAttributeValue) {
						ComposedAttributeValue cv = (ComposedAttributeValue) o;
						if (!cv.isOriginal() || !cv.isIntermediate())
							return true;
					}
				}
				return false;
			}
		});
	}

	AbstractTableModel model = new AbstractTableModel() {
		@Override
		public String getColumnName(int column) {
			if (column == 0)
				return "type";
			column--;
			WorkHourType wti = workTimeIntervals.getWorkTimeInterval(intervalIds.get(column));
			return wti.getName();
		}

		@Override
		public int getColumnCount() {
			return intervalIds.size() + 1;
		}

		@Override
		public int getRowCount() {
			return activityTypes.size();
		}

		// Returns the type name for column 0, the raw text for an invalid cell, otherwise a
		// composed value of base, stored and edited hours. Missing stored values fall back to the
		// base. A cleared cell shows the base as the edited value and marks the base with -1.0 to
		// signal deletion.
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ActivityType activity = activityTypes.get(rowIndex);

			if (columnIndex == 0)
				return activity.getName();

			columnIndex--;

			String activityType = activity.getId();
			String hourIntervalType = intervalIds.get(columnIndex);

			String invalid = deltaInvalid.get(hourIntervalType).get(activityType);
			if (invalid != null)
				return invalid;

			Double baseValue = ap.getTime(activityType, hourIntervalType);
			Double deltaOrg = apDelta.getTime(activityType, hourIntervalType);
			Double deltaNew = delta.get(hourIntervalType).get(activityType);

			if (deltaOrg == null)
				deltaOrg = baseValue;
			if (deltaNew == null) {
				if (delta.get(hourIntervalType).containsKey(activityType)) {
					deltaNew = deltaOrg;
				} else {
					deltaNew = baseValue;
					baseValue = -1.0; // Indicate that a value was deleted
				}
			}

			if (baseValue == null && deltaOrg == null && deltaNew == null)
				return new ComposedAttributeValue("", "", "");

			return new ComposedAttributeValue(toHour(baseValue), toHour(deltaOrg), toHour(deltaNew));
		}

		// Converts minutes to hours rounded to two decimals, or empty text for null; for example
		// 100 minutes gives 166.67, rounded to 167, so 1.67.
		private Object toHour(Double d) {
			return d != null ? Double.valueOf(Math.round(d / 60 * 100) / 100.0) : "";
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return col != 0;
		}

		// Column 0 is not editable, so the decrement always yields a valid interval index. Empty
		// text removes the edit, which shows as a deletion. Otherwise the text must parse to 0–24
		// hours and is stored as minutes, so "7.5" becomes 450. On any failure invalid keeps the
		// typed text, so the cell shows that text and getValue refuses to encode.
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (isApprovedAndReported) {
				showWarning();
				return;
			}

			columnIndex--;
			String activityTypeId = activityTypes.get(rowIndex).getId();
			String hourIntervalType = intervalIds.get(columnIndex);

			Double v = null;

			String invalid = aValue.toString();
			if (aValue.toString().isEmpty()) {
				invalid = null;
				delta.get(hourIntervalType).remove(activityTypeId);
			} else {
				try {
					v = Double.parseDouble(aValue.toString());
					if (v < 0.0 || v > 24.0)
						throw new Exception("Value outside valid range");
					v *= 60;
					invalid = null;
				} catch (Exception e) {
				}
				delta.get(hourIntervalType).put(activityTypeId, v);

				table.clearSelection();
			}

			deltaInvalid.get(hourIntervalType).put(activityTypeId, invalid);
		}
	};

	/**
	 * Copies the decoded time, possibly null, for every interval and activity type into delta.
	 * That resets all edits and makes every key present, so untouched cells show the stored value.
	 * The filter is applied here for the first time.
	 */
	@Override
	public void setValue(String value) {
		apDelta = ActivityProfileUtil.decode(value);

		for (String workHourTypeId : intervalIds) {
			Map<String, Double> activityTypeMap = delta.get(workHourTypeId);
			for (ActivityType activityType : activityTypes) {
				String activityTypeId = activityType.getId();
				Double deltaV = apDelta.getTime(activityTypeId, workHourTypeId);
				activityTypeMap.put(activityTypeId, deltaV);
				delta.get(workHourTypeId).put(activityTypeId, deltaV);
			}
		}

		updateFilter();
	}

	protected void showWarning() {
		JOptionPane.showMessageDialog(ActivityProfileTable.this, GuiConstants.cantEditReportedActivity(),
				"Operation afvist", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Returns empty text while any cell is invalid. Otherwise it builds a profile from each
	 * interval map that has entries, and encodes it.
	 */
	@Override
	public String getValue() {
		if (!isInputValid())
			return "";
		ActivityProfile ap = new ActivityProfile();
		for (String workHourTypeId : intervalIds) {
			Map<String, Double> map = delta.get(workHourTypeId);
			if (!map.isEmpty()) {
				ActivityTimeList atl = new ActivityTimeList(map);
				ap.add(workHourTypeId, atl);
			}
		}
		String e = ap.encode();
		return e;
	}

	@Override
	public void setLabel(JLabel label) {
	}

	/**
	 * Counts as changed when no value was ever set, or when re-encoding the current edits differs
	 * from re-encoding the decoded profile.
	 */
	@Override
	public boolean hasInputChanged() {
		return apDelta == null || !apDelta.encode().equals(getValue());
	}

	@Override
	public boolean isInputValid() {
		boolean allvalid = true;
		for (String workHourTypeId : intervalIds)
			for (ActivityType activityType : this.activityTypes)
				if (deltaInvalid.get(workHourTypeId).get(activityType.getId()) != null)
					allvalid = false;
		return allvalid;
	}

	class CellRendererComposedValue extends DefaultTableCellRenderer {

		JLabel green = new JLabel();
		JLabel red = new JLabel();

		public CellRendererComposedValue() {
			green.setBackground(Color.GREEN);
			red.setBackground(Color.RED);
		}

		/**
		 * The base renderer reuses one component and resets its font each call. The background is
		 * therefore reset explicitly for unselected rows, or a color from an earlier cell would
		 * remain. A plain non-name value is invalid text and gets the invalid color; an edited,
		 * non-intermediate value is bold and gets the valid color.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			Color color = null;
			if (value != null && value instanceof ComposedAttributeValue) {
				ComposedAttributeValue cv = (ComposedAttributeValue) value;
				if (!cv.isOriginal()) {
					if (cv.isIntermediate()) {
						c.setFont(c.getFont().deriveFont(Font.ITALIC));
					} else {
						c.setFont(c.getFont().deriveFont(Font.BOLD));
						color = VALID_COLOR;
					}
				}
			} else {
				if (column != 0) {
					color = INVALID_COLOR;
				}
			}
			if (!table.isRowSelected(row)) {
				if (color != null)
					c.setBackground(color);
				else
					c.setBackground(table.getBackground());
			}
			return c;
		}
	}

	@Override
	public void setEditable(boolean editable) {
	}
}
