/*
 * Keeps a static registry of menu actions keyed by id and builds Swing popup menu entries from it.
 * generateActions must run before any lookup by id. It creates one action of each kind, all bound
 * to the same ServiceManager, plus one cancel action per cancellation resource. The popupAdd
 * overloads find an action by id or take one directly, then give popupAddAsync a visibility check
 * and a factory for the menu item. Those two run inside WebClient.requestSwingAsync, and a hidden
 * placeholder item can hold the entry's place in the menu until the result arrives. Clicking an
 * item calls the action's performAction through WebClient.runSwingAsync.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.actions.copypaste.CopyPropertySetAction;
import dk.jalrolix.dispatch.gui.actions.copypaste.ExportUpdatePropertySetXMLAction;
import dk.jalrolix.dispatch.gui.actions.copypaste.PastePropertySetAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.CopyPlanningProfileAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.ExportPlanningAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.ImportPlanningAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.PastePlanningProfileAction;
import dk.jalrolix.dispatch.gui.actions.rotadeviation.DecoupleDayOfWeekStartTimeAction;
import dk.jalrolix.dispatch.gui.actions.rotadeviation.RecoupleStartTimeToStandardAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementCompleteAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementOrderEndingOnEndDateAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementOrderStatusAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementOrderStatusFamilyAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementReorderAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementReplacementDialog;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementResetWarning;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementResponsibleAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementResponsibleFamilyAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementResponsibleResetAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementResponsibleResetFamilyAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementSetMissingOrderStatusAction;
import dk.jalrolix.dispatch.gui.actions.servicevisitstate.SetVisitStateAcceptedAction;
import dk.jalrolix.dispatch.gui.actions.servicevisitstate.SetVisitStateCancelledAction;
import dk.jalrolix.dispatch.gui.actions.servicevisitstate.SetVisitStateCompletedAction;
import dk.jalrolix.dispatch.gui.actions.servicevisitstate.SetVisitStateNewAction;
import dk.jalrolix.dispatch.gui.actions.servicevisitstate.SetVisitStateUncancelAction;
import dk.jalrolix.dispatch.gui.actions.servicevisitstate.SetVisitStateUncompletedAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ApproveCustomerAddressAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ApproveLocationAddressAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowCustomerAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowCustomerAddressAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowCustomerHistoryAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowCustomerInExternalWeb;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowDayRouteDialogAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowDayRouteHeaderHistoryAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowEmployeeAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowEmployeeHistoryAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowInCustomerCalendarAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowNoteHistoryAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowNotesDialogAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowRotaVisitHistoryAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowRouteChildDialogAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowRouteHistoryAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowServiceAgreementAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowServiceAgreementHistoryAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowServiceAgreementRotaVisitsAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowServiceAgreementVisitsAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowVisitHistoryAction;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowVisitProfileAction;
import dk.jalrolix.dispatch.gui.actions.violation.SetViolationStateApproved;
import dk.jalrolix.dispatch.gui.actions.violation.SetViolationStateRaised;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ActionUtil {

    /**
     * Shared by every caller of this class. Adding an action whose id is already present replaces
     * the earlier one, and looking up an unregistered id yields null.
     */
    private static Map<String, AbstractAction<? extends AbstractResource>> actionMap = new HashMap<>();

    public static void generateActions(ServiceManager sm) {

        addAction(new ApproveTentativeVisitAction(sm));
        addAction(new UndoTentativeMoveAction(sm));

        addAction(new SetVisitStateUncancelAction(sm));
        addAction(new SetVisitStateAcceptedAction(sm));

        // Each Cancellation resource gets its own cancel action, built around that resource.
        Consumer<Cancellation> registerCancellation = c -> {
            SetVisitStateCancelledAction a = new SetVisitStateCancelledAction(sm, c);
            addAction(a);
        };
        // The refresh handler is attached before the existing resources are walked, so
        // cancellations updated from then on also get their action. If the new action reports an
        // id that is already stored, it replaces the stored one.
        sm.getCancellationService().resourceUpdated().addRefreshHandler((s, e) -> {
            registerCancellation.accept((Cancellation) ((VersionRefreshResourceEvent) e).getUpdated());
        });
        sm.getCancellationService().getResources().forEach(registerCancellation);

        addAction(new SetMovedByCustomerAction(sm));
        addAction(new SetMovedByOfficeAction(sm));
        addAction(new SetMovedByNoneAction(sm));

        addAction(new SetVisitStateNewAction(sm));
        addAction(new SetVisitStateCompletedAction(sm));
        addAction(new SetVisitStateUncompletedAction(sm));

        addAction(new RemoveServiceVisitAction(sm));
        addAction(new RemoveServiceVisitParentAction(sm));
        addAction(new ApproveInRotaAction(sm));
        addAction(new RotaVisitCopyToCalendarAction(sm));
        addAction(new RotaVisitUndeleteServiceVisitAction(sm));
        addAction(new RotaVisitResetServiceVisitAction(sm));

        //Custom Actions
        addAction(new ShowNotesDialogAction(sm));
        addAction(new ShowVisitHistoryAction(sm));
        addAction(new ShowRotaVisitHistoryAction(sm));
        addAction(new ShowInCustomerCalendarAction(sm));
        addAction(new ShowServiceAgreementAction(sm));
        addAction(new ShowCustomerAction(sm));
        addAction(new ShowVisitProfileAction(sm));

        addAction(new AnonymizeCustomer(sm));
        addAction(new CalculateVisitProfile(sm));
        addAction(new RemoveFromRotaAction(sm));
        addAction(new RemoveFromRotaParentAction(sm));
        addAction(new DecoupleDayOfWeekStartTimeAction(sm));
        addAction(new RecoupleStartTimeToStandardAction(sm));

        //Custom functional actions
        addAction(new SetVisitNotToBeMovedAction(sm));
        addAction(new SetVisitCanBeMovedAction(sm));
        addAction(new VisitLeaveFamilyAction(sm));
        addAction(new SlaveVisitCreateAction(sm));
        addAction(new SlaveVisitRemoveAction(sm));
        addAction(new SlaveRotaVisitCreateAction(sm));
        addAction(new SlaveRotaVisitRemoveAction(sm));
        addAction(new CompactOverlappingTransportVisitsAction(sm));

        addAction(new ExportPlanningAction(sm));
        addAction(new ImportPlanningAction(sm));
        addAction(new CopyPlanningProfileAction(sm));
        addAction(new PastePlanningProfileAction(sm));
        addAction(new CopyPropertySetAction(sm));
        addAction(new PastePropertySetAction(sm));
        addAction(new ExportUpdatePropertySetXMLAction(sm));
        addAction(new ShowDayRouteDialogAction(sm));
        addAction(new LockDayRouteAction(sm));
        addAction(new ApproveAllTentativeChangesAction(sm));
        addAction(new CancelAllTentativeChangesAction(sm));
        addAction(new TouchAllVisitsAction(sm));
        addAction(new ShowEmployeeAction(sm));
        addAction(new ServiceAgreementResetWarning(sm));
        addAction(new ShowServiceAgreementVisitsAction(sm));
        addAction(new ShowServiceAgreementRotaVisitsAction(sm));
        addAction(new ShowServiceAgreementHistoryAction(sm));
        addAction(new ServiceAgreementResponsibleAction(sm));
        addAction(new ServiceAgreementResponsibleFamilyAction(sm));
        addAction(new ServiceAgreementResponsibleResetAction(sm));
        addAction(new ServiceAgreementResponsibleResetFamilyAction(sm));
        addAction(new ServiceAgreementReplacementDialog(sm));
        // The same classes are registered under different ids with different status values; the
        // last of these passes null as the status.
        addAction(new ServiceAgreementOrderStatusAction("ServiceAgreementProgress", "PROGRESS", sm));
        addAction(new ServiceAgreementOrderStatusFamilyAction("ServiceAgreementFamilyProgress", "PROGRESS", sm));
        addAction(new ServiceAgreementOrderStatusAction("ServiceAgreementPlanned", "PLANNED", sm));
        addAction(new ServiceAgreementOrderStatusFamilyAction("ServiceAgreementFamilyPlanned", "PLANNED", sm));
        addAction(new ServiceAgreementOrderStatusAction("ServiceAgreementNew", null, sm));
        addAction(new ServiceAgreementSetMissingOrderStatusAction(sm));
        addAction(new ServiceAgreementCompleteAction(sm));
        addAction(new ServiceAgreementReorderAction(sm));
        addAction(new ServiceAgreementOrderEndingOnEndDateAction(sm));
        addAction(new ShowEmployeeHistoryAction(sm));
        addAction(new ShowCustomerHistoryAction(sm));
        addAction(new ShowCustomerInExternalWeb(sm));
        addAction(new ShowDayRouteHeaderHistoryAction(sm));
        addAction(new ShowRouteHistoryAction(sm));
        addAction(new ConvertRouteToServiceCenterAction(sm));
        addAction(new ShowCustomerAddressAction(sm));
        addAction(new ApproveCustomerAddressAction(sm));
        addAction(new ApproveLocationAddressAction(sm));
        addAction(new ShowNoteHistoryAction(sm));
        addAction(new CustomerAllowedEmployeesAction(sm));
        // Three instances differ only in the integer argument. Each must report its own id, or the
        // map keeps only the last one added.
        addAction(new ShowRouteChildDialogAction(sm, 1));
        addAction(new ShowRouteChildDialogAction(sm, 2));
        addAction(new ShowRouteChildDialogAction(sm, 3));
        addAction(new SetViolationStateApproved(sm));
        addAction(new SetViolationStateRaised(sm));
        addAction(new ExternalResourceUpdateAction(sm));
        addAction(new ResourceGroupUpdateAction(sm));
        addAction(new ResourceShowRawAction(sm));
        addAction(new ResourceDeleteHistory(sm));
        addAction(new DutyRosterUpdateRequestAction(sm));
        // These anonymous subclasses decide eligibility from a global setting alone and ignore the
        // resource and day. The item therefore shows for any ResourceGroup, or any Customer below,
        // whenever the setting is on and the action is enabled.
        addAction(new AbstractSetPropertyAction<ResourceGroup>("wfsURL", Arrays.asList("wfsURL", "wfsFeatureNamePropertyId"), ResourceGroup.class, sm) {
            @Override
            public boolean isEligible(ResourceGroup r, LocalDate day) {
                return sm.getGeoLocationFilter().isEnabled();
            }
        });
        addAction(new AbstractSetPropertyAction<ResourceGroup>("visitProfileGoal", Arrays.asList("visitProfileGoal"), ResourceGroup.class, sm) {
            @Override
            public boolean isEligible(ResourceGroup r, LocalDate day) {
                return sm.isFeatureEnabled("visitprofile");
            }
        });
        addAction(new AbstractSetPropertyAction<Customer>("parking", Arrays.asList("parking"), Customer.class, sm) {
            @Override
            public boolean isEligible(Customer r, LocalDate day) {
                return TransportUtil.isTransportFeatureEnabled(sm.getPropertyService());
            }
        });
        addAction(new ResetWorkingHoursAction(sm));
        addAction(new ResetGeoDistanceAction(sm));
    }

    /**
     * Keyed by the action's own getId, so an id passed to popupAdd must equal what the action
     * reports.
     */
    private static void addAction(AbstractAction<? extends AbstractResource> action) {
        actionMap.put(action.getId(), action);
    }

    /**
     * The cast is unchecked: the caller chooses R and nothing here verifies it against the
     * action's real resource type. Returns null for an unknown id, and for every id before
     * generateActions has run.
     */
    private static <R extends AbstractResource> AbstractAction<R> getAction(String id) {
        return (AbstractAction<R>) actionMap.get(id);
    }

    /**
     * The item text comes from the action's own title, since this overload passes no day or
     * component.
     */
    public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, R r) {
        popupAdd(popup, id, r, null, null);
    }

    public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, R r, String actionText) {
        popupAdd(popup, id, r, actionText, (LocalDate) null, (JComponent) null);
    }

    /**
     * A null lookup result is passed on unchanged and simply produces no item, because show tests
     * for null before anything touches the action.
     */
    public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, R r, LocalDate day, JComponent c) {
        AbstractAction<AbstractResource> action = (AbstractAction<AbstractResource>) getAction(id);
        popupAdd(popup, action, r, day, c);
    }

    public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, R r, String actionText, LocalDate day, JComponent c) {
        AbstractAction<AbstractResource> action = (AbstractAction<AbstractResource>) getAction(id);
        popupAdd(popup, action, r, actionText, day, c);
    }

    public static <R extends AbstractResource> void popupAdd(JMenu popup, AbstractAction<R> action, R r, String actionText) {
        popupAdd(popup, action, r, actionText, null, null);
    }

    /**
     * An item is offered only if the action exists, is enabled and accepts this resource on this
     * day. The checks short-circuit in that order, so isEligible is never called on a missing or
     * disabled action.
     */
    private static <R extends AbstractResource> boolean show(AbstractAction<R> action, R r, LocalDate day) {
        return (action != null)
                && (action.isEnabled())
                && (action.isEligible(r, day));
    }

    /**
     * The same check for a selection of several resources, using the list form of isEligible.
     */
    private static <R extends AbstractResource> boolean show(AbstractAction<R> action, List<R> r, LocalDate day) {
        return (action != null)
                && (action.isEnabled())
                && (action.isEligible(r, day));
    }

    /**
     * Adds the item from menuSupplier, possibly later, when condition holds. The placeholder's
     * enabled flag marks that the callback has not yet settled the item: the callback clears it
     * when it appends the real item itself or finds the condition false. The caller inserts the
     * placeholder only while the flag is still set. All reads and writes of the placeholder's
     * flags happen under its own lock, so the caller and the callback never act on half-updated
     * state.
     */
    private static void popupAddAsync(JMenu popup, Supplier<Boolean> condition, Supplier<JMenuItem> menuSupplier) {

        // The placeholder starts enabled and hidden. It becomes visible only if the callback fills
        // it in.
        JMenuItem temp = new JMenuItem("henter...");

        temp.setVisible(false);

        boolean runningAsync = WebClient.requestSwingAsync(() -> {
            if (condition.get()) {
                JMenuItem menuItem = menuSupplier.get();

                synchronized (temp) {
                    // The placeholder is already in the menu, so it takes over the real item's
                    // listeners and text in place, keeping its position and avoiding a second
                    // entry. The popup is repacked only while it is showing, so that the new entry
                    // fits.
                    if (List.of(popup.getMenuComponents()).contains(temp)) {
                        temp.setEnabled(true);
                        temp.setVisible(true);
                        List.of(menuItem.getActionListeners()).forEach(temp::addActionListener);
                        temp.setText(menuItem.getText());
                        JPopupMenu p = popup.getPopupMenu();
                        if (p.isVisible()) {
                            p.pack();
                        }
                    } else {
                        // The caller has not inserted the placeholder yet. Disabling it stops the
                        // caller from adding it afterwards, and the real item is appended instead.
                        temp.setEnabled(false);
                        popup.add(menuItem);
                    }
                }

            } else {
                synchronized (temp) {
                    // Disabled so that the caller does not insert a placeholder that would never
                    // be filled.
                    temp.setEnabled(false);
                }
            }
            return false;
        }, true, 500);

        // Only when requestSwingAsync returns true. The placeholder goes in, hidden and disabled,
        // only if the callback has not already settled the item.
        if (runningAsync) {
            synchronized (temp) {
                if (temp.isEnabled() && !temp.isVisible()) {
                    temp.setEnabled(false);
                    popup.add(temp);
                }
            }
        }
    }

    /**
     * getTitle is evaluated inside the supplier, so only after show has passed, when the action is
     * known to be non-null.
     */
    public static <R extends AbstractResource> void popupAdd(JMenu popup, AbstractAction<R> action, R r, LocalDate day, JComponent c) {

        popupAddAsync(popup, () -> {
            return show(action, r, day);
        }, () -> {
            return getJMenuItemAction(action, r, action.getTitle(r), day, c);
        });
    }

    /**
     * Same as the overload above, but with a caption given by the caller instead of the action's
     * title.
     */
    public static <R extends AbstractResource> void popupAdd(JMenu popup, AbstractAction<R> action, R r, String actionText, LocalDate day, JComponent c) {
        popupAddAsync(popup, () -> {
            return show(action, r, day);
        }, () -> {
            return getJMenuItemAction(action, r, actionText, day, c);
        });
    }

    /**
     * Multi-resource form: the whole list goes to the list overloads of isEligible and
     * performAction. R is not checked against the registered action.
     */
    public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, List<R> r, String actionText, LocalDate day, JComponent c) {
        AbstractAction<R> action = getAction(id);

        popupAddAsync(popup, () -> {
            return show(action, r, day);
        }, () -> {
            return getJMenuItemAction(action, r, actionText, day, c);
        });
    }

    /**
     * Each click starts a new task. It passes performAction the resource, component and day
     * references captured when the menu was built.
     */
    private static <R extends AbstractResource> JMenuItem getJMenuItemAction(AbstractAction<R> action, R r, String actionText, LocalDate day, JComponent c) {
        JMenuItem item = new JMenuItem(actionText);
        item.addActionListener((ActionEvent e) -> {
            WebClient.runSwingAsync(() -> {
                action.performAction(r, c, day);
            });
        });
        return item;
    }

    /**
     * List counterpart of the builder above: one click hands the whole list to a single
     * performAction call.
     */
    private static <R extends AbstractResource> JMenuItem getJMenuItemAction(AbstractAction<R> action, List<R> r, String actionText, LocalDate day, JComponent c) {
        JMenuItem item = new JMenuItem(actionText);
        item.addActionListener((ActionEvent e) -> {
            WebClient.runSwingAsync(() -> {
                action.performAction(r, c, day);
            });
        });
        return item;
    }

    /**
     * A false flag leaves the menu unchanged.
     */
    public static void popupAddSeparator(JMenu popup, boolean add) {
        if (add) {
            popup.addSeparator();
        }
    }

    /**
     * path lists submenu names followed by the item name, and the item itself comes from
     * menuItemProvider applied to that last name. Example: ["Export", "XML", "Plan"] reuses or
     * creates submenu Export under popupMenu, then XML under Export, and adds the provider's item
     * for "Plan" to XML. The path is copied, not changed. An empty path throws
     * NoSuchElementException from removeLast.
     */
    public static JMenuItem addMenuItem(JMenu popupMenu, List<String> path, Function<String, JMenuItem> menuItemProvider) {

        JMenu menu = popupMenu;

        LinkedList<String> nodes = new LinkedList<>(path);
        String name = nodes.removeLast();
        // Submenus are matched by exact text among direct children only, and the first match wins;
        // with no match a new JMenu is appended. t is an effectively final copy of menu so the
        // lambda can use it.
        for (String sub : nodes) {
            JMenu t = menu;
            menu = Stream.of(menu.getMenuComponents())
                    .filter (JMenu.class::isInstance)
                    .map    (JMenu.class::cast)
                    .filter (m -> m.getText().equals(sub))
                    .findFirst()
                    .orElseGet(() -> (JMenu) t.add(new JMenu(sub)));
        }
        JMenuItem m = menuItemProvider.apply(name);
        menu.add(m);

        return m;
    }
}
