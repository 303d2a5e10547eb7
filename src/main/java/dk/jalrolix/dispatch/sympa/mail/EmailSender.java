/*
 * Builds the addresses, subjects and bodies of mails about service agreements (trips) and starts
 * an external mail client process with them. Each subject and body pattern is read from a
 * ServiceManager GUI property and falls back to the built-in template, so a configured pattern
 * must take the same %s arguments in the same order. For an employee, sendEmailToEmployees finds
 * the trip's rota visit and the route's assigned employee, then sends one mail with accept and
 * reject links and sets the agreement's acknowledged property to pending. For a project,
 * sendEmailToProject(JComponent, ServiceAgreement) gathers every trip sharing the selected trip
 * id, plus their assigned employees, for ProjectEmailDialog, while the other overload mails the
 * customer with a zip file attached. Every mail goes through launchEmailClient, which uses the
 * per-user client settings read once in the constructor.
 */
package dk.jalrolix.dispatch.sympa.mail;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementAcknowledged;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementDays;
import dk.jalrolix.dispatch.sympa.attributes.SympaTripDescription;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Launches the mail client with prepared mails for employees and projects.
 */
public class EmailSender {

    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * Takes the place of each \n in the already encoded body, so a multi-line body still travels
     * inside the single /m argument.
     */
    private static final String NEWLINECODE = "%0D%0A";
    /**
     * Added after the host URL and before the agreement id in getHostUrl to form the
     * acknowledgement link.
     */
    private static final String SYMPA_ACKNOWLEDGEMENTLINK = "/sympa/acknowledgeserviceagreement/";
    /**
     * Client path used only when neither the per-user key nor emailsender_default is set.
     */
    private static final String DEFAULT_EMAILCLIENT = "C:\\Program Files (x86)\\Microsoft Office\\Office16\\outlook.exe";
    /**
     * Shared by the static getStartDate and getEndDate helpers.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("dd/MM yyyy");
    private static final String EMPLOYEE_MAIL_BODY_PROPERTY_ID = "employeeemailbody";
    private static final String EMPLOYEE_MAIL_SUBJECT_PROPERTY_ID = "employeeemailsubject";
    private static final String PROJECT_MAIL_BODY_PROPERTY_ID = "projectemailbody";
    private static final String PROJECT_MAIL_SUBJECT_PROPERTY_ID = "projectemailsubject";
    private static final String EMPLOYEE_MAIL_SUBJECT_TEMPLATE = "Ny tur for projektet %s";
    /**
     * Takes seven values in this order: first name, accept link, reject link, project, start date,
     * end date and the qualifications line, which is exactly what getEmployeeMailBody passes.
     */
    private static final String EMPLOYEE_MAIL_BODY_TEMPLATE
            = "Hej %s\n" +
            "\n" +
            "Bekræft venligst nedenstående tur ved at klikke på dette link:\n" +
            "\n" +
            "%s\n" +
            "\n" +
            "Du kan afvise turen ved at klikke her:\n" +
            "\n" +
            "%s\n" +
            "\n" +
            "Projekt: %s\n" +
            "Startdato: %s\n" +
            "Slutdato: %s\n" +
            "%s\n";
    private static final String PROJECT_MAIL_SUBJECT_TEMPLATE = "Certificates for the trip %s";
    /**
     * Takes the customer name, the customer's projectname property and the customer's full name,
     * in that order, as passed by getProjectEmailBody.
     */
    private static final String PROJECT_MAIL_BODY_TEMPLATE
            = "Dear %s,\n" +
            "\n" +
            "Please find attached a zip file containing relevant certificates for the trip %s under the project %s.\n" +
            "\n" +
            "Best regards\n" +
            "Acme Lifting Services";

    /**
     * When true, the wrapper and the client path are joined into one string and the whole command
     * line is passed to exec as a single element.
     */
    private final boolean windowsExecCompact;
    /**
     * Optional wrapper command placed before the client path; a blank value starts the client
     * directly.
     */
    private final String windowsExecPath_default, windowsExecPath;
    private final String outlookPath_default;
    /**
     * Candidate client paths in priority order; launchEmailClient uses the first one that exists
     * on disk.
     */
    private final List<String> outlookPaths;
    private ServiceManager sm;

