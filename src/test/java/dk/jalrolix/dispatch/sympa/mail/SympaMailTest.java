/*
 * Runs the client's two mail senders on trip 1 and checks what reached the mail program through
 * the log it writes. calls splits that log into one argument list per finished call. nextCall
 * waits for the first call after a count taken beforehand, so each test reads only its own call.
 * The project mail goes through a dialog that is driven on the Swing event thread. The class is
 * skipped without a display.
 */
package dk.jalrolix.dispatch.sympa.mail;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.sympa.gui.SympaClient;
import dk.jalrolix.dispatch.webservices.utils.ServiceAgreementJSONUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The Sympa client's two mail jobs on the server's data, handing the mail program named by the
 * setting emailsender_default (the stand-in stubs/mailprogram/mailprogram, which records its
 * arguments and keeps the attached zip) what they computed.
 */
class SympaMailTest {

    private static SympaClient c;

    @BeforeAll
    static void startClient() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        c = SympaClient.get();
    }

    /** Trip 1 as the client holds it. */
    private static ServiceAgreement trip() {
        // Looked up by id through the client's service agreement service rather than taken from
        // c.trip1 itself.
        return c.sm.getServiceAgreementService().getResource(c.trip1.getId());
    }

    /** The arguments of each call of the mail program so far. */
    private static List<List<String>> calls() throws Exception {
        List<List<String>> calls = new ArrayList<>();
        List<String> call = new ArrayList<>();
        // A missing log reads as no calls. Each "--" line closes one call, and lines after the
        // last "--" are dropped, so a call still being written isn't counted.
        for (String line : Files.exists(c.mailLog) ? Files.readAllLines(c.mailLog) : List.<String>of()) {
            if (line.equals("--")) {
                calls.add(call);
                call = new ArrayList<>();
            } else {
                call.add(line);
            }
        }
        return calls;
    }

    private static List<String> nextCall(int before) throws Exception {
        return waitFor(() -> {
            try {
                List<List<String>> calls = calls();
                // Index before is the first call made after the count: with 3 calls logged earlier
                // it is the fourth, at index 3. The supplier gives null until that call exists.
                return calls.size() > before ? calls.get(before) : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void mailToEmployeesHandsTheMailProgramTheAssignedEmployeesAddressAndTheTripsLinks() throws Exception {
        int before = calls().size();

        new EmailSender(c.sm).sendEmailToEmployees(trip());

        List<String> args = nextCall(before);
        // The mail program gets /c ipm.note /m, then the whole mail as a single argument: the
        // address, an empty cc, the bcc, and the subject.
        assertEquals(List.of("/c", "ipm.note", "/m"), args.subList(0, 3));
        String mail = args.get(3);
        assertTrue(mail.startsWith("jens@example.dk; ?cc=;&bcc=planner@company.example; &subject=Ny tur for projektet "), mail);
        // Inside the mail, the link's own ? and & appear as %3F and %26, unlike the bare ? and &
        // that separate the mail's fields. One link ends in acknowledged and one in rejected.
        String link = c.server.base + "/sympa/acknowledgeserviceagreement/" + c.trip1.getId() + "%3Fformat=text/html%26acknowledged=";
        assertTrue(mail.contains(link + "acknowledged") && mail.contains(link + "rejected"), mail);
        // Sending also sets the agreement's acknowledged property on the server to pending; the
        // supplier gives null until it reads so.
        assertEquals("pending", waitFor(() -> {
            try {
                String ack = new ServiceAgreementJSONUtil(null, null).getPropertiesFromJSON(
                        c.server.get("/resources/serviceagreement/ids/" + c.trip1.getId())).get("acknowledged");
                return "pending".equals(ack) ? ack : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    @Test
    void projectMailHandsTheMailProgramTheProjectsAddressAndTheAssignedEmployeesCertificatesZipped() throws Exception {
        int before = calls().size();

        // invokeLater returns at once, so this thread can search for the ProjectEmailDialog while
        // the event thread opens it.
        SwingUtilities.invokeLater(() -> new EmailSender(c.sm).sendEmailToProject(c.frame.getRootPane(), trip()));
        Window dialog = waitFor(() -> window(w -> w instanceof ProjectEmailDialog));
        SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "Send mail".equals(b.getText())).doClick());

        List<String> args = nextCall(before);
        // Here the address is followed by ;?cc=; with no space, unlike the employee mail.
        assertTrue(args.get(args.indexOf("/m") + 1).startsWith("projekt@havn.example;?cc=;"), args.toString());
        // The zip is named after the count of logged calls that carry /a, this one included. If it
        // is the first such call, the name is attachment-1.zip beside the mail log. count() gives
        // a long, hence the cast.
        File zip = c.mailLog.resolveSibling("attachment-" + (int) calls().stream().filter(a -> a.contains("/a")).count() + ".zip").toFile();
        try (ZipFile z = new ZipFile(zip)) {
            for (String[] e : new String[][] {{"Jens Hansen", "jens-kran.pdf", "Jens' bevis"}, {"Mette Larsen", "mette-kran.pdf", "Mettes bevis"}}) {
                // Each row gives the employee's name, the file and its expected content; the entry
                // path joins certificates, name and file with the platform separator.
                String entry = String.join(File.separator, "certificates", e[0], e[1]);
                assertEquals(e[2], new String(z.getInputStream(z.getEntry(entry)).readAllBytes()), entry);
            }
            // Exactly two entries, so only the two certificates were zipped.
            assertEquals(2, z.size());
        }
    }
}
