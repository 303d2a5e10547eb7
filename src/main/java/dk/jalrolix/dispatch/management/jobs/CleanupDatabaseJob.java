/*
 * Purges old history from the visit calendar, rota, user and note stores, then brings user
 * accounts in line with their employee records. execute runs the four cleanups in a fixed order.
 * Each runs in its own try block, so a failure in one is logged and the next still runs. Each
 * cleanup turns a day count from the shared Properties into a cut-off counted back from now and
 * passes it to the matching service's history cleanup. The user cleanup then also walks every
 * user. The static methods take their services as parameters, so they can be called without a job
 * context.
 */
package dk.jalrolix.dispatch.management.jobs;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.management.Properties;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupDatabaseJob extends TenantJob {

    private static final Logger log = Logger.getLogger(CleanupDatabaseJob.class.getName());

    @Override
    public void execute(JobResourceServiceManager serviceProvider) {
        log.info("Executing scheduled job start: " + this.getClass().getSimpleName());
        // One Properties wrapper is built before the try blocks and shared by all four cleanups;
        // an exception while building it is not caught and stops the whole run.
        Properties properties = new Properties(serviceProvider.getService(PropertyService.class));
        try {
            RouteCalendar calendarService = serviceProvider.getService(RouteCalendar.class);
            cleanupVisitDatabase(calendarService, properties);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Cleanup servicevisits failed", ex);
        }
        try {
            Rota rotaService = serviceProvider.getService(Rota.class);
            cleanupRotaDatabase(rotaService, properties);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Cleanup rotavisits failed", ex);
        }
        try {
            UserAuthenticationService userService = serviceProvider.getService(UserAuthenticationService.class);
            EmployeeService employeeService = serviceProvider.getService(EmployeeService.class);
            cleanupUserDatabase(userService, employeeService, properties);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Cleanup user data failed", ex);
        }
        try {
            NoteService noteService = serviceProvider.getService(NoteService.class);
            cleanupNoteDatabase(noteService, properties);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Cleanup user data failed", ex);
        }
        log.info("Executing scheduled job end: " + this.getClass().getSimpleName());
    }

    /**
     * Removes calendar history older than the configured day count, but never less than 61 days
     * back; for example a setting of 30 gives a cut-off 61 days before now, while 90 gives 90.
     */
    public static void cleanupVisitDatabase(RouteCalendar calendar, Properties properties) {
        int days = properties.getVisitCleanupDatabaseBeforeDays();
        days = Math.max(61, days);
        GregorianCalendar gc = new GregorianCalendar();
        // Subtracting DAY_OF_YEAR rolls back across a year boundary as needed, keeping the current
        // time of day N days earlier.
        gc.add(GregorianCalendar.DAY_OF_YEAR, -days);
        Date until = gc.getTime();
        log.info("Cleanup servicevisits until: " + until);
        calendar.cleanupHistory(until);
    }

    /**
     * Uses the same visit day count and the same 61-day floor as cleanupVisitDatabase, so rota and
     * calendar history are cut at the same point.
     */
    public static void cleanupRotaDatabase(Rota rota, Properties properties) {
        int days = properties.getVisitCleanupDatabaseBeforeDays();
        days = Math.max(61, days);
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(GregorianCalendar.DAY_OF_YEAR, -days);
        Date until = gc.getTime();
        log.info("Cleanup rotavisits until: " + until);
        rota.cleanupHistory(until);
    }

    /**
     * Trims user history with a floor of one day, then checks each user against the employee found
     * by the user's external system id.
     */
    public static void cleanupUserDatabase(UserAuthenticationService userService, EmployeeService employeeService,
            Properties properties) {
        int days = properties.getUserCleanupDatabaseBeforeDays();
        days = Math.max(1, days);
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(GregorianCalendar.DAY_OF_YEAR, -days);
        Date until = gc.getTime();
        log.info("Cleanup user data until: " + until);
        userService.cleanupUserHistory(until);
        log.info("Cleanup user access data");
        // The activate and deactivate checks exclude each other because they test opposite
        // employee states; the deleted check runs after them, so a user may first be updated and
        // then removed in the same pass.
        for (User user : userService.getUsers()) {
            // ofNullable turns a missing employee into an empty Optional, which sends the user to
            // the deletion branch below.
            Optional<Employee> employee = Optional.ofNullable(employeeService.getResource(user.getExternalSystemId()));
            if (employee.isPresent()) {
                log.info("Checking user " + user.getId());
                if (employee.get().isActive() && user.getState() == User.State.INACTIVE) {
                    log.warning("Found active employee with inactive user, activating user. employee=" + employee.get().getId() + " user=" + user.getId());
                    user.setState(User.State.ACTIVE);
                    userService.updateUser(user);
                }
                if (!employee.get().isActive() && user.getState() == User.State.ACTIVE) {
                    log.warning("Found inactive employee with active user, deactivating user. employee=" + employee.get().getId() + " user=" + user.getId());
                    user.setState(User.State.INACTIVE);
                    userService.updateUser(user);
                }
                if (employee.get().getVersion().isDeleted()) {
                    log.warning("Found deleted employee with user, deleting user. employee=" + employee.get().getId() + " user=" + user.getId() + " userState=" + user.getState());
                    userService.deleteUser(user.getId());
                }
            } else {
                // A user with id "admin" is kept when it has no matching employee; every other
                // unmatched user is deleted.
                if (!"admin".equals(user.getId())) {
                    log.warning("No employee found for user, deleting user=" + user.getId());
                    userService.deleteUser(user.getId());
                }
            }
        }
    }

    /**
     * Note history uses its own day count with a floor of one day, so a zero or negative setting
     * becomes a cut-off one day before now.
     */
    public static void cleanupNoteDatabase(NoteService noteService, Properties properties) {
        int days = properties.getNoteCleanupDatabaseBeforeDays();
        days = Math.max(1, days);
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(GregorianCalendar.DAY_OF_YEAR, -days);
        Date until = gc.getTime();
        log.info("Cleanup note data until: " + until);
        noteService.cleanupHistory(until);
    }

}