    public EmailSender(ServiceManager sm)
    {
        this.sm = sm;
        // The full name, or "admin" when nobody is logged in, becomes the suffix of the per-user
        // property keys.
        String id = getLoggedInEmployee();

        windowsExecCompact = Boolean.parseBoolean(sm.getGuiProperty("emailExecCompact", Boolean.FALSE.toString()));
        windowsExecPath_default = sm.getGuiProperty("emailexec_default", "");
        // Lookup order is the per-user key, then the shared default, then empty, which means no
        // wrapper.
        windowsExecPath = sm.getGuiProperty("emailexec_" + id, windowsExecPath_default);
        outlookPath_default = sm.getGuiProperty("emailsender_default", DEFAULT_EMAILCLIENT);
        // The setting may hold several paths, one per line: blank lines are dropped and the rest
        // trimmed, so "a\n\n b " yields [a, b].
        outlookPaths = Stream.of((sm.getGuiProperty("emailsender_" + id, outlookPath_default)).split("\n")) // key depends on logged in user
                .filter(s -> !s.isBlank())
                .map(String::trim)
                .toList();
    }

    /**
     * Get the full name of the logged in employee
     * in order to choose a specific path for this
     * employee
     *
     * @return the logged in employee's full name
     */
    protected String getLoggedInEmployee() {
        Employee e = sm.getLoggedInEmployee();
        // With no logged-in employee, keys such as emailsender_admin are read instead.
        return e != null ? e.getFullName() : "admin";
    }

    protected void sendEmailToProject(ServiceAgreement sa, String zipFilePath) {
        String adr = getProjectEmailAdr(sa);
        String subject = getProjectEmailSubject(sa);
        String body = getProjectEmailBody(sa);
        // The zip path is passed to the client as an attachment.
        launchEmailClient(adr, subject, body, zipFilePath);
    }

    //<editor-fold defaultstate="collapsed" desc="Project email body">
    protected String getProjectEmailAdr(ServiceAgreement sa) {
        String email = sa.getCustomer().getProperty("Email");
        // The trailing semicolon separates addresses; if the customer has no Email property, only
        // ";" is passed.
        return email != null ? email + ";" : ";";
    }

    protected String getProjectEmailSubject(ServiceAgreement sa) {
        String pattern = sm.getGuiProperty(PROJECT_MAIL_SUBJECT_PROPERTY_ID, PROJECT_MAIL_SUBJECT_TEMPLATE);
        return String.format(pattern, sa.getDescription());
    }

