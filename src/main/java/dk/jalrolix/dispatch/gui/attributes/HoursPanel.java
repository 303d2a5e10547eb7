/*
 * Shows a week of agreed working hours as a grid. Each day gets a row with a label, a read-only
 * checkbox and an editor for multiple hour intervals, plus an optional column with that day's
 * total. An optional last row shows the weekly total. Releasing a key in any editor calls
 * setWorktime, which reads every editor through getAllWorkingHours, refreshes the totals and fires
 * a "worktime" property change. Data comes in only through the constructor's Hours and goes out
 * through getAllWorkingHours, since setValue, getValue, setLabel and setEditable do nothing.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class HoursPanel extends JPanel implements AttributeInput {

    /**
     * EnumMaps keep the days in DayOfWeek order, and both maps hold an entry for every day once
     * the constructor finishes.
     */
    private Map<DayOfWeek, AttributeHoursMultiple> hoursByDay = new EnumMap<>(DayOfWeek.class);
    private Map<DayOfWeek, JLabel> worktimeLabels = new EnumMap<>(DayOfWeek.class);
    private JLabel totalWorkingTime;
    private JLabel dc;
    
    public HoursPanel(Hours hours, boolean editDate, boolean showAccumulatedHours) {
        super(new SpringLayout());

        // The header row has two blank cells, then the date caption, then one more blank cell when
        // there is a fourth column. The number of cells must match rows times cols for
        // makeCompactGrid.
        add(new JLabel());
        add(new JLabel());
        dc = new JLabel();
        add(dc);
        if (showAccumulatedHours) {
            add(new JLabel());
        }
            
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            
            AttributeCheckbox dayCheckBox = new AttributeCheckbox();
            AttributeHoursMultiple agreed = new AttributeHoursMultiple(true);
            JLabel timeLabel = new JLabel();
            timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            JLabel dayLabel = new JLabel(LocaleTerms.getAbbreviatedDayName(dayOfWeek));
            dayCheckBox.setLabel(dayLabel);
            // The checkbox only displays whether the day had intervals. It is set only in the
            // constructor and does not follow later edits.
            dayCheckBox.setEnabled(false);            
            
            agreed.setLabel(dayLabel);
            KeyAdapter listener = new KeyAdapter() {
                @Override
                public synchronized void keyReleased(KeyEvent e) {
                    setWorktime();
                }
            };
            agreed.addKeyListener(listener);

            if (hours != null) {
                // Intervals with both from and to equal to -1 are dropped. For example, (-1,-1) is
                // removed, while (-1,600) is kept.
                List<When> whens = hours.getHours(dayOfWeek).stream().filter(w -> w.getFrom() != -1 || w.getTo() != -1).toList();
                agreed.setHours(whens);
                dayCheckBox.setSelected(!whens.isEmpty());
            } else {
                dayCheckBox.setSelected(false);
            }
        
            
            
            hoursByDay.put(dayOfWeek, agreed);
            worktimeLabels.put(dayOfWeek, timeLabel);
            
            add(dayLabel);
            add(dayCheckBox);
            add(agreed);
            // timeLabel is created and stored even when it is not added, so setWorktime can write
            // to it without a null check.
            if (showAccumulatedHours) {
                add(timeLabel);
            }
        }

        if (showAccumulatedHours) {
            totalWorkingTime = new JLabel();
            totalWorkingTime.setFont(totalWorkingTime.getFont().deriveFont(Font.BOLD));
            totalWorkingTime.setHorizontalAlignment(SwingConstants.RIGHT);
            // The total row is two blank cells, then the bold caption, then the total, which makes
            // four cells to match the four columns.
            add(new JLabel());
            add(new JLabel());
            JLabel l = new JLabel("Uge, total");
            l.setFont(l.getFont().deriveFont(Font.BOLD));
            l.setHorizontalAlignment(SwingConstants.RIGHT);
            add(l);
            add(totalWorkingTime);
        }        
        
        //Lay out the panel.
        int rows = DayOfWeek.values().length + (showAccumulatedHours ? 2 : 1);
        // There is one row per day, plus the header row and, when totals are shown, the total row.
        // With seven days and totals shown this gives a 9 by 4 grid: a 4-cell header, 28 day cells
        // and a 4-cell total row.
        int cols = showAccumulatedHours ? 4 : 3;
        SpringUtilities.makeCompactGrid(this, 
                                        rows, cols, //rows, cols
                                        6, 6,        //initX, initY
                                        6, 6);       //xPad, yPad
        // Fills in the initial totals from the hours that were loaded, which can only happen once
        // all editors and labels exist.
        setWorktime();
    }

    private void setWorktime() {
        Hours hours = getAllWorkingHours();
        for (DayOfWeek workingDay : DayOfWeek.values()) {            
            JLabel l = worktimeLabels.get(workingDay);
            // The duration sum is divided by 60 and negative values are clamped to zero. For
            // example, 450 becomes "7.50" followed by the hours unit.
            double d = hours.sumDuration(workingDay) / 60.0;
            l.setText(String.format("%.2f " + GuiConstants.hours(), Math.max(0.0, d)));
        }
        double h = Math.max(0.0, hours.sumDuration() / 60.0);
        if (totalWorkingTime != null) {
            totalWorkingTime.setText(String.format("%.2f " + GuiConstants.hours(), h));
        }
        // The old value is always 0.0, and PropertyChangeSupport skips events whose old and new
        // values are equal, so no event is fired when the weekly total is 0.0.
        firePropertyChange("worktime", 0.0, h);        
    }
    
    private static final ThreadLocalSimpleDateFormat formatDate =  new ThreadLocalSimpleDateFormat("dd/MM-yyyy");

    public void setDate(LocalDate monday) {
        // The week number follows the week rules of TimeUtility.locale. The caption assumes the
        // argument is a Monday and ends six days later.
        TemporalField woy = WeekFields.of(TimeUtility.locale).weekOfWeekBasedYear();
        String s = "Aktuel kalenderuge: " + monday.get(woy); 
        s = s + " fra mandag " + formatDate.format(monday) + " til søndag " + formatDate.format(monday.plusDays(6));
        dc.setText(s);
    }

    @Override
    public void setValue(String value) {        
    }

    @Override
    public String getValue() {
        return null;
    }

    public Hours getAllWorkingHours() {
        DayOfWeek[] workingDaysList = DayOfWeek.values();
        Hours hours = new Hours();
        for (DayOfWeek workingDay : workingDaysList) {
            AttributeHoursMultiple entry = hoursByDay.get(workingDay);
            hours.setHours(workingDay, entry.getHours());
        }
        return hours;
    }

    @Override
    public void setLabel(JLabel label) {
        
    }

    @Override
    public boolean hasInputChanged() {
        // The panel counts as changed when any day's editor reports a change; the checkboxes are
        // not taken into account.
        return hoursByDay.values().stream().anyMatch(AttributeInput::hasInputChanged);
    }

    @Override
    public boolean isInputValid() {
        return hoursByDay.values().stream().allMatch(AttributeInput::isInputValid);
    }

    @Override
    public void setEditable(boolean editable) {        
    }

}
