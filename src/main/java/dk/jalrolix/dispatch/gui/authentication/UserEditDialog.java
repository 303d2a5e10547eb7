package dk.jalrolix.dispatch.gui.authentication;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.au.perpos.core.userauthentication.AuthenticationException;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Admin users can use this page for creating new users and for modifying
 * existing users.
 *
 */
public class UserEditDialog extends JDialog {

	// Initial pane objects
	private JLabel currentLoginIdLabel;

	private JLabel currentPasswordLabel;

	private final UserAuthenticationService authenticationService;

	private final CredentialInputFields credentials;

	private final JButton actionButton;

	private User currentUser;

	private final JLabel errorMessageLabel;

	/**
	 * Dialog modus
	 * UPDATE - Updates existing user
	 * CREATE - Create a new user
	 */
	public enum UserDialogType {
		UPDATE, CREATE
    }



	/**
	 * The dialog is packed on a later event so it resizes to fit the new message.
	 */
	private void setErrorLabel(String message){
		errorMessageLabel.setText(message);
		SwingUtilities.invokeLater(this::pack);
	}

	/**
	 * Initialised with the field declarations, before the constructor body runs, so
	 * setVisibleRadioButtons can already use it in the constructor.
	 */
	JPanel radioPanel = new JPanel();
	private final JRadioButton activeRadio;
	private final JRadioButton inactiveRadio;
	private final JRadioButton deleteRadio;

	public UserEditDialog(UserDialogType type, User user, String externalUserId,
			UserAuthenticationService userAuthenticationService) {
		// With no owner and application modality, setVisible(true) blocks the caller until the
		// dialog is hidden again.
		super(null, "", Dialog.ModalityType.APPLICATION_MODAL);
		// Setup radios
		this.authenticationService = Preconditions.checkNotNull(userAuthenticationService);
		activeRadio = new JRadioButton("Aktiv");
		activeRadio.setAlignmentY(Component.TOP_ALIGNMENT);
		// The group makes active, inactive and delete mutually exclusive.
		final ButtonGroup userState = new ButtonGroup();
		userState.add(activeRadio);

		inactiveRadio = new JRadioButton("Inaktiv");
		inactiveRadio.setAlignmentY(Component.TOP_ALIGNMENT);
		userState.add(inactiveRadio);

		deleteRadio = new JRadioButton("Slet");
		deleteRadio.setAlignmentY(Component.TOP_ALIGNMENT);
		userState.add(deleteRadio);

		// Warns as soon as delete is picked and clears the message when another state is chosen.
		ChangeListener deleteChange = (e) -> {
			if (deleteRadio.isSelected()){
				setErrorLabel("Sletter dette login id permanent");
			}
			else {
				setErrorLabel("");
			}
		};

		deleteRadio.addChangeListener(deleteChange);
		setVisibleRadioButtons(false);

		// Setup standard button
		actionButton = new JButton();
		// The fields get the OK button so they can enable or disable it while the user types.
		credentials = new CredentialInputFields(actionButton, new JPasswordField(), new JTextField());
		final JButton closeButton = new JButton("Afbryd");
		closeButton.addActionListener((e) -> {
			setVisible(false);
		});

		credentials.requestFocusOnLoginID();

		// Runs on OK: it checks that the login id is free, then deletes, updates or creates the
		// user for externalUserId, stores the result in currentUser and hides the dialog.
		final ActionListener submitAction = (event) -> {
			final String loginId = credentials.getLoginId();
			final String password = credentials.getPassword();

			User foundUser = authenticationService.getUser(loginId);
			// Example: if login "x" already belongs to a user whose external id is "B" while this
			// dialog edits "A", the dialog shows an error and stays open.
			if(foundUser != null && !foundUser.getExternalSystemId().equals(externalUserId)) {
				setErrorLabel("Det valgte brugernavn findes allerede i systemet");
				return;
			}


			// If nobody has this login id yet, fall back to the user linked to this external id,
			// so an existing user can get a new login id.
			if(foundUser == null){
				foundUser = authenticationService.getUserFromExternalSystemId(externalUserId);
			}
			if (foundUser != null) {
				// Deleting leaves currentUser null, so getUser returns null afterwards.
				if (deleteRadio.isSelected()) {
					authenticationService.deleteUser(foundUser.getId());
					foundUser = null;
				}
				else {

					try{
						foundUser.setId(loginId);
						foundUser.setPassword(password);
						// Anything but the active radio, including no selection, is saved as
						// INACTIVE.
						foundUser.setState(activeRadio.isSelected()?User.State.ACTIVE:User.State.INACTIVE);
						authenticationService.updateUser(foundUser);
						// After the update, the password on the object kept as currentUser is
						// reset to an empty string.
						foundUser.setPassword("");
					}catch(AuthenticationException ae){
						// The dialog stays open and currentUser is not replaced, but the id,
						// password and state already set on foundUser stay changed in memory.
						setErrorLabel("Kan ikke opdatere login på aktiv bruger.");
						return;
					}

				}

			}else {
				// New logins always get the ADMIN role; the user is then reloaded by external id
				// so currentUser holds the stored record.
				authenticationService.createUser(loginId, password,externalUserId, User.Role.ADMIN);
				foundUser = authenticationService.getUserFromExternalSystemId(externalUserId);
			}

			currentUser = foundUser;

			setVisible(false);
		};

		// Pick whether to update an existing user or create a new user
		switch (type) {
		// UPDATE requires a non-null user. It pre-fills the fields, shows the state radios and
		// selects the stored state. Any state other than ACTIVE or INACTIVE leaves no radio
		// selected.
		case UPDATE:

			setTitle("Opdater");
			currentUser = user;
			credentials.setEnabled(true);
			credentials.setCredentials(user.getId(), user.getPassword());
			setVisibleRadioButtons(true);
			// get user state
			User.State state = user.getState();
			switch(state){
				case ACTIVE -> activeRadio.setSelected(true);
				case INACTIVE -> inactiveRadio.setSelected(true);
				default -> {
				}
			}
			break;
		case CREATE:
			setTitle("Opret");
			break;
		default:
			break;
		}

		actionButton.setText("OK");

		actionButton.addActionListener(submitAction);

		// Made non-focusable so that tabbing and focus requests skip the message label.
		errorMessageLabel = new JLabel();
		errorMessageLabel.setFocusable(false);
		errorMessageLabel.setFocusTraversalKeysEnabled(false);
		errorMessageLabel.setVerifyInputWhenFocusTarget(false);
		errorMessageLabel.setRequestFocusEnabled(false);
		createUserDialog(actionButton, closeButton);
		// Runs once at start-up: in CREATE mode the login is empty, so OK starts disabled until
		// the user types.
		credentials.checkLoginId();
	}

