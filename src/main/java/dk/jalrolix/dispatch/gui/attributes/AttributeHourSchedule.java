/*
 * Edits a multi-week hours schedule as one tab per week, each tab holding an HoursPanel, followed
 * by a trailing "+" tab that opens a dialog to add or remove weeks. setValue parses the JSON into
 * panels and tabs, then calls setDates and setChangedListener. getValue rebuilds an HoursSchedule
 * from the panels and encodes it. Each panel reports "worktime" property changes back here, and
 * this panel then re-dates every week and recomputes the tab titles and the average. Tab i always
 * holds weekPanels[i], with "+" kept last.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.JSONException;

/**
 * GUI component to represent an HoursSchedule. Shows one tab per week. All tabs is updated
 * when the work time changes. A bottom label may show the weekly average work.
 */
public class AttributeHourSchedule extends JPanel implements PropertyChangeListener, AttributeInput {
	/**
	 * Kept in tab order, because setDates titles tab i from panel i.
	 */
	private List<HoursPanel> weekPanels = new LinkedList<>();
	/**
	 * The schedule last parsed by setValue, used as the baseline for hasInputChanged; it stays
	 * null until a value parses.
	 */
	private HoursSchedule workSchedule;
	private boolean showAccumulated;
	private JTabbedPane tabs = new JTabbedPane();
	private JLabel avgWorktime = new JLabel();

