/*
 * Mirrors everything written to System.out and System.err into a text area while still passing it
 * on to the previous streams. It keeps the area under a configurable line cap and can save its
 * text, with a session header, to a file. The constructor builds the panel, reads the cap,
 * installs a document listener that trims old lines, and swaps in PrintStreams over
 * CustomOutputStream. CustomOutputStream buffers characters until a flush and then appends them on
 * the event thread. createLog and toggleVisiblity keep one shared panel and one frame in static
 * fields, creating them on first use.
 */
package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.attributes.EmployeeLoginID;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * Log panel showing the last messages of System.out and System.err. All messages and
 * exceptions written to these streams will be shown.
 *
 */
public class LogMessageFrame extends JPanel {
    /**
     * Single instance handed out by createLog. The constructor replaces System.out and System.err
     * each time it runs, so going through createLog wraps the streams only once.
     */
    static LogMessageFrame logConsole;
    /**
     * Created on the first toggleVisiblity call and reused afterwards.
     */
    static JFrame f;

    private JCheckBox autoScroll;
    JTextArea textArea;
    JLabel lineCount;
    /**
     * Overwritten from the GUI property in the constructor, so 100 only holds until then; the trim
     * listener reads the current value on every change.
     */
    int maxLines = 100;
    private ServiceManager serviceManager;

