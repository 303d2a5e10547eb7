/*
 * Toolbar above the notes table. A customer combo box and From/To date fields feed
 * NotesTableModel.setSelection and hand the customer to the NoteEditorPanel. A "Vis sete" checkbox
 * and the user's resource groups decide which loaded rows are shown. The row popup menu adds
 * deleting a note, marking it as seen by the logged-in employee, and a history action.
 */
package dk.jalrolix.dispatch.gui.notes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.Dimension;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.RowFilter;

public class NotesTableToolbar extends ResourceTableToolbar<Note> {
    protected final Logger log = Logger.getLogger(getClass().getName());

    private CustomerComboBox customerComboBox;
    private NotesTableModel myModel;
    protected JCheckBox includeSeenByMe;
    private NoteEditorPanel noteEditorPanel;
    private AttributeDate dateSelectorFrom;
    private AttributeDate dateSelectorTo;

    public NotesTableToolbar(ResourceTable<Note> table, NotesTableModel notesTableModel,
                             NoteEditorPanel noteEditorPanel, ServiceManager serviceManager){
        super(table, notesTableModel, serviceManager);
        myModel = notesTableModel;
        this.noteEditorPanel = noteEditorPanel;
        setComponentList(getNotesTableToolbarComponents());
    }

    public void setCustomer(Customer customer) {
        // The From date is filled with today when it is empty, because refeshTable does nothing
        // while either date is missing.
        if (dateSelectorFrom.getDate() == null) {
            dateSelectorFrom.setDate(LocalDate.now());
        }

        // Selects the customer by id in the combo box, which was built with a selection listener
        // that calls refeshTable.
        customerComboBox.setSelectedResource(customer.getId());
        customerComboBox.repaint();
    }

    /**
     * True until the first refeshTable; while it holds and the popup is closed, the combo shows
     * the no-selection text instead of the base null text.
     */
    boolean firstSelection = true;
    private static final String DELETE_CMD = "Slet besked";
    private static final String SEEN_CMD = "Marker at du har set beskeden";

    class NoteCustomerCombobox extends CustomerComboBox {
        public NoteCustomerCombobox(ServiceManager sm, boolean addSelectionListener) {
            super(sm, addSelectionListener);
        }

        @Override
        protected String renderNullText() {
            return firstSelection && !isPopupVisible() ? GuiConstants.noResourceSelected() : super.renderNullText();
        }
    }

    protected java.util.List<java.awt.Component> getNotesTableToolbarComponents(){
        JLabel customerLabel = new JLabel(GuiConstants.customer()+": ");
        customerComboBox = new NoteCustomerCombobox(serviceManager, true);
        customerComboBox.setTextCutOff(80);
        customerComboBox.setNullText(GuiConstants.all());
        // A null selection stands for all customers, and refeshTable then passes a null id to the
        // model.
        customerComboBox.allowNullSelection();

        JLabel fromLabel = new JLabel(GuiConstants.from() + ": ");
        dateSelectorFrom = new AttributeDate();
        dateSelectorFrom.setDate(LocalDate.now());
        dateSelectorFrom.setPreferredSize(new Dimension(150, 30));

        JLabel toLabel = new JLabel(GuiConstants.to() + ": ");
        dateSelectorTo = new AttributeDate();
        dateSelectorTo.setDate(LocalDate.now());
        dateSelectorTo.setPreferredSize(new Dimension(150, 30));

        customerComboBox.addSelectionListener(
                this::refeshTable
        );

        // Date changes reload with the customer currently in the combo box, so the customer choice
        // is kept.
        dateSelectorFrom.addDateChangeListener(
                (x) -> refeshTable(customerComboBox.getSelectedResource())
        );

        dateSelectorTo.addDateChangeListener(
                (x) -> refeshTable(customerComboBox.getSelectedResource())
        );

        includeSeenByMe = new JCheckBox("Vis sete", true);
        // Toggling the checkbox only reapplies the row filter; no notes are fetched again.
        includeSeenByMe.addItemListener(
                (event)->updateFilter()
        );

        return List.of(customerLabel, customerComboBox, fromLabel, dateSelectorFrom, toLabel, dateSelectorTo,
                filterLabel, filterText, reportCombo, includeSeenByMe, reportButton, exportButton);
    }

    protected void refeshTable(Customer c) {
        if (dateSelectorFrom.getDate() == null || dateSelectorTo.getDate() == null) {
            return;
        }

        // From now on the combo renders its normal null text.
        firstSelection = false;
        myModel.setSelection(c != null ? c.getId() : null, dateSelectorFrom.getLocalDate(),
                dateSelectorTo.getLocalDate());

        // The editor gets the same customer, which resets it; with null the editor cannot be
        // opened for a new note.
        noteEditorPanel.setCustomer(c);
    }

    @Override
    protected JMenu getPopupMenu(Note resource) {
        JMenu popupMenu = super.getPopupMenu(resource);

        JMenuItem menuItem = new JMenuItem(DELETE_CMD);
        menuItem.addActionListener(e->resourceDeleted(getSelectedResource()));
        popupMenu.add(menuItem);

        menuItem = new JMenuItem(SEEN_CMD);

        // Reads seen_by into a sorted set, adds the logged-in employee and writes the set back
        // joined by commas; "b2,a1" plus c3 becomes "a1,b2,c3", and an id that is already present
        // is not repeated.
        menuItem.addActionListener(ev -> {
            Note n = getSelectedResource();
            VersionModifier vf = serviceManager.getVersionModifier(n.getVersion());
            String seenby = n.getProperty("seen_by");
            Set<String> users;

            if (seenby != null) {
                users = new TreeSet<>(Arrays.asList(seenby.split(",")));
            } else {
                users = new TreeSet<>();
            }

            users.add(serviceManager.getLoggedInEmployee().getId());
            serviceManager.getNoteService().setResourceProperty(n.getId(), "seen_by", String.join(",", users), vf);
        });

        popupMenu.add(menuItem);
        ActionUtil.popupAdd(popupMenu, "showNoteHistoryAction", resource, GuiConstants.showHistory());

        return popupMenu;
    }

    @Override
    protected boolean sortFilter(RowFilter.Entry entry) {
        // The entry identifier is used as the model row index.
        Note n = model.getResource((Integer) entry.getIdentifier());
        boolean seenbyme = NotesTableModel.seenByMe(n, serviceManager.getLoggedInEmployee());

        // Rows seen by the logged-in employee are hidden when "Vis sete" is unchecked, and every
        // row must also pass modifiedSortFilter.
        return (includeSeenByMe.isSelected() || !seenbyme) && modifiedSortFilter(n);
    }

    protected boolean modifiedSortFilter(Note n) {
        // Group rules apply only while filtering is enabled and the user has current groups, and
        // otherwise every note is shown. Under the rules, a note is shown when its customer's
        // group ids share at least one id with the current groups.
        if (enableFiltering) {
            if (!serviceManager.getResourceGroupController().getCurrentGroups().isEmpty()) {
                Customer c = serviceManager.getCustomerService().getResource(n.getResourceId());
                if (c == null) {
                    return true; // note w/o a customer is for everybody
                }

                Set<String> allowedGroups = ResourceGroupUtil.getGroupIds(c);
                if (!Collections.disjoint(allowedGroups, serviceManager.getResourceGroupController().getCurrentGroups())) {
                    return true;
                }

                return false; // do not show this note
            }
        }

        return true;
    }
}