	/**
	 * Create panel.
	 * 
	 * @param showAccumulatedHours If true show accumulated work time
	 */
	public AttributeHourSchedule(boolean showAccumulatedHours) {
		super(new BorderLayout());
		this.showAccumulated = showAccumulatedHours;

		if (showAccumulated) {
			JPanel p = new JPanel(new BorderLayout());
			p.add(avgWorktime, BorderLayout.EAST);
			add(p, BorderLayout.SOUTH);
		}

		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Rebuilds the schedule from the panels, gives panel i the Monday of week i, and converts its
	 * summed minutes to hours. For example, 2250 minutes gives 37.5, which is shown in the tab
	 * title with one decimal when accumulated hours are on.
	 */
	protected void setDates() {
		int i = 0;
		HoursSchedule schedule = getHourSchedule();
		double total = 0;
		for (HoursPanel p : weekPanels) {
			LocalDate gc = schedule.getMondayOfWeek(i);
			p.setDate(gc);
			double hours = p.getAllWorkingHours().sumDuration() / 60.0;
			total += hours;

			String title = GuiConstants.week(i + 1);
			if (showAccumulated) {
				title += String.format(" (%.1f " + GuiConstants.hours() + ")", hours);
			}

			tabs.setTitleAt(i, title);

			i++;
		}

		if (showAccumulated) {
			// Here i equals the number of panels, so having no weeks yields 0 instead of dividing
			// by zero.
			double avg = i == 0 ? 0 : total / i;

			avgWorktime.setText("<html><b>Uge, gennemsnit: " + String.format(" %.2f " + GuiConstants.hours(), avg)
					+ " </b>  </html>");
		}
	}

	/**
	 * Builds a fresh schedule from the panels on every call, so it reflects unsaved edits.
	 */
	protected HoursSchedule getHourSchedule() {
		List<Hours> weeks = new LinkedList<>();
		for (HoursPanel p : weekPanels) {
			weeks.add(p.getAllWorkingHours());
		}

		HoursSchedule ws = new HoursSchedule(weeks);

		return ws;
	}

	@Override
	public boolean hasInputChanged() {
		// Empty schedules are normalised to null, so a cleared schedule matches a null original
		// and is not reported as a change.
		HoursSchedule updated =
				Optional.ofNullable(getHourSchedule()).filter(s -> s.getWeeks().isEmpty() == false).orElse(null);
		HoursSchedule current =
				Optional.ofNullable(workSchedule).filter(s -> s.getWeeks().isEmpty() == false).orElse(null);
		return Objects.equals(updated, current) == false;
	}

	@Override
	public boolean isInputValid() {
		for (HoursPanel p : weekPanels) {
			if (p.isInputValid() == false) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only "worktime" events trigger a full recompute of dates and titles.
		if (event.getPropertyName().equals("worktime")) {
			setDates();
		}

	}

	@Override
	public void setValue(String json) {
		if (json != null) {
			try {
				workSchedule = HoursJSONConverter.weekHoursFromJSONObject(json);

				int i = 0;
				for (Hours hours : workSchedule.getWeeks()) {
					// The second argument is true only for the first panel created, because
					// weekPanels is still empty at that point.
					HoursPanel p = new HoursPanel(hours, weekPanels.isEmpty(), showAccumulated);
					p.addPropertyChangeListener(this);
					weekPanels.add(p);
					tabs.insertTab("", null, p, "", i++);
				}

			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}
		setDates();
		setChangedListener();
	}

	private void setChangedListener() {
		// The "+" title is what the listener below checks to detect this tab.
		tabs.addTab("+", new JPanel());

		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
				int index = sourceTabbedPane.getSelectedIndex();
				if (sourceTabbedPane.getTitleAt(index).equals("+")) {

					Object[] options;
					if (weekPanels.size() > 0) {
						options = new Object[] { GuiConstants.cancel(), "Tilf\u00f8j uge", "Fjern sidste uge" };
					}
					else {
						options = new Object[] { GuiConstants.cancel(), "Tilf\u00f8j uge" };
					}

					int n = JOptionPane.showOptionDialog(null, "", GuiConstants.edit(), JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
					switch (n) {
					case 0: // Cancel
						// The listener is detached around programmatic selection so that
						// stateChanged does not fire again and reopen the dialog; Cancel moves
						// back to the tab left of "+".
						tabs.removeChangeListener(this);
						tabs.setSelectedIndex(index - 1);
						tabs.addChangeListener(this);
						break;

					case 1: // Add week
						// A new week starts as a copy of the last week's hours, or with null when
						// there are none.
						Hours hours = weekPanels.isEmpty() ? null
								: weekPanels.get(weekPanels.size() - 1).getAllWorkingHours();
						HoursPanel p = new HoursPanel(hours, false, showAccumulated);
						p.addPropertyChangeListener(AttributeHourSchedule.this);
						weekPanels.add(p);
						tabs.removeChangeListener(this);
						// Inserting at the "+" index pushes "+" one place right, so the new week
						// becomes last in both the tabs and weekPanels.
						tabs.insertTab("", null, p, null, index);

						tabs.setSelectedIndex(index);
						tabs.addChangeListener(this);
						validate();
						setDates();
						break;

					case 2: // Remove last week
						tabs.removeChangeListener(this);
						if (weekPanels.size() > 0) {
							// "+" sits at index weekPanels.size(), so index - 1 is the last week.
							// For example, with 3 weeks, "+" is at 3, panel and tab 2 are removed,
							// and tab 1 is then selected.
							HoursPanel pp = weekPanels.remove(index - 1);
							pp.removePropertyChangeListener(AttributeHourSchedule.this);
							tabs.removeTabAt(--index);
						}
						tabs.setSelectedIndex(index - 1);
						tabs.addChangeListener(this);
						setDates();
						break;
					}
				}
			}
		};

		// Prevent activation when there is no input panels
		if (weekPanels.isEmpty()) {
			// With no weeks, "+" would be the selected tab, so clearing the selection makes the
			// user's first click on it a state change that opens the dialog.
			tabs.setSelectedIndex(-1);
		}

		tabs.addChangeListener(changeListener);

	}

	@Override
	public String getValue() {
		HoursSchedule schedule = getHourSchedule();

		// An empty schedule is returned as null rather than as encoded JSON.
		return schedule.getWeeks().isEmpty() ? null : HoursJSONConverter.weekHoursToJSON(schedule).toString();
	}

	@Override
	public void setEditable(boolean editable) {
	}

	@Override
	public void setLabel(JLabel label) {
	}
}
