/*
 * Shows one customer note at a time and lets the user write a new note or update the loaded one.
 * The panel moves between three states: reset (read-only placeholder text, grey background,
 * controls disabled, current null), viewing a note loaded by set, and editing once a click on the
 * text area calls enableEdit. On submit the listener builds a Note from the form fields and stores
 * it through the note service, under either the loaded note's id and version or a fresh UUID, and
 * then returns to the reset state.
 */
package dk.jalrolix.dispatch.gui.notes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteFactory;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Date;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

/**
 * This is a panel for viewing, creating and editing notes
 *
 */
public class NoteEditorPanel extends JPanel {
    private final ThreadLocalSimpleDateFormat formatter = new ThreadLocalSimpleDateFormat(GuiConstants.dateMonthYearFormat() + " HH:mm");
    private ServiceManager serviceManager;
    private JButton cancelButton = new JButton("Fortryd");
    private JButton sumbitButton = new JButton("Opret");
    /**
     * Customer a new note is filed under, set by setCustomer or replaced by the customer of a note
     * loaded through set; the submit listener does nothing while it is null.
     */
    private Customer customer;
    private EmployeeComboBox editor;
    private JLabel dateCreated = new JLabel();
    private AttributeDate dateExpire;
    private JTextArea textArea = new JTextArea();
    /**
     * Note being viewed or updated; null means the next submit creates a new note.
     */
    private Note current;

    /**
     *  Create the panel.
     */
    public NoteEditorPanel(ServiceManager serviceManager) {
        super(new BorderLayout());
        this.serviceManager = serviceManager;

        JPanel header = new JPanel(new SpringLayout());
        header.add(new JLabel("Skrevet af:"));
        editor = new EmployeeComboBox(serviceManager, true);
        header.add(editor);

        header.add(new JLabel("Oprettet:"));
        header.add(dateCreated);

        dateExpire = new AttributeDate();
        dateExpire.setDate((LocalDate) null);
        header.add(new JLabel("Udløber:"));
        header.add(dateExpire);

        // Lays the six header components out as 3 rows of label and field pairs, with 6 pixel
        // margins and gaps.
        SpringUtilities.makeCompactGrid(header, //
                3, 2, 6, 6, 6, 6);

        JPanel p = new JPanel(new BorderLayout());

        p.add(cancelButton, BorderLayout.NORTH);
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e){
                reset();
            }
        });

        p.add(sumbitButton, BorderLayout.SOUTH);
        // listener is a field initializer, so it is already assigned when the constructor body
        // reaches this line.
        sumbitButton.addActionListener(listener);

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(700, 100));

        add(header, BorderLayout.WEST);
        add(scrollPane, BorderLayout.CENTER);
        add(p, BorderLayout.EAST);

        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks open the editor only when there is a customer to file a new note under or
                // a loaded note to update.
                if (customer != null || current != null) {
                    enableEdit();
                }
            }
        });

        // Puts the panel into its initial read-only state; this must come after editor and
        // dateExpire exist because reset uses them.
        reset();
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
        // Switching customer discards any note being viewed or typed.
        reset();
    }

    public void enableEdit() {
        // The guard keeps a second click from wiping text the user is already typing.
        if (!textArea.isEditable()) {
            if (current == null) {
                // new note
                textArea.setText("");
                editor.setSelectedItem(serviceManager.getLoggedInEmployee());
                dateCreated.setText(formatter.format(new Date()));

                // The expiry default comes from the notes feature setting and is 7 days when
                // unset, so with the default a note written today expires a week from today.
                Integer expireAfter = serviceManager.getPropertyService().getFeatureMonitor("notes").
                        getInteger("expireAfterDays",7);

                dateExpire.setDate(LocalDate.now().plusDays(expireAfter));
            }

            // Replaces the grey background set by reset so the area looks editable.
            textArea.setBackground(editor.getBackground());
            textArea.setEditable(true);
            textArea.getCaret().setVisible(true);
            editor.setEnabled(true);
            dateExpire.setEnabled(true);
            sumbitButton.setEnabled(true);
            cancelButton.setEnabled(true);
        }
    }

    /**
     * Clears the loaded note, shows the placeholder and disables every control; the cancel button
     * calls it, and so does the listener after each submit.
     */
    public void reset() {
        current = null;

        editor.setSelectedResource(null);
        editor.setEnabled(false);
        dateCreated.setText("");
        dateExpire.setDate((LocalDate) null);
        dateExpire.setEnabled(false);
        textArea.setText("<klik for at oprette en ny besked>");
        textArea.setBackground(Color.LIGHT_GRAY);
        textArea.setEditable(false);
        sumbitButton.setText("Opret");
        sumbitButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    public void set(Note n) {
        Note previous = current; // save in a temporary variable since reset will set to null
        // Reselecting the same note object returns early, so the view and any edits in progress
        // are kept.
        if (previous == n) {
            return;
        }

        reset();

        current = n;
        textArea.setText(n.getNote());
        textArea.setCaretPosition(0);
        invalidate();

        // The customer is taken from the note, so a later submit files the update under the note's
        // own customer.
        customer = serviceManager.
                getCustomerService().
                getResource(n.getResourceId());

        dateCreated.setText(formatter.format(n.getCreated()));
        dateExpire.setDate(n.getExpire());

        // The author is looked up from the note's editor property, which the submit listener
        // writes.
        Employee e = serviceManager.
                getEmployeeService().
                getResource(n.getProperty("editor"));

        editor.setSelectedItem(e);

        // Only the button label changes here; the text stays read-only until the user clicks it.
        sumbitButton.setText("Opdater");
    }

    private ActionListener listener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (customer == null) {
                return;
            }

            // editor and seen_by are both set to the selected author, so the rebuilt note's
            // seen_by holds only that author.
            TreeMap<String, String> prop = new TreeMap<String, String>();
            String id = editor.getSelectedResource().getId();
            prop.put("editor", id);
            prop.put("seen_by", id);

            if (current != null) {
                // An update keeps the original id, creation time and version, and takes its
                // VersionModifier from that version.
                VersionModifier vm = serviceManager.getVersionModifier(current.getVersion());
                Note note = NoteFactory.createNote(current.getId(), customer.getId(), current.getCreated(),
                        dateExpire.getDate(), textArea.getText().trim(), prop, current.getVersion());

                serviceManager.getNoteService().setResource(note, vm);
            } else {
                // A new note gets a random UUID, the current time as its creation date, and the
                // null version.
                VersionModifier vm = serviceManager.getVersionModifier();
                String noteID = UUID.randomUUID().toString();
                Note note = NoteFactory.createNote(noteID, customer.getId(), new Date(), dateExpire.getDate(),
                        textArea.getText().trim(), prop, Version.getNullVersion());

                serviceManager.getNoteService().setResource(note, vm);
            }

            // Returning to the reset state also clears current, so the next submit starts a new
            // note.
            reset();
        }
    };
}
