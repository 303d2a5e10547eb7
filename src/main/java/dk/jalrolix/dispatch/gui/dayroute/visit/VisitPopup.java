/*
 * Builds the right-click menu for one service visit on a day-route panel. Every entry goes through
 * ActionUtil.popupAdd, keyed by an action id string, and its target is the visit or the visit's
 * transport leg. Each separator is given a condition built from the visit's deleted flag, its
 * current owner (calendar or rota) and whether it is external. Entries are collected in a JMenu,
 * which also lets the cancellation reasons nest as a submenu, and the caller receives that menu's
 * popup. A few extra diagnostic entries are appended only for a system administrator holding Alt.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.actions.servicevisitstate.SetVisitStateCancelledAction;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayPanel;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class VisitPopup {

    /**
     * Needs a panel that can report its current day, its route and the transport for the visit.
     * The service manager supplies the route, rota and cancellation services and the admin check.
     * Items are added in a fixed order, so moving a line moves the entry in the menu.
     */
    public static JPopupMenu showPopupOnVisit(DayPanel panel, ServiceVisit v, ServiceManager sm) {
        JMenu popup = new JMenu();

        // tentative
        ActionUtil.popupAdd(popup, "approveTentativeVisit", v, GuiConstants.approveInsert());
        ActionUtil.popupAdd(popup, "undoTentativeMove", v, GuiConstants.tentativeCancel());
        // cancellation
        ActionUtil.popupAddSeparator(popup, !v.isDeleted() && VisitLifeCycleState.isCancelled(v));

        ActionUtil.popupAdd(popup, "setMovedByCustomerAction", v, GuiConstants.setMovedByCustomer());
        ActionUtil.popupAdd(popup, "setMovedByOfficeAction", v, GuiConstants.setMovedByOffice());
        ActionUtil.popupAdd(popup, "setMovedByNoneAction", v, GuiConstants.setMovedByNone());

        ActionUtil.popupAdd(popup, "setVisitNotToBeMovedAction", v, GuiConstants.setVisitNotToBeMoved());
        ActionUtil.popupAdd(popup, "setVisitCanBeMovedAction", v, GuiConstants.setVisitCanBeMoved());

        ActionUtil.popupAddSeparator(popup, !v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Calendar && ServiceVisitUtil.isExternal(v));
        ActionUtil.popupAdd(popup, "visitStateNew", v, GuiConstants.newState());
        ActionUtil.popupAdd(popup, "acceptVisit", v, GuiConstants.accepted());
        ActionUtil.popupAdd(popup, "uncancelVisit", v, GuiConstants.uncancel());
        // Cancellation reasons go in a nested submenu placed between the accept/uncancel entries
        // and the complete entries.
        addCancellationSubmenu(popup, sm, v);
        ActionUtil.popupAdd(popup, "completeVisit", v, GuiConstants.markAsCompleted());
        ActionUtil.popupAdd(popup, "uncompleteVisit", v, GuiConstants.markAsUncompleted());

        ActionUtil.popupAddSeparator(popup, !v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Calendar);
        ActionUtil.popupAdd(popup, "removeVisit", v, GuiConstants.remove());
        ActionUtil.popupAdd(popup, "removeVisitParent", v, GuiConstants.removeParentVisit());  
        ActionUtil.popupAdd(popup, "leaveFamily", v, "flyt til eget besøg");

        ActionUtil.popupAdd(popup, "approveInRota", v, GuiConstants.approveInRota());
        ActionUtil.popupAdd(popup, "createSlaveVisit", v, GuiConstants.createSlaveVisit());
        ActionUtil.popupAdd(popup, "removeSlaveVisit", v, GuiConstants.removeSlaveVisit());

        ActionUtil.popupAddSeparator(popup, !v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Calendar);
        // Rota-related entries get the panel's current day as an extra argument and null as the
        // component argument.
        ActionUtil.popupAdd(popup, "copyRotaVisitToCalendar", v, GuiConstants.copyToRota(), panel.getCurrentDayLocal(), null);

        ActionUtil.popupAdd(popup, "rotaVisitUndeleteServiceVisit", v, GuiConstants.undeleteInRota(), panel.getCurrentDayLocal(), null);
        ActionUtil.popupAdd(popup, "rotaVisitResetServiceVisitAction", v, GuiConstants.revertToRota(), panel.getCurrentDayLocal(), null);

        ActionUtil.popupAdd(popup, "createRotaSlaveVisit", v, GuiConstants.createSlaveVisit());
        ActionUtil.popupAdd(popup, "removeSlaveRotaVisit", v, GuiConstants.removeSlaveVisit());
        // The compact entry's description is built from the route and the compact planning method,
        // so the entry is left out entirely when the panel has no route.
        if (panel.getRoute() != null) {
            String t = GuiConstants.getPlanningCommandDescription(PlanningOperationMethod.compact.name(), panel.getRoute(), sm.getRouteService());
            ActionUtil.popupAdd(popup, "compactOverlappingTransport", v, t, panel.getCurrentDayLocal(), null);
        }
        ActionUtil.popupAdd(popup, "removeFromRotaAction", v, GuiConstants.removeFromRota());
        ActionUtil.popupAdd(popup, "removeFromRotaParentAction", v, GuiConstants.removeRotaParentVisit());

        ActionUtil.popupAdd(popup, "recoupleDateStartTimeAction", v, GuiConstants.recoupleStartTimeDayOfWeek(), panel.getCurrentDayLocal(), null);
        ActionUtil.popupAdd(popup, "decoupleDateStartTimeAction", v, GuiConstants.decoupleStartTimeDate(), panel.getCurrentDayLocal(), null);
        ActionUtil.popupAdd(popup, "recoupleStartTimeAction", v, GuiConstants.recoupleStartTime(), panel.getCurrentDayLocal(), null);
        ActionUtil.popupAdd(popup, "decoupleDayOfWeekStartTimeAction", v, GuiConstants.decoupleStartTimeDayOfWeek(), panel.getCurrentDayLocal(), null);

        ActionUtil.popupAddSeparator(popup, !v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Rota);
        // Here the day is null and the panel itself is passed as the component, the reverse of the
        // date-bound rota entries above.
        ActionUtil.popupAdd(popup, "showNotesDialogAction", v, GuiConstants.notes(), null, (JComponent) panel);
        ActionUtil.popupAdd(popup, "showVisitHistoryAction", v, GuiConstants.history());

        ActionUtil.popupAddSeparator(popup, ServiceVisitUtil.isExternal(v));
        ActionUtil.popupAdd(popup, "showInCustomerCalendarAction", v, GuiConstants.showInCustomerCalendar());
        ActionUtil.popupAdd(popup, "showServiceAgreementAction", v, GuiConstants.showServiceAgreementChild());
        ActionUtil.popupAdd(popup, "showCustomerAction", v, GuiConstants.showCustomer());
        ActionUtil.popupAdd(popup, "showVisitProfileAction", v, GuiConstants.showVisitProfile());
        // The reset-travel-time entry targets the transport leg the panel holds for this visit
        // rather than the visit itself.
        GeoDistance d = panel.getTransport(v);

        ActionUtil.popupAdd(popup, "resetGeoDistance", d, "Nulstil vejtid", null, null);
        
        // Alt is read while the menu is being built, so it must be held when the popup is opened,
        // not when an entry is chosen.
        if (sm.isSystemAdmin() && KeyboardUtil.isAltPressed()) {
            ActionUtil.popupAddSeparator(popup, true);
            ActionUtil.popupAdd(popup, "resourceShowRaw", v, "Raw");

            // For a rota-owned visit the origin id is looked up in the rota. If no rota visit is
            // found, only the visit's own raw entry is added.
            if (v.getCurrentOwner() == ServiceVisit.Origin.Rota) {
                RotaVisit rv = sm.getRota().getResource(v.getOriginId());
                if (rv != null) {
                    ActionUtil.popupAdd(popup, "resourceShowRaw", rv, "Rota Raw");
                }
            }
            ActionUtil.popupAdd(popup, "requestExternalResourceUpdate", v, GuiConstants.updateExternalRessource());
        }

        // Returns the JMenu's underlying JPopupMenu, which holds the same items and can be shown
        // directly.
        return popup.getPopupMenu();
    }

    /**
     * Adds one entry per cancellation resource, sorted by name, each bound to the action id that
     * SetVisitStateCancelledAction derives from that cancellation. The label is the name followed
     * by its translated rule flags in parentheses. For a reason with the replacement and
     * include-transport flags set, the label is the name, a space, then "(" + the two translated
     * words joined by ", " + ")". A reason with no flags keeps its bare name.
     */
    private static void addCancellationSubmenu(JMenu popup, ServiceManager sm, ServiceVisit v) {
        JMenu item = new JMenu(GuiConstants.cancelVisit());

        // Ordering uses String.compareTo, so it is case-sensitive: upper-case names sort before
        // lower-case ones.
        sm.getCancellationService().getResources().stream().sorted((a, b) -> a.getName().compareTo(b.getName())).forEach(c -> {
            String name = c.getName();
            List<String> rules = new LinkedList<String>();
            if (c.isReplacement()) {
                rules.add(ReportConstants.translate("Cancellation", "replacement"));
            }
            // Customer-paid is decided by InvoiceUtil rather than by a getter on the cancellation
            // itself.
            if (InvoiceUtil.isCustomerPaid(c)) {
                rules.add(ReportConstants.translate("Cancellation", "customerPaid"));
            }
            if (c.includeTransport()) {
                rules.add(ReportConstants.translate("Cancellation", "includeTransport"));
            }

            if (!rules.isEmpty()) {
                name = name + " (" + rules.stream().collect(Collectors.joining(", ")) + ")";
            }
            ActionUtil.popupAdd(item, SetVisitStateCancelledAction.getId(c), v, name, null, null);
        });

        // The submenu is skipped when it ended up with no items, for example when the service
        // returns no cancellations.
        if (item.getItemCount() != 0) {
            popup.add(item);
        }
    }

}
