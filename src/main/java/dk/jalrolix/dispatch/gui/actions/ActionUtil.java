/*
 * Keeps a static registry of context-menu actions keyed by their id, and adds those actions to
 * Swing menus. generateActions fills the registry from a ServiceManager, so it must run before any
 * id lookup; an unknown id resolves to null and its menu item is simply never shown. The popupAdd
 * overloads resolve an action and hand an eligibility check plus a menu-item factory to
 * popupAddAsync. That method adds the real item directly, or first adds a hidden placeholder that
 * is filled in once a slow check finishes. addMenuItem builds nested submenus from a path of
 * labels.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.actions.copypaste.CopyPropertySetAction;
import dk.jalrolix.dispatch.gui.actions.copypaste.ExportUpdatePropertySetXMLAction;
import dk.jalrolix.dispatch.gui.actions.copypaste.PastePropertySetAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.CopyPlanningProfileAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.EmployeeDisableDecisionSupportAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.EmployeeEnableDecisionSupportAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.ExportPlanningAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.ImportPlanningAction;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.PastePlanningProfileAction;
import dk.jalrolix.dispatch.gui.actions.rotadeviation.DecoupleDayOfWeekStartTimeAction;
import dk.jalrolix.dispatch.gui.actions.rotadeviation.RecoupleStartTimeToStandardAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementCompleteAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementCopy;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementOrderEndingOnEndDateAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementOrderStatusAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementOrderStatusFamilyAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementRecalcFulfillmentAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementReorderAction;
import dk.jalrolix.dispatch.gui.actions.serviceagreement.ServiceAgreementReplacement;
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
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowDayRouteChildDialogAction;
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
import dk.jalrolix.dispatch.gui.actions.timerelation.EmployeeDisableTimeRelationAction;
import dk.jalrolix.dispatch.gui.actions.timerelation.EmployeeEnableTimeRelationAction;
import dk.jalrolix.dispatch.gui.actions.violation.SetViolationStateApproved;
import dk.jalrolix.dispatch.gui.actions.violation.SetViolationStateRaised;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.web.WebClient;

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
	 * Registry shared by all lookups, keyed by each action's getId(); registering a second action
	 * with the same id replaces the first.
	 */
	private static Map<String, AbstractAction<? extends AbstractResource>> actionMap = new HashMap<>();
	/**
	 * Registers every action once; the three ShowDayRouteChildDialogAction and
	 * ShowRouteChildDialogAction instances, which differ only by their number argument, all stay
	 * reachable only if their getId() values differ.
	 */
	public static void generateActions(ServiceManager sm) {
		addAction(new ApproveTentativeVisitAction(sm));
		addAction(new UndoTentativeMoveAction(sm));

		addAction(new SetVisitStateUncancelAction(sm));
		addAction(new SetVisitStateAcceptedAction(sm));

		addAction(new ActualTimeShowVisitAction(sm));
		addAction(new ActualTimeHideVisitAction(sm));

		// One cancellation action is registered per Cancellation resource, so the set of such
		// actions follows the cancellation data rather than being fixed.
		Consumer<Cancellation> registerCancellation = (c) -> {
			// The action is kept in the registry and used later, so it is deliberately not closed
			// here.
			@SuppressWarnings("resource")
			SetVisitStateCancelledAction a = new SetVisitStateCancelledAction(sm, c);
			addAction(a);
		};
		// The refresh handler is attached before the existing resources are walked, so a
		// cancellation updated in between is still registered; an updated cancellation whose id is
		// already present replaces its older action.
		sm.getCancellationService().resourceUpdated().addRefreshHandler((s, e) -> registerCancellation
				.accept((Cancellation) ((VersionRefreshResourceEvent) e).getUpdated()));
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

		addAction(new ShowNotesDialogAction(sm));
		addAction(new ShowVisitHistoryAction(sm));
		addAction(new ShowRotaVisitHistoryAction(sm));
		addAction(new ShowInCustomerCalendarAction(sm));
		addAction(new ShowServiceAgreementAction(sm));
		addAction(new ShowCustomerAction(sm));
		addAction(new ShowVisitProfileAction(sm));

		addAction(new AnonymizeCustomer(sm));

		addAction(new CalculateVisitProfileEmployee(sm));
		addAction(new CalculateVisitProfilePackage(sm));

		addAction(new RemoveFromRotaAction(sm));
		addAction(new RemoveFromRotaParentAction(sm));
		addAction(new DecoupleDayOfWeekStartTimeAction(sm));
		addAction(new RecoupleStartTimeToStandardAction(sm));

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

		addAction(new EmployeeDisableDecisionSupportAction(sm));
		addAction(new EmployeeEnableDecisionSupportAction(sm));

		addAction(new EmployeeDisableTimeRelationAction(sm));
		addAction(new EmployeeEnableTimeRelationAction(sm));

		addAction(new ShowDayRouteDialogAction(sm));
		addAction(new ShowDayRouteChildDialogAction(sm, 1));
		addAction(new ShowDayRouteChildDialogAction(sm, 2));
		addAction(new ShowDayRouteChildDialogAction(sm, 3));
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
		addAction(new ServiceAgreementReplacement(sm));
		addAction(new ServiceAgreementCopy(sm));

		// The first argument is the registry id and the second the status to set;
		// "ServiceAgreementNew" passes null as its status.
		addAction(new ServiceAgreementOrderStatusAction("ServiceAgreementProgress", "PROGRESS", sm));
		addAction(new ServiceAgreementOrderStatusFamilyAction("ServiceAgreementFamilyProgress", "PROGRESS", sm));
		addAction(new ServiceAgreementOrderStatusAction("ServiceAgreementPlanned", "PLANNED", sm));
		addAction(new ServiceAgreementOrderStatusFamilyAction("ServiceAgreementFamilyPlanned", "PLANNED", sm));
		addAction(new ServiceAgreementOrderStatusAction("ServiceAgreementNew", null, sm));
		addAction(new ServiceAgreementSetMissingOrderStatusAction(sm));
		addAction(new ServiceAgreementCompleteAction(sm));
		addAction(new ServiceAgreementReorderAction(sm));
		addAction(new ServiceAgreementOrderEndingOnEndDateAction(sm));
		addAction(new ServiceAgreementRecalcFulfillmentAction(sm));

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
		addAction(new CustomerAvoidEmployeesAction(sm));
		addAction(new CustomerPreferredGenderAction(sm));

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

		// Anonymous property actions: the id comes first and the property names it edits second;
		// eligibility here depends only on the geo-location filter, ignoring the resource and day.
		addAction(new AbstractSetPropertyAction<ResourceGroup>("wfsURL",
				Arrays.asList("wfsURL", "wfsFeatureNamePropertyId"), ResourceGroup.class, sm) {
			@Override
			public boolean isEligible(ResourceGroup r, LocalDate day) { return sm.getGeoLocationFilter().isEnabled(); }
		});
		addAction(new AbstractSetPropertyAction<ResourceGroup>("visitProfileGoal",
				Arrays.asList("visitProfileGoal"), ResourceGroup.class, sm) {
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
	 * The key is taken from the action itself, so callers of popupAdd must use the same string the
	 * action reports from getId().
	 */
	private static void addAction(AbstractAction<? extends AbstractResource> action) {
		actionMap.put(action.getId(), action);
	}
	/**
	 * The cast is unchecked: if the caller's R does not match what the action handles, the
	 * mismatch only surfaces when the action is called with the resource.
	 */
	@SuppressWarnings("unchecked")
	private static <R extends AbstractResource> AbstractAction<R> getAction(String id) {
		return (AbstractAction<R>)actionMap.get(id);
	}

	/**
	 * No text, day or component given, so the menu text later comes from action.getTitle(r).
	 */
	public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, R r) {
		popupAdd(popup, id, r, null, (JComponent)null);
	}
	public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, R r, String actionText) {
		// Explicit menu text, with no day or component.
		popupAdd(popup, id, r, actionText, null, (JComponent)null);
	}
	public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, R r, LocalDate day, JComponent c) {
		// Typed as AbstractAction<AbstractResource> so that any resource type R can be passed to
		// it.
		AbstractAction<AbstractResource> action = getAction(id);
		popupAdd(popup, action, r, day, c);
	}
	public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, R r, String actionText, LocalDate day, JComponent c) {
		AbstractAction<AbstractResource> action = getAction(id);
		popupAdd(popup, action, r, actionText, day, c);
	}
	/**
	 * Direct-action variant with explicit text; day and component are passed as null.
	 */
	public static <R extends AbstractResource> void popupAdd(JMenu popup, AbstractAction<R> action, R r, String actionText) {
		popupAdd(popup, action, r, actionText, null, null);
	}

	/**
	 * An item is shown only when the action exists, is enabled, and is eligible for this resource
	 * and day; a null action from an unknown id hides the item instead of throwing.
	 */
	private static <R extends AbstractResource> boolean show(AbstractAction<R> action, R r, LocalDate day) {
		return action != null && action.isEnabled() && action.isEligible(r, day);
	}
	/**
	 * Same check for a selection of several resources, using the list form of isEligible.
	 */
	private static <R extends AbstractResource> boolean show(AbstractAction<R> action, List<R> r, LocalDate day) {
		return action != null && action.isEnabled() && action.isEligible(r, day);
	}

	// Evaluates the condition asynchronously; if it takes too long, a placeholder item is added
	// to the menu and later replaced by the real item's text and listeners.
	private static void popupAddAsync(JMenu popup,
			Supplier<Boolean> condition,
			Supplier<JMenuItem> menuSupplier) {
		// The placeholder starts enabled and hidden; that combination means the check has not
		// resolved yet. Disabling it is the signal that the callback has already handled the item.
		JMenuItem temp = new JMenuItem("henter...");
		temp.setVisible(false);
		// On a true condition, a placeholder the caller already added is turned into the real item
		// by copying its text and listeners; otherwise the placeholder is disabled and the real
		// item is added directly. On a false condition, the placeholder is just disabled, so it is
		// never added.
		boolean runningAsync = WebClient.requestSwingAsync(() -> {
			if (condition.get()) {
				JMenuItem menuItem = menuSupplier.get();
				// Locking on temp pairs with the block after the call, so the callback's
				// check-then-change and the caller's check-then-add cannot interleave.
				synchronized (temp) {
					// Membership in the menu tells whether the caller gave up waiting and already
					// inserted the placeholder.
					if (List.of(popup.getMenuComponents()).contains(temp)) {
						temp.setEnabled(true);
						temp.setVisible(true);
						List.of(menuItem.getActionListeners())
							.forEach(temp::addActionListener);
						temp.setText(menuItem.getText());
						JPopupMenu p = popup.getPopupMenu();
						// Repacking resizes an open popup to fit the text that just replaced the
						// placeholder's.
						if (p.isVisible()) p.pack();
					} else {
						// Disabling marks the placeholder as resolved, so the caller's check below
						// will not add it beside the real item.
						temp.setEnabled(false);
						popup.add(menuItem);
					}
				}
			} else {
				synchronized (temp) {
					temp.setEnabled(false);
				}
			}
			return false;
		}, true, 500);
		// A true result means the check is still running. If the callback has not yet touched the
		// placeholder (still enabled and hidden), it is inserted disabled and hidden, to be
		// revealed later. Example: a slow check that returns true afterwards finds temp in the
		// menu, enables it and shows it with the action's text; one that returns false leaves it
		// hidden and disabled.
		if (runningAsync) {
			synchronized (temp) {
				if (temp.isEnabled() && !temp.isVisible()) {
					temp.setEnabled(false);
					popup.add(temp);
				}
			}
		}
	}
	public static <R extends AbstractResource> void popupAdd(JMenu popup, AbstractAction<R> action, R r, LocalDate day, JComponent c) {
		// The title is computed inside the supplier, so getTitle is called only for an action that
		// passed the eligibility check.
		popupAddAsync(popup, () -> show(action,r, day), () -> getJMenuItemAction(action,r,action.getTitle(r), day, c));
	}
	public static <R extends AbstractResource> void popupAdd(JMenu popup, AbstractAction<R> action, R r, String actionText, LocalDate day, JComponent c) {
		popupAddAsync(popup, () -> show(action,r, day), () -> getJMenuItemAction(action,r,actionText, day, c));
	}
	/**
	 * Multi-selection variant; the action is looked up by id and a null result is hidden by show.
	 */
	public static <R extends AbstractResource> void popupAdd(JMenu popup, String id, List<R> r, String actionText, LocalDate day, JComponent c) {
		AbstractAction<R> action = getAction(id);
		popupAddAsync(popup, () -> show(action,r, day), () -> getJMenuItemAction(action,r,actionText, day, c));
	}
	private static <R extends AbstractResource> JMenuItem getJMenuItemAction(AbstractAction<R> action, R r, String actionText, LocalDate day, JComponent c) {
		JMenuItem item = new JMenuItem(actionText);
		// The click handler hands the work to runSwingAsync and returns at once; the resource,
		// component and day are the ones captured when the menu was built, not read at click time.
		item.addActionListener(e -> WebClient.runSwingAsync(() -> action.performAction(r, c, day)));
		return item;
	}
	private static <R extends AbstractResource> JMenuItem getJMenuItemAction(AbstractAction<R> action, List<R> r, String actionText, LocalDate day, JComponent c) {
		JMenuItem item = new JMenuItem(actionText);
		// Same as the single-resource form, but performAction receives the whole list.
		item.addActionListener(e -> WebClient.runSwingAsync(() -> action.performAction(r, c, day)));
		return item;
	}

	/**
	 * Lets callers add a separator conditionally without their own if.
	 */
	public static void popupAddSeparator(JMenu popup, boolean add) {
		if (add)
			popup.addSeparator();
	}

	/**
	 * Every path element except the last names a submenu, reused when one with exactly that text
	 * already exists and otherwise created and appended; the last element is passed to the
	 * provider as the item's name. Example: path ["Export","CSV"] finds or creates "Export" under
	 * popupMenu, then adds provider.apply("CSV") to it. A one-element path adds straight to
	 * popupMenu, and an empty path makes removeLast throw NoSuchElementException.
	 */
	public static JMenuItem addMenuItem(JMenu popupMenu, List<String> path, Function<String,JMenuItem> menuItemProvider) {
		JMenu menu = popupMenu;
		LinkedList<String> nodes = new LinkedList<>(path);
		String name = nodes.removeLast();
		for (String sub : nodes) {
			// menu is reassigned in the loop, so the lambda below needs this effectively final
			// copy to add a missing submenu to the right parent.
			JMenu t = menu;
			menu = Stream.of(menu.getMenuComponents())
					.filter(JMenu.class::isInstance).map(JMenu.class::cast)
					.filter(m -> m.getText().equals(sub))
					.findFirst()
					.orElseGet(() -> (JMenu) t.add(new JMenu(sub)));
		}
		// The item is returned so callers can configure it after it is placed.
		JMenuItem m = menuItemProvider.apply(name);
		menu.add(m);
		return m;
	}
}
