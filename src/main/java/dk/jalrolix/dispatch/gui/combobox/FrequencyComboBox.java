/*
 * A combo box over a fixed list of visit frequencies: daily, every 2 to 6 days, every 1 to 4
 * weeks, every 1 to 4 months, and an undefined entry, below a leading null entry. The renderer
 * shows each one by its LocaleTerms name and shows null as nullText. setSelectedFrequency appends
 * any value that is not in the list.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.VisitUndefined;

import java.awt.Component;
import java.util.Objects;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

@SuppressWarnings("serial")
public class FrequencyComboBox extends JComboBox<VisitFrequency> {

    /**
     * Read at paint time, so a later setNullText shows on the next repaint; it is null until set.
     */
    private String nullText;

    public FrequencyComboBox() {
        Vector<VisitFrequency> periodVector = new Vector<>();
        periodVector.add(new VisitFrequencyImpl(VisitFrequency.Kind.Daily, 1));
        for (int i = 2; i <= 6; i++)
            periodVector.add(new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthDay, i));
        for (int i = 1; i <= 4; i++)
            periodVector.add(new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, i));
        for (int i = 1; i <= 4; i++)
            periodVector.add(new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthMonth, i));

        periodVector.add(new VisitUndefined());
        // Added first so the empty choice is the top row.
        addItem(null);
        periodVector.stream().forEach(this::addItem);
        setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                value = value != null ? LocaleTerms.getVisitFrequencyName(((VisitFrequency) value)) : nullText;
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
    }

    public void setSelectedFrequency(VisitFrequency visitFrequency) {
        // A non-editable JComboBox keeps the old selection for an item it cannot find, so a
        // mismatch here means the value is missing; it is appended and then selected, for example
        // every eighth day.
        this.setSelectedItem(visitFrequency);
        if (!Objects.equals(visitFrequency, this.getSelectedItem())) {
            this.addItem(visitFrequency);
            this.setSelectedItem(visitFrequency);
        }
    }

    public VisitFrequency getVisitFrequency() {
        return (VisitFrequency) this.getSelectedItem();
    }

    public void allowNullSelection() {
        addItem(null);
    }

    public void setNullText(String nullText) {
        this.nullText = nullText;
    }

}
