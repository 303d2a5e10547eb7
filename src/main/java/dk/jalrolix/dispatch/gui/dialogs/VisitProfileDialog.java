package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.Dialog;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Dialog for viewing visitation profile of customer
 */

public class VisitProfileDialog extends ResourceDialog<Customer> {
	/**
	 * Only one profile dialog is tracked at a time. Opening a new one closes this one.
	 */
	private static VisitProfileDialog currentDialog = null;
	private static JComponent currentOwner;
	private Customer customer;

	private CustomerDialogVisitProfileTab profileTab;
	private boolean reopen; // should be opened again because current is obsolete

	private static String getTitle(Customer customer) {
		return GuiConstants.visitProfileTab()
				+ Optional.ofNullable(customer).map(c -> " (" + c.getFullName() + ")").orElse("");
	}

	public static void onFocusOn(JComponent owner, Customer customer) {
		// Only acts while a dialog is showing a different customer. Focus on the same customer
		// keeps the open dialog.
		if (currentDialog != null && currentDialog.isVisible() && !currentDialog.customer.getId().equals(customer.getId())) {
			// focus changed to new customer while dialog shown
			new VisitProfileDialog(owner, currentDialog.serviceManager, customer);
		}
	}

	public VisitProfileDialog(JComponent owner, ServiceManager serviceManager, Customer customer) {
		super(owner, Customer.class, getTitle(customer), serviceManager, null);

		currentOwner = owner;
		if (currentDialog != null && currentDialog.isVisible()) {
			// currentDialog != null but is not visible when current is obsolete or closed
			if (currentDialog.hasInputChanged()) { // there are changes that has not been saved
				currentDialog.setVisible(true);
				int r = JOptionPane.showOptionDialog(currentDialog, "Der er ændringer i dialog, som ikke er gemt. Fortsæt med at åbne ny dialog?", "Advarsel",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] { "Fortsæt", "Fortryd" }, null);
				// Any answer but "Fortsæt", including closing the prompt, returns before this
				// dialog becomes current or visible, so the existing dialog stays.
				if (r != 0) {
					return; // don't change current
				}
			}
		}

		this.customer = customer;
		setupGui();
		setModalityType(Dialog.ModalityType.MODELESS);
		// The old dialog is closed only after the new one is built, so one dialog is always
		// present.
		if (currentDialog != null)
			currentDialog.closeDialog();
		currentDialog = this;
		actionButton.setText(getActionMessage(action) + " (lukker ikke)");
		setVisible(true);
	}

	protected void setupGui() {
		profileTab = new CustomerDialogVisitProfileTab(serviceManager);
		setMiddlePanel(profileTab.getVisitProfileTab(customer));
	}

	@Override
	protected boolean usesReportLayout() {
		return false;
	}

	@Override
	protected void removeEventHandlers() {
		super.removeEventHandlers();
		if (profileTab != null) {
			profileTab.removeEventHandlers();
		}
	}

	@Override
	protected Map<String, String> getProperties() {
		Map<String, String> prop = super.getProperties();
		profileTab.setPropertyUpdate(prop);
		return prop;
	}

	@Override
	public boolean isInputValid() {
		return profileTab.isInputValid();
	}

	@Override
	protected boolean hasInputChanged() {
		return profileTab.hasInputChanged();
	}

	@Override
	protected boolean mySaveAction() {
		// if current saved, reopen current profile to avoid changing an obsolete profile
		reopen = true;
		boolean b = super.mySaveAction();
		if (!b)
			reopen = false; // if save failed
		return b;
	}

	@Override
	protected boolean saveAction() {
		Map<String, String> prop = getProperties();
		// The modifier is built from the version loaded with this customer, so the save targets
		// that version.
		VersionModifier versionModifier = serviceManager.getVersionModifier(customer.getVersion());
		serviceManager.getCustomerService().addResourceProperties(customer.getId(), prop, versionModifier);
		return true;
	}

	/** The action button saves, as Ctrl+Enter does, and the dialog reopens on the saved profile. */
	@Override
	protected boolean createAction() {
		return mySaveAction();
	}

	@Override
	protected void closeDialog() {
		super.closeDialog();
		if (reopen) {
			// Clearing first makes the new constructor skip the unsaved-changes prompt and not
			// call closeDialog on this dialog again, which would reopen endlessly.
			currentDialog = null; // to allow reopen without dialog (ask if save changes)
			// reopen current profile
			Customer c = serviceManager.getCustomerService().getResource(customer.getId());
			new VisitProfileDialog(currentOwner, serviceManager, c);
			// see onFocusOn(...) about a new dialog for another customer
		}
	}
}