	/**
	 * Builds a SpringLayout grid of label and field pairs in the center, with the radios and
	 * buttons in a flow row at the bottom.
	 */
	private void createUserDialog(JButton actionButton, JButton closeButton) {
		setResizable(false);

		setLayout(new BorderLayout());

		setMinimumSize(new Dimension(300, 100));
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(closeButton);
		buttonPanel.add(actionButton);
		radioPanel.add(activeRadio);
		radioPanel.add(inactiveRadio);
		radioPanel.add(deleteRadio);
		final JPanel input = new JPanel(new SpringLayout());

		currentLoginIdLabel = new JLabel("Login id");
		currentPasswordLabel = new JLabel("Kodeord");

		input.add(currentLoginIdLabel);
		input.add(credentials.getLoginField());
		input.add(currentPasswordLabel);
		input.add(credentials.getPasswordField());
		// A blank label fills the left cell so the error message sits in the field column; six
		// components make a grid of 6 / 2 = 3 rows of 2.
		input.add(new JLabel(""));
		input.add(errorMessageLabel);


		// Lay out the panel.
		SpringUtilities.makeCompactGrid(input, input.getComponentCount() / 2, 2, // rows,
																				// cols
				6, 6, // initX, initY
				16, 6); // xPad, yPad

		JPanel p = new JPanel(new FlowLayout());
		p.add(radioPanel);

		p.add(buttonPanel);

		add(input, BorderLayout.CENTER);
		add(p, BorderLayout.SOUTH);

		// Sizes the dialog to its contents, but never below the 300x100 minimum.
		pack();

	}

	private void setVisibleRadioButtons(boolean visible) {
		radioPanel.setVisible(visible);
	}

	/**
	 * Read after the modal setVisible returns. Cancel leaves the starting value: the given user
	 * for UPDATE, or null for CREATE.
	 */
	public User getUser() {
		return currentUser;
	}


}