    public LogMessageFrame(ServiceManager sm) {
        super(new BorderLayout());
        serviceManager = sm;

        textArea = new JTextArea(50, 10);
        JScrollPane scroll = new JScrollPane(textArea);

        autoScroll = new JCheckBox("Auto-scroll");
        autoScroll.setSelected(true);
        autoScroll.addActionListener(e -> {
            if(autoScroll.isSelected()) {
                // With the caret at the very end, appended text carries it along, so the view
                // follows new output.
                textArea.setCaretPosition(textArea.getDocument().getLength());
            } else {
                // Placing the caret one character before the end leaves it ahead of where text is
                // appended, so new output no longer drags the view down.
                textArea.setCaretPosition(textArea.getDocument().getLength()-1);
            }
        });

        JButton clear = new JButton("Reset");
        clear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                textArea.setText("");
                // Reset also rereads the line cap, picking up a changed property value without
                // rebuilding the panel.
                setMaxLines(serviceManager);
            }
        });

        // Runs before lineCount is created so the label's first text shows the configured cap
        // rather than 100.
        setMaxLines(serviceManager);

        JButton export = new JButton("Gem");
        export.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                exportToFile();
            }
        });

        lineCount = new JLabel(String.format("Lines = %1$10s (max %s)",0,maxLines));
        textArea.getDocument().addDocumentListener(new DocumentListener(){
            public void insertUpdate(DocumentEvent e) {
                // Inserts are routed to the trimming code; removals are ignored, including the
                // removals made by the trimming itself.
                changedUpdate(e);
            }
            public void removeUpdate(DocumentEvent e) {
                // do nothing
            }
            @Override
            public void changedUpdate(DocumentEvent arg0) {
                // Trim the oldest lines once the line limit is exceeded
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run() {
                        // The edit is deferred to the event thread because Swing does not allow a
                        // document to be changed from inside its own listener notification.
                        if(textArea.getLineCount()>maxLines) {
                            try {
                                // Once over the cap, lines are removed from the top until at most
                                // 80% remain; with the default cap of 10000, a 10001st line trims
                                // the area back to 8000 lines.
                                while(textArea.getLineCount()>maxLines*0.8) {
                                    Element root = textArea.getDocument().getDefaultRootElement();
                                    Element first = root.getElement(0);
                                    // Each pass deletes the first line element together with its
                                    // newline, so the next line becomes element 0.
                                    textArea.getDocument().remove(first.getStartOffset(), first.getEndOffset());
                                }
                            } catch (BadLocationException e) {
                                // On a failed removal the area is emptied; the stack trace goes to
                                // System.err, which, when redirected, prints into this same area.
                                textArea.setText("");
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // Runs immediately, before the deferred trim, so the label shows the count that
                // still includes the lines about to be removed.
                lineCount.setText(String.format("Lines: %1$10s  (max %2$s)", textArea.getLineCount(), maxLines));
            }
        });


        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(autoScroll);
        buttons.add(lineCount);
        buttons.add(clear);
        buttons.add(export);

        add(scroll, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // if webRequests-arguments are present then don't show in log
        // if logMessageFrame argument is present, then show this log
        if(System.getProperty("logWebRequests")==null || Boolean.getBoolean("logMessageFrame")) {
            // The old stream is captured before it is replaced so output still reaches it. The
            // true autoflush flag makes println flush, and flushing is what hands buffered text to
            // the text area.
            System.setOut(new PrintStream(new CustomOutputStream(textArea, System.out), true));
            System.setErr(new PrintStream(new CustomOutputStream(textArea, System.err), true));
        }
    }

    /**
     * Asks for a target file, suggesting a name built from the user and the current date-hour. It
     * then writes a header of system, host, release, user and group details, a blank line, and the
     * full log text as UTF-8. Cancelling the dialog writes nothing.
     */
    public void exportToFile() {

        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(new FileNameExtensionFilter("Log files","txt"));
        Employee e = serviceManager.getLoggedInEmployee();
        // Colons are swapped for dashes because file names on Windows may not contain them.
        String date = DateFormatter.formatDateHour(new Date()).replace(":","-");
        String user = EmployeeFactory.getNameWithLogin(e,"admin");
        String filename = String.format("planA_log_%s_%s.txt", user, date);
        fc.setSelectedFile(new File(filename));
        int returnVal = fc.showSaveDialog(null);

        File exportFile = null;

        if (returnVal == JFileChooser.APPROVE_OPTION)
            exportFile = fc.getSelectedFile();

        if(exportFile!=null) {
            List<String> header = new LinkedList<String>();
            header.add("SystemName: " + serviceManager.getGuiProperty("systemName","?"));
            header.add("Host: " + serviceManager.getHost());
            header.add("Release: " + Release.getPresentationVersionName());
            header.add("UserName: " + user);
            // Without a logged-in employee, the login and ID fall back to "admin".
            header.add("UserLogin: " + (e!=null ? new EmployeeLoginID().getAttribute(e) : "admin"));
            header.add("UserID: " + (e!=null ? e.getId() : "admin"));
            header.add("Timestamp: " + date);
            header.add("loginGroups: " + ResourceGroupUtil.getNames(serviceManager.getResourceGroupController().getLoginGroups(),(ResourceProvider) serviceManager.getResourceGroupService(),GuiConstants.getInstance()));
            header.add("loginGroups-IDs: " + String.join(",",serviceManager.getResourceGroupController().getLoginGroups()));
            header.add("focusGroups: " + ResourceGroupUtil.getNames(serviceManager.getResourceGroupController().getCurrentGroups(),(ResourceProvider) serviceManager.getResourceGroupService(),GuiConstants.getInstance()));
            header.add("focusGroups-IDs: " + String.join(",",serviceManager.getResourceGroupController().getCurrentGroups()));
            header.add("");

            try {
                OutputStreamWriter f  = new OutputStreamWriter(new FileOutputStream(exportFile),"UTF-8");
                // The empty last header entry plus the trailing newline leave one blank line
                // between the header and the log text.
                f.write(String.join("\n", header) + "\n");
                f.write(textArea.getText());
                f.close();
            } catch (java.io.IOException ex) {
                // Write errors are only printed; when the streams are redirected, they end up in
                // this log.
                ex.printStackTrace();
            }
        }

    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setMaxLines(ServiceManager serviceManager) {
        // Falls back to "10000" when the property is absent; a non-numeric value makes parseInt
        // throw NumberFormatException.
        setMaxLines(Integer.parseInt(serviceManager.getGuiProperty("LogMessageFram_MaxLines","10000")));
    }

    /**
     * Copies every byte straight to the wrapped original stream and also collects it in a buffer,
     * releasing the buffer to the text area only on flush.
     */
    class CustomOutputStream extends OutputStream {
        private JTextArea textArea;
        private PrintStream original;
        /**
         * StringBuffer is synchronized, so writes from several threads append without corrupting
         * it.
         */
        private StringBuffer chars = new StringBuffer();

        public CustomOutputStream(JTextArea textArea, PrintStream original) {
            this.textArea = textArea;
            this.original = original;
            chars.ensureCapacity(1000);
        }

        @Override
        public void write(int b) throws IOException {
            // Each single byte is appended as one char, mapping bytes one-to-one onto characters.
            original.write(b);
            // redirects data to the text area
            chars.append((char)b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            original.write(b,off,len);
            if (b == null) {
                throw new NullPointerException();
            } else if ((off < 0) || (off > b.length) || (len < 0) ||
                    ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
            // Bytes from this path are decoded with the platform default charset.
            chars.append(new String(b, off, len));
        }
        @Override
        public void write(byte[] b) throws IOException {
            original.write(b);
            chars.append(new String(b));
        }
        @Override
        public void flush() throws IOException {
            original.flush();

            // The buffer is copied and cleared before the deferred append, so text written after
            // this flush starts a new batch instead of being shown twice.
            String s = chars.toString();
            chars.setLength(0);

            // The append runs on the event thread, with the lambda capturing this batch's string.
            SwingUtilities.invokeLater( () -> textArea.append(s));
        }
    }

    /**
     * Builds the panel with the given ServiceManager only on the first call; arguments to later
     * calls are ignored.
     */
    public static LogMessageFrame createLog(ServiceManager serviceManager) {
        if(logConsole==null) {
            logConsole = new LogMessageFrame(serviceManager);
        }
        return logConsole;
    }
    /**
     * The first call builds, packs and shows the frame, and later calls flip its visibility. A
     * JFrame hides on close by default, so a closed log comes back with the next toggle.
     */
    public static void toggleVisiblity(ServiceManager serviceManager) {
        if(f==null) {
            createLog(serviceManager);
            f = new JFrame();
            f.add(logConsole);
            f.pack();
            f.setVisible(true);
        } else {
            f.setVisible(!f.isVisible());
        }
    }
}
