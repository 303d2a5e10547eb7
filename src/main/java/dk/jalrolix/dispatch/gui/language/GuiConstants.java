/*
 * Turns translation keys, enum states and validation violations into user-facing text for the GUI.
 * Every lookup goes through one shared static Translator, which initializeInstance installs and
 * which must be set before any label method runs, because myTranslate uses it directly. Most
 * methods pass a fixed key to myTranslate. A few fill "{n}" placeholders, build keys from their
 * arguments, or cache translated enum states in EnumMaps the first time a state is asked for. The
 * singleton instance adapts this static API to AttributeTranslater, choosing the text by the
 * runtime type of the object it is given.
 */
package dk.jalrolix.dispatch.gui.language;

import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.invoice.attributes.InvoiceVisitLifecycleState;
import dk.jalrolix.dispatch.language.GuiTranslator;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.relation.TimeRelationSlot;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Holds no per-instance state: every field is static, so the single instance and direct static
 * calls share the same translator, formatter and state caches.
 */
public class GuiConstants implements AttributeTranslater {

    /**
     * Created eagerly when the class loads, whether or not a translator has been installed yet;
     * getInstance hands out this object.
     */
    protected static GuiConstants instance = new GuiConstants();
    /**
     * Set by either initializeInstance overload and read by myTranslate and
     * getPlanningCommandDescription. It stays null until then, so a label lookup made before
     * initialization throws NullPointerException.
     */
    protected static Translator translator;

    /**
     * Builds a GuiTranslator only on the first call. Later calls return the existing translator
     * and ignore their locale and propertyService arguments. The synchronized modifier keeps two
     * threads from each building one.
     */
    public static synchronized Translator initializeInstance(String locale, PropertyService propertyService) {
        if (translator == null)
            translator = new GuiTranslator(locale, propertyService);
        return translator;
    }

    /**
     * Replaces the translator unconditionally, even one built by the other overload, and does so
     * without that overload's lock. Strings already cached in the state maps, and the date pattern
     * already captured by getFormatter, keep the earlier translator's text.
     */
    public static void initializeInstance(Translator instance) {
        translator = instance;

    }

    /**
     * Returns the eagerly created singleton; callers that need the AttributeTranslater view use
     * this rather than constructing their own.
     */
    public static GuiConstants getInstance() {
        return instance;
    }