    private String getProjectEmailBody(ServiceAgreement sa) {
        String customer = sa.getCustomer().getProperty("Kundenavn");
        // Fallback greeting name used when the customer has no Kundenavn property.
        customer = customer != null? customer : "kunde";
        String pattern = sm.getGuiProperty(PROJECT_MAIL_BODY_PROPERTY_ID, PROJECT_MAIL_BODY_TEMPLATE);
        return String.format(pattern,
                customer,
                sa.getCustomer().getProperty("projectname"),
                sa.getCustomer().getFullName()
        );
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Employee assignments">
    private Map<String, Employee> getAssignedEmployees(ServiceAgreement sa)
    {
        // Resolves the trip id and then every agreement of the same customer with that id, so the
        // map covers the whole trip and not only sa.
        String originalTripId = TripUtil.getTrip(sa);
        List<ServiceAgreement> trips = new TripUtil(sm.getServiceAgreementService()).getServiceAgreementByTrip(originalTripId, sa.getCustomerId());

        // Each trip goes from rota visit to day route header to assigned employee; trips with no
        // visit or no employee are skipped, and an employee on several trips is kept once under
        // the first value.
        return trips.stream()
                .map(t -> TripUtil.getTripAssignment(sm.getRota(), t.getId()))
                .filter(Objects::nonNull)
                .map(rv -> sm.getDayRouteService().getDayRouteHeader(rv.getRoute(), rv.getAnchorDate()))
                .map(DayRouteHeader::getAssignedEmployee)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(AbstractResource::getId, e -> e, (a, b) -> a));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Employee email body">

    /**
     * Sends an email to the employee assigned to the route of the
     * rota visit associated with the given serviceAgreement.
     *
     * @param sa
     */
    public void sendEmailToEmployees(ServiceAgreement sa) {
        // A null agreement ends silently, with no mail and no state change.
        if (sa == null) {
            return;
        }

        // find assigned employee on the routes through associated rotavists:
        RotaVisit rv = TripUtil.getTripAssignment(sm.getRota(), sa.getId());
        // A trip not placed on the rota gets no mail and keeps its acknowledged state.
        if (rv == null) {
            return;
        }
        Set<String> employeeIds = new HashSet<>();
        String routeId = rv.getRoute();
        DayRouteHeader dayRoute = sm.getDayRouteService().getDayRouteHeader(routeId, rv.getAnchorDate());
        // Only the single employee assigned to the visit's route is mailed; with none assigned,
        // nothing is sent and the state is left unchanged.
        Employee emp = dayRoute.getAssignedEmployee();
        if (emp != null && !employeeIds.contains(emp.getId())) {
            employeeIds.add(emp.getId());
            sendEmailToEmployee(emp, rv, sa);
        }
    }

    protected void sendEmailToEmployee(Employee e, RotaVisit v, ServiceAgreement sa) {
        // The trip description attribute is used both in the subject and inside the body.
        String project = new SympaTripDescription(sm.getActivityTypeService()).getAttribute(sa).toString();
        String subject = getEmployeeMailSubject(project);
        String body = getEmployeeMailBody(v, sa, e, project);
        String adr = getEmployeeMailAdr(e);
        // Employee mails carry no attachment.
        launchEmailClient(adr, subject, body, null);

        // mark the serviceAgreement as pending acknowledgement:
        String ack = ServiceAgreementAcknowledged.States.pending.name();
        // launchEmailClient reports its own problems and returns normally, so this update runs
        // whether or not the client was started.
        VersionModifier versionModifier = sm.getVersionModifier(sa.getVersion());
        try {
            sm.getServiceAgreementService().setResourceProperty(sa.getId(), "acknowledged", ack , versionModifier);
        } catch (Exception e1) {
            // Only logged: the mail has already been handed to the client at this point.
            log.log(Level.WARNING, "Could not update serviceVisit acknowledge", e1);
        }

    }

    protected String getEmployeeMailSubject(String project)
    {
        String pattern = sm.getGuiProperty(EMPLOYEE_MAIL_SUBJECT_PROPERTY_ID, EMPLOYEE_MAIL_SUBJECT_TEMPLATE);
        return String.format(pattern, project);
    }

    protected String getEmployeeMailBody(RotaVisit v, ServiceAgreement sa, Employee e,String project)
    {
        // Without a visit the trip is treated as starting today.
        LocalDate anchordate = v != null? v.getAnchorDate() : LocalDate.now();
        int days = ServiceAgreementDays.getDays(sa);
        // The end date is inclusive: a 3-day trip anchored on day D ends on D+2, and 0 or 1 days
        // both end on D.
        LocalDate enddate = anchordate != null? anchordate.plusDays(Math.max(0,days-1)) : null; // because all the days are included!
        String linkurl = getHostUrl(sa);
        // %26 is the encoded '&' from encodeMailValue, so the parameter stays inside the link
        // after the base link's encoded '?' instead of being taken as a new mail parameter.
        String acceptlink = linkurl + "%26acknowledged=acknowledged";
        String rejectlink = linkurl + "%26acknowledged=rejected";

        String qualifications = getQualifications(sa);

        String pattern = sm.getGuiProperty(EMPLOYEE_MAIL_BODY_PROPERTY_ID, EMPLOYEE_MAIL_BODY_TEMPLATE);
        // The greeting uses only the first word of the employee's full name.
        return String.format(pattern,
                e.getFullName().split(" ")[0],
                acceptlink,
                rejectlink,
                project,
                LocaleTerms.dateToString(anchordate),
                enddate != null ? LocaleTerms.dateToString(enddate)  : "?",
                qualifications
        );
    }

    private String getQualifications(ServiceAgreement sa )
    {
        // Each needed qualification is rendered together with its resource from the qualification
        // service, and the results are joined with ", ".
        String s =  QualificationUtil.getNeededQualifications(sa).stream()
                .map(qr -> QualificationReference.toString(sm.getQualificationService().getResource(qr.getReferenceId()), qr))
                .collect(Collectors.joining(", "));

        // With no needed qualifications the last body line is left empty rather than showing a
        // bare label.
        return s.isEmpty() ? "" : GuiConstants.neededQualifications() + ": " + s;
    }
    //</editor-fold>

    private String getHostUrl(ServiceAgreement sa)
    {
        // Gives host + path + agreement id + the encoded "?format=text/html"; callers append the
        // encoded acknowledged parameter.
        return sm.getHost().toString() + SYMPA_ACKNOWLEDGEMENTLINK + sa.getId() +
                "%3Fformat=text/html";
    }

    private String getEmployeeMailAdr(Employee e)
    {
        String adr =  e.getProperty("Email");
        if (adr != null) {
            // Same "; " address separator as in the project mail; a missing Email gives an empty
            // address field.
            return adr+ "; ";
        }
        return "";
    }

    protected static String getEndDate(ServiceAgreement sa)
    {
        // Open-ended agreements show the word "Ukendt" in place of a date.
        return sa.getEndDate() != null?
                format.format(TimeUtility.asDate(sa.getEndDate())) :
                "Ukendt";// null if open ended..
    }

    protected static String getStartDate(ServiceAgreement sa)
    {
        return format.format(TimeUtility.asDate(sa.getStartDate()));
    }

    //<editor-fold defaultstate="collapsed" desc="ProjectEmailDialog">

    /**
     * Opens the project email dialog for the selected trip and all trips
     * sharing its trip id.
     */
    public void sendEmailToProject(JComponent owner, ServiceAgreement selectedTrip) {
        // A trip without a trip id opens no dialog.
        String selectedTripId = TripUtil.getTrip(selectedTrip);
        if (selectedTripId != null) {
            // collect employees assigned to any trip:
            Map<String,Employee> employees = getAssignedEmployees(selectedTrip);

            // collect all trips with the same id of the selected one:
            List<ServiceAgreement> tripsWithSameId = new ArrayList<>();
            tripsWithSameId.add(selectedTrip);

            // add employees and trips to the collection above:
            Customer project = selectedTrip.getCustomer();
            // Scans every agreement of the customer and keeps those whose "trip" property equals
            // the selected id, skipping the selected one because it is already in the list.
            List<ServiceAgreement> trips = sm.getServiceAgreementService().getResourcesBySource(Customer.class, project.getId());
            for (ServiceAgreement trip : trips) {
                if (    selectedTripId.equals(trip.getProperty("trip"))
                     && ! selectedTrip.getId().equals(trip.getId()))
                {
                    tripsWithSameId.add(trip);
                    // Merges by employee id, so an employee found through several trips still
                    // appears once.
                    employees.putAll(getAssignedEmployees(trip));
                }
            }

            // The dialog receives this sender so it can call back into it for the project mail.
            new ProjectEmailDialog(owner, this, sm, tripsWithSameId, employees);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Launching email client">
    protected void launchEmailClient(String emails, String subject, String body, String ap)
    {
        // CREATE THE EMAIL

        Optional<String> path = outlookPaths.stream()
                .filter(p -> (new File(p)).exists())
                .findFirst();
        // When no configured path exists, the paths that were tried are logged and shown to the
        // user, and no process is started.
        if (path.isEmpty()) {
            log.log(Level.SEVERE, "Could not find path to mail client: " + String.join(" | ", outlookPaths));
            JOptionPane.showMessageDialog(null,
                    "Der er ikke indtastet en brugbar sti til dit mailprogram:\n\n" + String.join("\n",outlookPaths),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Values are encoded before \n is replaced, so the %0D%0A sequences are added as they are.
        String myBody = encodeMailValue(body).replace("\n", NEWLINECODE);
        String myEmails = encodeMailValue(emails);
        String mySubject = encodeMailValue(subject);
        List<String> arguments = new LinkedList<>();
        // Three command shapes: the client alone; in compact mode, wrapper plus quoted path as one
        // string, e.g. cmd "C:\x\client.exe"; otherwise wrapper and path as separate arguments.
        if (windowsExecPath.isBlank()) {
            arguments.add(path.get());
        } else if (windowsExecCompact) {
            arguments.add(windowsExecPath + " \"" + path.get() + "\"");
        } else {
            arguments.add(windowsExecPath);
            arguments.add(path.get());
        }
        // Client switches requesting a new mail item.
        arguments.addAll(List.of("/c", "ipm.note"));

        if (ap != null) {
            // The attachment switch is added only for project mails.
            arguments.addAll(List.of("/a", ap));
        }

        // The /m value has a mailto-like form of addresses, then ?cc=, a fixed bcc, subject and
        // body joined by '&'; encoding the values keeps any '&' or '?' inside them from splitting
        // these parameters.
        arguments.addAll(List.of("/m", myEmails + "?cc=;&bcc=planner@company.example; &subject=" + mySubject + "&body=" + myBody));
        // The joined string is used for logging and as the single command in compact mode.
        String s = String.join(" ", arguments);

        try {
            if (windowsExecCompact) {
                log.log(Level.INFO, "Launch mail using compact: " + s);
                Runtime.getRuntime().exec(new String[]{s});
            } else {
                log.log(Level.INFO, "Launch mail using array: " + s);
                // In array form each element reaches the process as its own argument.
                Runtime.getRuntime().exec(arguments.toArray(new String[0]));
            }
        } catch (IOException e) {
            // A failed start is logged and reported in a dialog; nothing is thrown to the caller.
            log.log(Level.SEVERE, "Could not execute mail client using: " + s, e);
            JOptionPane.showMessageDialog(null,
                    "Der opstod et problem og din email blev ikke sendt:\n\n" + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Percent-encodes the characters that would otherwise end the mail
     * argument or start a new mail parameter; the mail client decodes them.
     */
    private static String encodeMailValue(String value) {
        // A null value becomes empty, so a missing subject or address still produces a valid
        // argument.
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Each listed character becomes its %XX code and every other character, including '%', is
        // copied unchanged, e.g. "A&B?" gives "A%26B%3F".
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': sb.append("%22"); break;
                case '&': sb.append("%26"); break;
                case '?': sb.append("%3F"); break;
                case '<': sb.append("%3C"); break;
                case '>': sb.append("%3E"); break;
                case '|': sb.append("%7C"); break;
                case '^': sb.append("%5E"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    //</editor-fold>
}