    @Override
    public String translate(Object ps) {
        // This bang-wrapped value is what comes back when a branch throws before assigning. Before
        // a translator is installed, translate("OK") returns "!OK!" because myTranslate throws and
        // the exception is caught. A null ps matches no instanceof test, ps.toString() throws, and
        // the result is "!null!".
        String s = "!" + ps + "!";
        try {
            if (ps instanceof VisitLifeCycleState)
                s = visitState((VisitLifeCycleState) ps);
            else if (ps instanceof VisitCancelledState)
                s = visitCancelledState((VisitCancelledState) ps);
            else if (ps instanceof InvoiceVisitLifecycleState)
                s = visitState((InvoiceVisitLifecycleState) ps);
            else if (ps instanceof ViolationState)
                s = translateViolation((ViolationState) ps);
            else if (ps instanceof Violation)
                s = translateViolation((Violation) ps);
            else if (ps instanceof SubType)
                s = translateViolationSubType((SubType) ps);
            else if (ps instanceof String)
                s = myTranslate((String)ps);
            else if (ps instanceof DayOfWeek) {
                s = LocaleTerms.getDayName((DayOfWeek) ps, false);
            } else {
                s = ps.toString();
            }
        } catch (Exception ex) {
            // Any exception is printed and swallowed, so a caller of translate always gets a
            // string back and never an exception.
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Public entry to the same lookup as myTranslate; the violation methods use it for keys
     * written inline rather than stored in subTypeMap.
     */
    public static String text(String s) {
        return myTranslate(s);
    }

    /**
     * Maps each violation SubType to a translation key, not to display text. Several subtypes
     * share a key: for example Visit_, RotaVisit_ and PersonalVisit_OverlapsCustomerVisit all read
     * VISIT_VISIT_OVERLAPS_CUSTOMER_VISIT. A subtype missing here gets the DEFAULT_MESSAGE text.
     */
    private static Map<SubType, String> subTypeMap = new EnumMap<>(SubType.class);
    /**
     * Built lazily by getFormatter; it captures the DATEMONTHYEAR pattern that was current at its
     * first use.
     */
    private static ThreadLocalSimpleDateFormat formatter;
    /**
     * These three caches start empty and are filled on first lookup by visitState and
     * visitCancelledState. Each holds text from the translator that was installed at fill time.
     */
    private static Map<VisitLifeCycleState, String> visitStateMap;
    private static Map<InvoiceVisitLifecycleState, String> invoiceStateMap;
    private static Map<VisitCancelledState, String> visitCancelledStateMap;
    public static final String inactivityReason = "INACTIVITYREASON";
    public static final String REASON = "REASON";

    static {
        subTypeMap.put(SubType.Visit_BadEmployeeAssignment, "VISIT_BAD_EMPLOYEEASSIGNMENT");
        subTypeMap.put(SubType.Visit_TooFewAssignedEmployees, "VISIT_TOO_FEW_ASSIGNED_EMPLOYEES");
        subTypeMap.put(SubType.Visit_HidesRotaVisit, "VISIT_HIDES_ROTA_VISIT");
        subTypeMap.put(SubType.Visit_NonPreferredGender, "VISIT_NONPREFERRED_GENDER");
        subTypeMap.put(SubType.Visit_MissingQualification, "VISIT_MISSING_QUALIFICATIONS");
        subTypeMap.put(SubType.Visit_OutsideServiceAgreementHours, "VISIT_VISIT_OUTSIDE_SERVICE_AGREEMENT_HOURS");
        subTypeMap.put(SubType.Visit_OutsideServiceCenterHours, "VISIT_VISIT_OUTSIDE_SERVICE_CENTER_HOURS");
        subTypeMap.put(SubType.Visit_MissingTimeRelationConstraintFulfillment, "MISSING_TIME_RELATION_FULFILLMENT");
        subTypeMap.put(SubType.Visit_UnfulfilledTimeRelationConstraint, "UNFULFILLED_TIME_CONSTRAINT");
        subTypeMap.put(SubType.Visit_OverlapsCustomerVisit, "VISIT_VISIT_OVERLAPS_CUSTOMER_VISIT");
        subTypeMap.put(SubType.Visit_DeliveryDays, "VISIT_DELIVERY_DAYS");
        subTypeMap.put(SubType.Visit_DelayedActualTimeRegistration, "VISIT_ACTUAL_TIME_DELAYED_REGISTRATION");

        // The rota and personal variants below reuse the visit keys wherever the wording is the
        // same. Rota visits get their own keys only for missing qualifications and bad employee
        // assignment.
        subTypeMap.put(SubType.RotaVisit_OverlapsCustomerVisit, "VISIT_VISIT_OVERLAPS_CUSTOMER_VISIT");
        subTypeMap.put(SubType.PersonalVisit_OverlapsCustomerVisit, "VISIT_VISIT_OVERLAPS_CUSTOMER_VISIT");
        subTypeMap.put(SubType.Visit_OverlapsEmployeeVisit, "VISIT_VISIT_OVERLAPS_EMPLOYEE_VISIT");
        subTypeMap.put(SubType.DayRoute_NoEmployee, "DAYROUTE_NO_EMPLOYEE");
        subTypeMap.put(SubType.DayRoute_OutsideWorkHours, "DAYROUTE_OUTSIDE_WORKHOURS");
        subTypeMap.put(SubType.Employee_WorkOutsideHours, "EMPLOYEE_WORK_OUTSIDE_HOURS");
        subTypeMap.put(SubType.Employee_WorkDayLength, "EMPLOYEE_WORK_DAY_LENGTH");
        subTypeMap.put(SubType.Employee_WorkWeekLength, "EMPLOYEE_WORK_WEEK_LENGTH");
        subTypeMap.put(SubType.Employee_AssignedOverlappingRoutes, "EMPLOYEE_ASSIGNED_OVERLAPPING");
        subTypeMap.put(SubType.RotaVisit_OutsideServiceAgreementHours, "VISIT_VISIT_OUTSIDE_SERVICE_AGREEMENT_HOURS");
        subTypeMap.put(SubType.RotaVisit_NonPreferredGender, "VISIT_NONPREFERRED_GENDER");
        subTypeMap.put(SubType.RotaVisit_MissingQualification, "ROTAVISIT_MISSING_QUALIFICATIONS");
        subTypeMap.put(SubType.RotaVisit_BadEmployeeAssignment, "ROTAVISIT_BAD_EMPLOYEEASSIGNMENT");
        subTypeMap.put(SubType.RotaVisit_TooFewAssignedEmployees, "VISIT_TOO_FEW_ASSIGNED_EMPLOYEES");
        subTypeMap.put(SubType.RotaVisit_MissingTimeRelationConstraintFulfillment, "MISSING_TIME_RELATION_FULFILLMENT");
        subTypeMap.put(SubType.RotaVisit_UnfulfilledTimeRelationConstraint, "UNFULFILLED_TIME_CONSTRAINT");
        subTypeMap.put(SubType.RotaVisit_DeliveryDays, "VISIT_DELIVERY_DAYS");

        // The value is the literal Error, the same untranslated text that both switch methods
        // return for this subtype before consulting the map.
        subTypeMap.put(SubType.CalculationError, "Error");

        // The maps are created empty here and filled later, so no translation happens during class
        // initialization, which can run before any translator exists.
        visitStateMap = new EnumMap<>(VisitLifeCycleState.class);
        invoiceStateMap = new EnumMap<>(InvoiceVisitLifecycleState.class);
        visitCancelledStateMap = new EnumMap<>(VisitCancelledState.class);
    }

    /**
     * A Raised violation gets an empty label; every other state reads as the translated ACCEPTED
     * text.
     */
    public static String translateViolation(ViolationState vs) {
        return vs == ViolationState.Raised ? "" : accepted();
    }

    /**
     * For the two rota visit-count subtypes, the label gets a day-group suffix read from the
     * violation property named by DayGroup's simple class name. For example, a property value of
     * "Week End" becomes the key DAYGROUP_WEEKEND, and the result reads "<ROTA_EXCESS_VISITS text>
     * (<translated day group>)". Every other subtype is looked up in subTypeMap.
     */
    public static String translateViolation(Violation v) {
        SubType subType = v.getSubType();
        // A null subtype makes this switch throw NullPointerException; when the call comes through
        // translate, that exception is caught there.
        switch (subType) {
            case ServiceAgreement_ExcessVisitsInRota: {
                String daygroup = v.getProperty(DayGroup.class.getSimpleName());
                // The ternary calls daygroup only when the property is present, because daygroup
                // throws on null. Without the property, the label has no suffix.
                return text("ROTA_EXCESS_VISITS") + (daygroup != null ? (" (" + daygroup(daygroup) + ")") : "");

            }
            case ServiceAgreement_MissingVisitsInRota: {
                String daygroup = v.getProperty(DayGroup.class.getSimpleName());
                return text("ROTA_MISSING_VISITS") + (daygroup != null ? (" (" + daygroup(daygroup) + ")") : "");
            }
            // Returned untranslated, so it reads the same in every locale.
            case CalculationError: return "Error";
            default: {
                String s = subTypeMap.get(subType);
                // A subtype with no map entry falls back to the DEFAULT_MESSAGE text rather than
                // returning null.
                return s != null ? myTranslate(s) : text("DEFAULT_MESSAGE");
            }
        }

    }

    /**
     * Same mapping as translateViolation(Violation), but it has no violation to read a day group
     * from, so the two rota visit-count labels carry no suffix.
     */
    public static String translateViolationSubType(SubType subType) {
        switch (subType) {
            case ServiceAgreement_ExcessVisitsInRota: {
                return text("ROTA_EXCESS_VISITS");
            }
            case ServiceAgreement_MissingVisitsInRota: {
                return text("ROTA_MISSING_VISITS");
            }
            case CalculationError:
                return "Error";
            default: {
                String s = subTypeMap.get(subType);
                return s != null ? myTranslate(s) : text("DEFAULT_MESSAGE");
            }
        }

    }

    /**
     * The single path for key lookups; it requires translator to be set and returns whatever the
     * translator gives for the key, including for keys it does not know.
     */
    private static String myTranslate(String s) {
        return translator.translate(s);
    }

    /**
     * The synchronized lazy creation means one formatter is shared. Its pattern is the translated
     * DATEMONTHYEAR text captured on the first call, and it stays fixed after that even if the
     * translator changes.
     */
    private static synchronized ThreadLocalSimpleDateFormat getFormatter() {
        if (formatter == null)
            formatter = new ThreadLocalSimpleDateFormat(dateMonthYearFormat());
        return formatter;
    }

    /**
     * The first call to this method, through getFormatter, fixes the date pattern for the rest of
     * the run.
     */
    public static String dateFormat(LocalDate date) {
        return getFormatter().format(date);
    }

    /**
     * Builds the key by prefixing the operation name; for example, planvisit gives
     * planningCommand_planvisit.
     */
    public static String getPlanningCommandDescription(String operationName) {
        String translationKey = "planningCommand_" + operationName;
        return translator.translate(translationKey);
    }

    /**
     * Only the planvisit operation gets a translated description. Every other operation is shown
     * by its raw name, with ": " and the route name appended when a route is found. operationName
     * must not be null, because equals is called on it.
     */
    public static String getPlanningCommandDescription(String operationName, String routeId, RouteService routeService) {
        // Compared against the enum constant's name, so the match is exact and case-sensitive.
        if (operationName.equals(PlanningOperationMethod.planvisit.name())) {
            return getPlanningCommandDescription(operationName);
        }

        // Each map step turns a null into an empty Optional. A null routeId, a route the service
        // does not return, or a route with a null name therefore all leave just the operation
        // name. For an operation X on a route named North the result is "X: North".
        return Optional.ofNullable(routeId)
                .map(routeService::getResource)
                .map(Route::getName)
                .map(routeName -> operationName + ": " + routeName)
                .orElse(operationName);
    }


    /**
     * getFormatter uses this translated value as the pattern for dateFormat, so its wording
     * decides how dates are laid out.
     */
    public static String dateMonthYearFormat() {
        return myTranslate("DATEMONTHYEAR");
    }

    public static String dateMonthLongYearFormat() {
        return myTranslate("DATEMONTHLONGYEAR");
    }

    /**
     * Like the other no-argument labels that follow, this looks its key up again on every call
     * rather than caching it, so it follows whichever translator is currently installed.
     */
    public static String create() {
        return myTranslate("CREATE");
    }

    public static String copy() {
        return myTranslate("COPY");
    }

    public static String paste() {
        return myTranslate("PASTE");
    }

    public static String update() {
        return myTranslate("UPDATE");
    }

    public static String cancel() {
        return myTranslate("CANCEL");
    }

    public static String close() {
        return myTranslate("CLOSE");
    }

    /**
     * Named with a trailing underscore because import is a reserved word in Java.
     */
    public static String import_() {
        return myTranslate("IMPORT");
    }

    /**
     * Replaces every "{1}" in the translated template with the file name wrapped in double quotes;
     * a template without "{1}" is returned unchanged.
     */
    public static String customerImportWarning(String customerFile) {
        String translate = myTranslate("CUSTOMER_IMPORT_WARNING");
        // String.replace matches literally, not as a regular expression, so the braces need no
        // escaping.
        translate = translate.replace("{1}", "\"" + customerFile + "\"");
        return translate;
    }

    /**
     * Fills two placeholders in order. With 12 imported customers and 30 acts, a template such as
     * "{1} customers, {2} acts" becomes "12 customers, 30 acts".
     */
    public static String customerImportInformation(int numberOfImportedCustomers, int numbersOfActs) {
        String translate = myTranslate("CUSTOMER_IMPORT_INFORMATION");
        translate = translate.replace("{1}", Integer.toString(numberOfImportedCustomers));
        translate = translate.replace("{2}", Integer.toString(numbersOfActs));
        return translate;
    }


    /**
     * The error lines are inserted unquoted and with a trailing newline appended, unlike the
     * quoted name in the warning templates.
     */
    public static String customerImportLinesWithErrors(String customerLinesWithErrors) {
        String translate = myTranslate("CUSTOMER_IMPORT_PROBLEM_LINES");
        translate = translate.replace("{1}", customerLinesWithErrors + "\n");
        return translate;
    }

    public static String approve() {
        return myTranslate("APPROVE");
    }

    public static String approveSelected() {
        return myTranslate("APPROVE_SELECTED");
    }

    public static String refreshInvoice() {
        return myTranslate("REFRESH_SELECTED");
    }

    public static String all() {
        return myTranslate("ALL");
    }

    public static String approveAddresses() {
        return myTranslate("APPROVEADDRESSES");
    }

    public static String findGPSAddress() {
        return myTranslate("FINDGPSADDRESS");
    }

    public static String approveGPSAddress() {
        return myTranslate("APPROVEGPSADDRESS");

    }

    public static String customerAllowedEmployees() {
        return myTranslate("ALLOWEDEMPLOYEES");
    }

    public static String customerAvoidEmployees() {
        return myTranslate("AVOIDEMPLOYEES");
    }

    public static String customerPreferredGender() {
        return myTranslate("PREFERREDGENDER");
    }

    public static String approveInsert() {
        return myTranslate("APPROVEINSERT");
    }

    public static String approveForward() {
        return myTranslate("APPROVE_FORWARD");
    }

    public static String createSlaveVisit() {
        return myTranslate("CREATE_SLAVE_VISIT");
    }

    public static String removeSlaveVisit() {
        return myTranslate("REMOVE_SLAVE_VISIT");
    }

    public static String slaveVisit() {
        return myTranslate("SLAVEVISIT");
    }

    public static String masterVisit() {
        return myTranslate("MASTERVISIT");
    }

    public static String approveInRota() {
        return myTranslate("APPROVE_INROTA");
    }

    public static String removeFromRota() {
        return myTranslate("REMOVE_FROM_ROTA");
    }

    public static String removeParentVisit() {
        return myTranslate("REMOVE_FROM_PARENT");
    }

    public static String removeRotaParentVisit() {
        return myTranslate("REMOVE_FROM_ROTA_PARENT");
    }

    public static String decoupleStartTimeDayOfWeek() {
        return myTranslate("DECOUPLE_START_TIME_FROM_STANDARD_DAYOFWEEK");
    }

    public static String decoupleStartTimeDate() {
        return myTranslate("DECOUPLE_START_TIME_FROM_STANDARD_DATE");
    }

    public static String recoupleStartTime() {
        return myTranslate("RECOUPLE_START_TIME_TO_STANDARD");
    }

    public static String recoupleStartTimeDayOfWeek() {
        return myTranslate("RECOUPLE_DAYOFWEEK_START_TIME_TO_STANDARD");
    }

    public static String notes() {
        return myTranslate("NOTES");
    }

    public static String history() {
        return myTranslate("HISTORY");
    }

    public static String showRota() {
        return myTranslate("SHOW_ROTA");
    }

    public static String hideRota() {
        return myTranslate("HIDE_ROTA");
    }

    public static String showInCustomerCalendar() {
        return myTranslate("SHOW_IN_CUSTOMER_CALENDAR");
    }

    public static String showCustomer() {
        return myTranslate("SHOW_CUSTOMER");
    }

    public static String editDayRoute() {
        return myTranslate("EDIT_DAY_ROUTE");
    }

    public static String editDayRouteChild() {
        return myTranslate("EDIT_DAY_ROUTE_CHILD");
    }

    /**
     * Appends the child order after the translated text without localizing the number; for
     * example, 3 gives "<EDIT_DAY_ROUTE_CHILD text> #3".
     */
    public static String editDayRouteChild(int childOrder) {
        return myTranslate("EDIT_DAY_ROUTE_CHILD") + " #" + childOrder;
    }


    public static String copyToRota() {
        return myTranslate("COPY_TO_ROTA");
    }

    public static String undeleteInRota() {
        return myTranslate("UNDELETE_IN_ROTA");
    }


    public static String revertToRota() {
        return myTranslate("REVERT_TO_ROTA");
    }

    public static String tentativeCancel() {
        return myTranslate("TENTATIVE_CANCEL");
    }



    public static String cancelled() {
        return myTranslate("CANCELLED");
    }

    public static String cancelVisit() {
        return myTranslate("CANCEL_VISIT");
    }

    public static String cancelled_ontime() {
        return myTranslate("CANCELLED_ONTIME");
    }


    public static String cancelled_replacement() {
        return myTranslate("CANCELLED_REPLACEMENT");
    }

    public static String cancelled_tolate() {
        return myTranslate("CANCELLED_TOLATE");
    }

    public static String uncancel() {
        return myTranslate("UNCANCEL");
    }

    public static String newState() {
        return myTranslate("NEW");
    }

    // On the first miss the whole map is filled with the translated states
    public static String visitState(VisitLifeCycleState state) {
        // EnumMap inherits Map's default computeIfAbsent. On a miss, the lambda puts all six
        // states, returns the entry for the requested state, and that value is stored once more. A
        // state not among the six makes the lambda return null, so nothing is cached for it, null
        // is returned, and the next such call fills the map again.
        return visitStateMap.computeIfAbsent(state, s -> {
           visitStateMap.put(VisitLifeCycleState.New, notaccepted());
           visitStateMap.put(VisitLifeCycleState.Accepted, accepted());
           visitStateMap.put(VisitLifeCycleState.Rejected, rejected());
           visitStateMap.put(VisitLifeCycleState.Completed, completed());
           visitStateMap.put(VisitLifeCycleState.Cancelled, cancelled());
           visitStateMap.put(VisitLifeCycleState.Tentative, tentative());
           return visitStateMap.get(state);
        });
    }

    public static String visitState(InvoiceVisitLifecycleState state) {
        // The same lazy fill for invoice states covers five constants; any other constant yields
        // null and is not cached, just as in the visit map.
        return invoiceStateMap.computeIfAbsent(state, s -> {
           invoiceStateMap.put(InvoiceVisitLifecycleState.Accepted, accepted());
           invoiceStateMap.put(InvoiceVisitLifecycleState.Rejected, rejected());
           invoiceStateMap.put(InvoiceVisitLifecycleState.Completed, completed());
           invoiceStateMap.put(InvoiceVisitLifecycleState.Cancelled, cancelled());
           invoiceStateMap.put(InvoiceVisitLifecycleState.Tentative, tentative());
           return invoiceStateMap.get(state);
        });
    }

    public static String visitCancelledState(VisitCancelledState state) {
        // Only Suspended and Unknown are filled; any other cancelled state returns null and causes
        // the fill to run again on each call.
        return visitCancelledStateMap.computeIfAbsent(state, s -> {
            visitCancelledStateMap.put(VisitCancelledState.Suspended, suspended());
            visitCancelledStateMap.put(VisitCancelledState.Unknown, unknown());
            return visitCancelledStateMap.get(state);
        });
    }

    /**
     * Shared by translateViolation(ViolationState) and both state caches, so a change to the
     * ACCEPTED text shows up in all of them, though in the caches only after they are next filled.
     */
    public static String accepted() {
        return myTranslate("ACCEPTED");
    }

    public static String completed() {
        return myTranslate("COMPLETED");
    }

    public static String markAsCompleted() {
        return myTranslate("MARKCOMPLETED");
    }

    public static String markAsUncompleted() {
        return myTranslate("MARKUNCOMPLETED");
    }

    public static String notaccepted() {
        return myTranslate("NOTACCEPTED");
    }

    public static String rejected() {
        return myTranslate("REJECTED");
    }

    public static String deleted() {
        return myTranslate("DELETED");
    }

    public static String requiresSupportFrom() {
        return myTranslate("REQUIRESSUPPORTFROM");
    }

    public static String supports() {
        return myTranslate("SUPPORTS");
    }

    public static String remove() {
        return myTranslate("REMOVE");
    }

    public static String removeAllFuture() {
        return myTranslate("REMOVE_FUTURE");
    }

    public static String delete() {
        return myTranslate("DELETE");
    }

    public static String inactivate() {
        return myTranslate("INACTIVATE");
    }

    public static String reactivate() {
        return myTranslate("REACTIVATE");
    }

    public static String add() {
        return myTranslate("ADD");
    }

    public static String addToRota() {
        return myTranslate("ADD_TO_ROTA");
    }

    public static String duration() {
        return myTranslate("DURATION");
    }

    public static String calendarVisitTime() {
        return myTranslate("CALENDAR_VISIT_TIME");
    }

    public static String name() {
        return myTranslate("NAME");
    }

    public static String getLoginId() {
        return myTranslate("LOGINID");
    }

    public static String getPassword() {
        return myTranslate("PASSWORD");
    }

    public static String ok() {
        return myTranslate("OK");
    }

    public static String yes() {
        return myTranslate("YES");
    }

    public static String no() {
        return myTranslate("NO");
    }

    public static String date() {
        return myTranslate("DATE");
    }

    public static String created() {
        return myTranslate("CREATED");
    }

    public static String expire() {
        return myTranslate("EXPIRE");
    }

    public static String time() {
        return myTranslate("TIME");
    }

    public static String route() {
        return myTranslate("ROUTE");
    }

    public static String routeGroup() {
        return myTranslate("ROUTE_GROUP");
    }

    public static String routeGroupTab() {
        return myTranslate("ROUTE_GROUP_TAB");
    }

    public static String convertToServiceCenterRoute() {
        return myTranslate("CONVERT_TO_SERVICE_CENTER_ROUTE");
    }

    public static String serviceCenterRoute() {
        return myTranslate("SERVICE_CENTER_ROUTE");
    }

    public static String serviceCenterRoutes() {
        return myTranslate("SERVICE_CENTER_ROUTES");
    }

    public static String serviceCenterRoutesTab() {
        return myTranslate("SERVICE_CENTER_ROUTE_TAB");
    }

    public static String editServiceCenterRoute() {
        return myTranslate("EDIT_SERVICE_CENTER_ROUTE");
    }

    public static String serviceCenter() {
        return myTranslate("SERVICE_CENTER");
    }

    public static String serviceCenterTab() {
        return myTranslate("SERVICE_CENTER_TAB");
    }

    public static String editServiceCenter() {
        return myTranslate("EDIT_SERVICE_CENTER");
    }

    public static String before() {
        return myTranslate("BEFORE");
    }

    public static String after() {
        return myTranslate("AFTER");
    }

    public static String extraVisitMoves() {
        return myTranslate("EXTRA_VISIT_MOVES");
    }

    public static String editTask() {
        return myTranslate("EDIT_TASK");
    }

    public static String editRoute() {
        return myTranslate("EDIT_ROUTE");
    }


    /**
     * Appends the id as " #id" without translation, in the same format as editDayRouteChild(int).
     */
    public static String editChildRoute(int id) {
        return myTranslate("EDIT_ROUTE_CHILD") + " #" + id;
    }

    public static String editActivityLog() {
        return myTranslate("EDIT_ACTIVITY_LOG");
    }

    public static String editDutyRoster() {
        return myTranslate("EDIT_DUTYROSTER");
    }

    public static String usingScheduledWorktime() {
        return myTranslate("USING_SCHEDULED_WORKTIME");
    }

    /**
     * Works like customerImportWarning: every "{1}" becomes the name in double quotes.
     */
    public static String inactivateWarning(String name) {
        String translate = myTranslate("INACTIVATE_WARNING");
        translate = translate.replace("{1}", "\"" + name + "\"");
        return translate;
    }

    public static String activateWarning(String name) {
        String translate = myTranslate("ACTIVATE_WARNING");
        translate = translate.replace("{1}", "\"" + name + "\"");
        return translate;
    }

    /**
     * Returns the translated String typed as Object, so callers see only Object.
     */
    public static Object errorDeletingResource() {
        return myTranslate("RESOURCE_NOT_DELETED");
    }

    public static String createEmployee() {
        return myTranslate("CREATE_EMPLOYEE");
    }

    public static String editEmployee() {
        return myTranslate("EDIT_EMPLOYEE");
    }

    public static String createServiceAgreement() {
        return myTranslate("CREATE_SERVICE_AGREEMENT");
    }

    public static String editServiceAgreement() {
        return myTranslate("EDIT_SERVICE_AGREEMENT");
    }

    public static String createInternalTime() {
        return myTranslate("CREATE_INTERNAL_TIME");
    }

    public static String editInternalTime() {
        return myTranslate("EDIT_INTERNAL_TIME");
    }

    public static String customer() {
        return myTranslate("CUSTOMER");
    }

    public static String resourceGroupUnit() {
        return myTranslate("RESOURCEGROUPUNIT");
    }

    public static String standardServiceDescription() {
        return myTranslate("STANDARD_SERVICE_DESCRIPTION");
    }

    public static String approvedForBilling() {
        return myTranslate("APPROVED_FOR_BILLING");
    }

    public static String approvedForSalery() {
        return myTranslate("APPROVED_FOR_SALERY");
    }

    public static String completedBy() {
        return myTranslate("DONE_BY");
    }

    public static String debitor() {
        return myTranslate("DEBITOR");
    }

    public static String qualification() {
        return myTranslate("QUALIFICATION");
    }

    public static String contract() {
        return myTranslate("CONTRACT");
    }

    public static String activityTypeTab() {
        return myTranslate("ACTIVITYTYPE");
    }

    public static String roles() {
        return myTranslate("ROLES");
    }

    public static String sla() {
        return myTranslate("SLA");
    }

    public static String cancellations() {
        return myTranslate("CANCELLATIONS");
    }

    public static String servicePackages() {
        return myTranslate("SERVICEPACKAGES");
    }

    public static String servicePackageControl() {
        return myTranslate("SERVICEPACKAGECONTROL");
    }

    public static String modules() {
        return myTranslate("MODULES");
    }

    public static String cost() {
        return myTranslate("COST");
    }

    public static String customercost() {
        return myTranslate("CUSTOMERCOST");
    }

    public static String debtorcost() {
        return myTranslate("DEBTORCOST");
    }

    public static String markSentToBillingSystem() {
        return myTranslate("MARK_SENT_TO_BILLING_SYSTEM");
    }

    public static String markUnSentToBillingSystem() {
        return myTranslate("MARK_UNSENT_TO_BILLING_SYSTEM");
    }

    public static String completeVisits() {
        return myTranslate("MARK_VISITS_COMPLETED");
    }

    public static String adhocvisit() {
        return myTranslate("ADHOCVISIT");
    }

    public static String unknown() {
        return myTranslate("UNKNOWN");
    }

    public static String visit() {
        return myTranslate("VISIT");
    }

    public static String rotatab() {
        return myTranslate("ROTA_TAB");
    }

    public static String rotapanel() {
        return myTranslate("ROTA_PANEL");
    }

    public static String tentative() {
        return myTranslate("TENTATIVE");
    }

    public static String from() {
        return myTranslate("FROM");
    }

    public static String to() {
        return myTranslate("TO");
    }

    public static String warnings() {
        return myTranslate("WARNINGS");
    }

    public static String warning() {
        return myTranslate("WARNING");
    }

    /**
     * Tab captions use their own _TAB keys, separate from the matching entity labels such as
     * customer(), so a tab can be worded differently from the entity it shows.
     */
    public static String customersTab() {
        return myTranslate("CUSTOMERS_TAB");
    }

    public static String visitProfileTab() {
        return myTranslate("VISITPROFILE_TAB");
    }

    public static String tasksTab() {
        return myTranslate("TASKS_TAB");
    }

    public static String routesTab() {
        return myTranslate("ROUTES_TAB");
    }

    public static String dayRoutesTab() {
        return myTranslate("DAYROUTES_TAB");
    }

    public static String optimizationTab() {
        return myTranslate("OPTIMIZATION_TAB");
    }

    public static String invoiceTab() {
        return myTranslate("INVOICE_TAB");
    }

    public static String activityTab() {
        return myTranslate("ACTIVITY_TAB");
    }

    public static String dutyRosterTab() {
        return myTranslate("DUTYROSTER_TAB");
    }

    public static String dutyRosterDayTab() {
        return myTranslate("DUTYROSTERDAY_TAB");
    }

    public static String dutyRosterWeekTab() {
        return myTranslate("DUTYROSTERWEEK_TAB");
    }

    public static String dutyRosterReportTab() {
        return myTranslate("DUTYROSTERREPORT_TAB");
    }

    public static String adminTab() {
        return myTranslate("ADMIN_TAB");
    }

    public static String itemTab() {
        return myTranslate("ITEM_TAB");
    }

    public static String violationTab() {
        return myTranslate("VIOLATION_TAB");
    }

    public static String noteTab() {
        return myTranslate("NOTE_TAB");
    }

    public static String mapTab() {
        return myTranslate("MAP_TAB");
    }

    public static String trackingMapTab() {
        return myTranslate("TRACKING_MAP_TAB");
    }

    public static String standardDebitorsTab() {
        return myTranslate("STANDARD_DEBITORS_TAB");
    }

    public static String personnelTab() {
        return myTranslate("PERSONNEL_TAB");
    }



    public static String getPlanningStatsTab() {
        return myTranslate("PLANNING_STATS_TAB");
    }

    public static String getPlanningSuggestionStatsTab() {
        return myTranslate("PLANNING_SUGGESTION_STATS_TAB");
    }

    public static String getPlanningCombinedStatsTab() {
        return myTranslate("PLANNING_COMBINED_STATS_TAB");
    }

    public static String serviceAgreement() {
        return myTranslate("SERVICE_AGREEMENT");
    }

    public static String serviceAgreements() {
        return myTranslate("SERVICE_AGREEMENTS");
    }

    public static String serviceAgreementParent() {
        return myTranslate("SERVICE_AGREEMENT_PARENT");
    }

    public static String serviceAgreementParents() {
        return myTranslate("SERVICE_AGREEMENT_PARENTS");
    }

    public static String calendarTab() {
        return myTranslate("CALENDAR_TAB");
    }

    public static String customer_calendar() {
        return myTranslate("CUSTOMER_CALENDAR");
    }

    public static String createVisit() {
        return myTranslate("CREATE_VISIT");
    }

    public static String editVisit() {
        return myTranslate("EDIT_VISIT");
    }

    public static String createRotaVisit() {
        return myTranslate("CREATE_ROTAVISIT");
    }

    public static String editRotaVisit() {
        return myTranslate("EDIT_ROTAVISIT");
    }

    public static String createTaskVisit() {
        return myTranslate("CREATE_TASKVISIT");
    }

    public static String editTaskVisit() {
        return myTranslate("EDIT_TASKVISIT");
    }

    public static String requires() {
        return myTranslate("REQUIRES");
    }

    public static String and() {
        return myTranslate("AND");
    }

    public static String or() {
        return myTranslate("OR");
    }

    public static String edit() {
        return myTranslate("EDIT");
    }

    /**
     * Recognizes only Qualification and its subclasses; any other resource class yields "?".
     */
    public static String getResourceName(Class<? extends AbstractResource> aClass) {
        if (Qualification.class.isAssignableFrom(aClass))
            return qualification();
        return "?";
    }

    /**
     * Joins the translated EDIT text and the resource name lowercased with the default locale. A
     * Qualification subclass gives "<EDIT text> <qualification text in lower case>"; any other
     * class gives "<EDIT text> ?".
     */
    public static String edit(Class<? extends AbstractResource> aClass) {
        return edit() + " " + getResourceName(aClass).toLowerCase();
    }

    public static String ecdAgreedTimeframe() {
        return  myTranslate("ECD_AGREED_TIMEFRAME");
    }

    public static String ecdRequiredNumberOfEmployees() {
        return  myTranslate("ECD_REQUIRED_EMPLOYEES");
    }

    public static String ecdCheckGeoLocationButton() {
        return myTranslate("ECD_CHECK_GEOLOCATION_BUTTON");
    }

    public static String ecdMultpleDaysInWeek() {
        return myTranslate("ECD_MULTIPLE_DAYS_IN_WEEK");
    }

    public static String ecdOneDayWeek() {
        return myTranslate("ECD_ONE_DAY_A_WEEK");
    }

    public static String ecdOnlySelecedDays() {
        return myTranslate("ECD_ONLY_SELECTED_DAYS");
    }

    /**
     * This template uses "{0}" rather than the "{1}" used by the other templates; week(7) replaces
     * every "{0}" with 7.
     */
    public static String week(int i) {
        String r = myTranslate("WEEK");
        return r.replace("{0}", Integer.toString(i));
    }

    public static String bestInsertions() {
        return myTranslate("BESTINSERTIONS");
    }

    /**
     * Singular and plural are separate keys rather than derived from each other, so each language
     * supplies its own plural form.
     */
    public static String minute() { return myTranslate("MINUTE"); }

    public static String minutes() { return myTranslate("MINUTES"); }

    public static String hour() { return myTranslate("HOUR"); }

    public static String hours() { return myTranslate("HOURS"); }

    /**
     * Typed as Object, like errorDeletingResource, though the value is the translated String.
     */
    public static Object forEveryVisit() { return myTranslate("FOR_EVERY_VISIT"); }

    /**
     * Builds the key from the day-group name with spaces removed and letters uppercased in the
     * default locale, so "week end" and "Week End" both look up DAYGROUP_WEEKEND. A null name
     * throws NullPointerException.
     */
    public static String daygroup(String daygroup) {
        String transKey = "DAYGROUP_" + daygroup.replace(" ","").toUpperCase();
        return myTranslate(transKey);
    }

    public static String searchFilter() { return myTranslate("SEARCH_FILTER"); }

    public static String readyForApproval() {
        return myTranslate("READY_FOR_APPROVAL");
    }

    public static String unknownVisitStatus() {
        return myTranslate("UNKNOWN_VISITSTATUS");
    }

    public static String reported() {
        return myTranslate("REPORTED");
    }

    public static String pending() {
        return myTranslate("PENDING");
    }

    public static String view() {
        return myTranslate("VIEW");
    }

    public static String edit_views() {
        return myTranslate("EDIT_VIEWS");
    }

    public static String edit_editor() {
        return myTranslate("EDIT_EDITORS");
    }

    public static String export() {
        return myTranslate("EXPORT");
    }

    public static String exportToClipboard() {
        return myTranslate("EXPORTTOCLIPBOARD");
    }

    public static String importToClipboard() {
        return myTranslate("IMPORTTOCLIPBOARD");
    }

    public static String externaldebitorid() {
        return myTranslate("EXTERNALEXPORTID");
    }

    public static String lockDayRouteToCalendar() {
        return myTranslate("LOCK_DAYROUTE_TO_CALENDAR");
    }

    public static String attributeId() {
        return myTranslate("ATTRIBUTE_ID");
    }

    public static String editProperty() {
        return myTranslate("EDIT_PROPERTY");
    }

    public static String addProperty() {
        return myTranslate("ADD_PROPERTY");
    }

    public static String addPropertyId() {
        return myTranslate("ADD_PROPERTY_ID");
    }

    public static String addPropertyName() {
        return myTranslate("ADD_PROPERTY_NAME");
    }

    public static String resourceGroup() {
        return myTranslate("RESOURCE_GROUP");
    }

    public static String deliveryGroup() {
        return myTranslate("DELIVERY_GROUP");
    }

    public static String setVisitNotToBeMoved() { return myTranslate("VISIT_SHOULD_NOT_BE_MOVED");}

    public static String setVisitCanBeMoved() { return myTranslate("VISIT_CAN_BE_MOVED");}

    public static String setMovedByOffice() { return myTranslate("MOVED_BY_OFFICE"); }

    public static String setMovedByNone() { return myTranslate("MOVED_BY_NONE"); }

    public static String setMovedByCustomer() { return myTranslate("MOVED_BY_CUSTOMER"); }

    public static String cantEditReportedActivity() { return myTranslate("CANT_EDIT_REPORTED_ACTIVITY"); }

    public static String toInclusive() {
        return myTranslate("TO_INCLUSIVE");
    }

    /**
     * Uppercases only the first character, and only when the string has at least two characters:
     * "ab" becomes "Ab" while "a" and "" come back unchanged. A null argument throws.
     */
    public static String capitalize(String s) {
        if (s.length() > 1)
            return s.substring(0,1).toUpperCase() + s.substring(1);
        return s;
    }

    public static String routeSummaryTab() {
        return myTranslate("ROUTESUMMARY_TAB");
    }

    public static String earliestEnddate() {
        return myTranslate("EARLIEST_ENDDATE");
    }

    public static String approveAllTentative() {
        return myTranslate("APPROVE_ALL_TENTATIVE");
    }

    public static String cancelAllTentative() {
        return myTranslate("CANCEL_ALL_TENTATIVE");
    }

    public static String updateAllVisits() {
        return myTranslate("UPDATE_ALL_VISITS");
    }

    public static String showEmployee() { return myTranslate("SHOW_EMPLOYEE"); }

    public static String showVisits() { return myTranslate("SHOW_VISITS"); }

    public static String showRotaVisits() { return myTranslate("SHOW_ROTA_VISITS"); }

    public static String setResponsible() {
        return myTranslate("SET_SERVICE_AGREEMENT_RESPONSIBLE");
    }

    public static String setNoResponsible() {
        return myTranslate("SET_NO_SERVICE_AGREEMENT_RESPONSIBLE");
    }

    public static String showHistory() {
        return myTranslate("SHOW_HISTORY");
    }

    public static String visitCantBeMoved() {
        return myTranslate("VISIT_CANT_BE_MOVED_LOCKED_BY");
    }

    public static String resourceInFocus() {
        return myTranslate("RESOURCE_IN_FOCUS");
    }

    public static String showServiceAgreementChild() {
        return myTranslate("SHOW_SERVICE_AGREEMENT_CHILD");
    }

    public static String showServicePackageMembers() {
        return myTranslate("SHOW_SERVICE_PACKAGE_MEMBERS");
    }

    public static String deviation() {
        return myTranslate("DEVIATION");
    }

    public static String deviations() {
        return myTranslate("DEVIATIONS");
    }

    public static String resetWorkingHours() {
        return myTranslate("RESET_WORKING_HOURS");
    }

    public static String undefined() {
        return myTranslate("UNDEFINED");
    }

    public static String color() {
        return myTranslate("COLOR");
    }

    public static String addTimeFrame() {
        return myTranslate("ADD_TIME_FRAME");
    }

    public static String createNewTimeFrame() {
        return myTranslate("CREATE_NEW_TIME_FRAME");
    }

    public static String notQualified() {
        return myTranslate("NOT_QUALIFIED");
    }

    public static String defaultEmployee() {
        return myTranslate("DEFAULT_EMPLOYEE");
    }

    public static String todaysEmployee() {
        return myTranslate("TODAYS_EMPLOYEE");
    }

    /**
     * Uppercases the constant name with Locale.ROOT so the key does not depend on the default
     * locale; a constant named X gives TIME_RELATION_SLOT_X.
     */
    public static String timeRelationSlot(TimeRelationSlot relationSlot) {
        return myTranslate("TIME_RELATION_SLOT_" + relationSlot.name().toUpperCase(Locale.ROOT));
    }

    public static String employee() {
        return myTranslate("EMPLOYEE");
    }

    public static String lockedToCalendar() {
        return myTranslate("LOCKED_TO_CALENDAR");
    }

    public static String print() {
        return myTranslate("PRINT");
    }

    public static String separate() { return myTranslate("SEPARATE"); }

    public static String drivingTotal() {
        return myTranslate("DRIVING_TOTAL");
    }

    public static String fromSameTimeFrame() { return myTranslate("FROM_SAME_TIME_FRAME"); }

    public static String frequency() {
        return myTranslate("FREQUENCY");
    }

    public static String replacementVisit() {
        return myTranslate("REPLACEMENT_VISIT");
    }

    public static String serviceAgreementReplacement() {
        return myTranslate("SERVICE_AGREEMENT_REPLACEMENT");
    }

    public static String showDeleted() {
        return myTranslate("SHOW_DELETED");
    }

    public static String sameAsRoute() {
        return myTranslate("SAME_AS_ROUTE");
    }

    public static String suspended() {
        return myTranslate("SUSPENDED");
    }

    public static String todaysTransportMode() {
        return myTranslate("TODAYS_TRANSPORT_MODE");
    }

    public static String defaultTransportMode() { return myTranslate("DEFAULT_TRANSPORT_MODE"); }

    public static String updateExternalRessource() { return myTranslate("UPDATEEXTERNALRESOURCE"); }

    public static String adHocDescription() { return myTranslate("ADHOCDESCRIPTION"); }

    public static String offDuty() { return myTranslate("OFF_DUTY"); }

    public static String holiday() { return myTranslate("HOLIDAY"); }

    public static String tryAgain() { return myTranslate("TRYAGAIN"); }

    public static String serviceAgreementReplaceParent() { return myTranslate("REPLACE_SERVICE_AGREEMENT_PARENT"); }

    public static String serviceAgreementReplace() { return myTranslate("REPLACE_SERVICE_AGREEMENT"); }

    public static String shiftVisits() { return myTranslate("SHIFT_VISITS"); }

    public static String showAllWorkTime() { return myTranslate("SHOW_ALL_WORKTIME"); }

    public static String showVisitProfile() { return myTranslate("SHOW_VISITPROFILE"); }

    public static String showTimeRelations() { return myTranslate("SHOW_TIME_RELATIONS"); }

    public static String hideTimeRelations() { return myTranslate("HIDE_TIME_RELATIONS"); }

    public static String showAssistant() { return myTranslate("SHOW_ASSISTANT"); }

    public static String hideAssistant() { return myTranslate("HIDE_ASSISTANT"); }

    public static String visitProfileGoal() { return myTranslate("VISITPROFILEGOAL"); }

    public static String moveTentative() {
        return myTranslate("MOVE_TENTATIVE");
    }

    public static String showSuspended() {
        return myTranslate("SHOW_SUSPENDED");
    }

    public static String anonymize() {
        return myTranslate("ANONYMIZE");
    }

    public static String searchResource() {
        return myTranslate("SEARCH_RESOURCE");
    }

    /**
     * Returns fixed text without going through the translator, so it is the same in every locale
     * and also works before initializeInstance.
     */
    public static String calculateProfile() { return "Beregn bes\u00f8gsprofil";}

    public static String recalculateVisitProfilePackage() { return myTranslate("RECALCULATE_VISITPROFILE_PACKAGE"); }

    /**
     * Unlike its neighbours this is an instance method, reached through getInstance, and it
     * returns fixed text that bypasses the translator.
     */
    public String visitProfileGrapTypeNumberOfEmployees() { return "#medarbejdere"; }

    public static String deliveryGroupRetirementFailed()
    { return myTranslate("DELIVERY_GROUP_RETIREMENT_FAILED"); }

    /**
     * Uppercases the first character of the translation, including a one-character translation,
     * which capitalize would leave alone. The translation must be non-empty, because
     * substring(0,1) throws StringIndexOutOfBoundsException on an empty string.
     */
    public static String today() {
        String today = myTranslate("TODAY");
        return today.substring(0,1).toUpperCase() + today.substring(1);
    }

    public static String onlyShowFilteredTrips() {
        return myTranslate("ONLY_SHOW_FILTERED_TRIPS");
    }

    public static String planningOperation() {
        return myTranslate("PLANNINGOPERATION");
    }
    public static String planningProfile() {
        return myTranslate("PLANNINGPROFILE");
    }

    public static String neededQualifications() {
        return myTranslate("NEEDEDQUALIFICATIONS");
    }

    public static String showHelp() {
        return myTranslate("SHOW_HELP");
    }

    public static String routeSelector() { return myTranslate("ROUTESELECTOR"); }

    public static String showCustomerInExternalWeb() { return myTranslate("SHOWCUSTOMERINEXTERNALWEB"); }

    /**
     * Singular and plural location labels are separate keys, as with minute and minutes.
     */
    public static String location() {
       return myTranslate("LOCATION");
    }
    public static String locations() {
        return myTranslate("LOCATIONS");
    }

    public static String on() {
        return myTranslate("ON");

    }

    public static String room() {
        return myTranslate("ROOM");
    }

    public static String noResourceSelected() {
        return myTranslate("NORESOURCESELECTED");
    }

    public static String leftClick() {  return myTranslate("LEFTCLICK"); }

    public static String rightClick() {  return myTranslate("RIGTHCLICK"); }

    public static String hideActualTime() {
        return myTranslate("HIDE_ACTUAL_TIME");
    }

    public static String showActualTime() {
        return myTranslate("SHOW_ACTUAL_TIME");
    }

    public static String allPartsOfDay() {
        return myTranslate("ALL_PARTS_OF_DAY");
    }

    /**
     * Like every plain label here, it returns the translator's result for its key as is, with no
     * capitalization or placeholder handling.
     */
    public static String anyTimeRelation() { return myTranslate("ANYTIMERELATION"); }
}
