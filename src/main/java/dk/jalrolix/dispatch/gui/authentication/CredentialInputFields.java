/*
 * Keeps a login text field, a password field and one action button in step, so the button is only
 * enabled while the login is non-empty and the password has at least the minimum length. A key
 * listener on each field re-runs both checks after every key release. Enter in the password field
 * clicks the button when both checks pass. The check methods also disable the button when they
 * fail, so any caller that runs a check can switch the button off.
 */
package dk.jalrolix.dispatch.gui.authentication;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Helper class with handling of various behaviour for user name and password
 * fields.
 *
 */

public class CredentialInputFields {
	/**
	 * Minimum password length: a 3-character password fails checkPassword and disables the button,
	 * while a 4-character one passes.
	 */
	private final int defaultPasswordLength = 4;

	private JButton actionButton;
	private JTextField login;
	private JPasswordField password;

	public CredentialInputFields(JButton actionButton, JPasswordField password, JTextField currentLoginId) {
		this.actionButton = actionButton;
		this.password = password;
		this.login = currentLoginId;
		password.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter only submits when both checks pass; otherwise the key release just updates
				// the button's enabled state like any other key.
				if (checkLoginId() && checkPassword(password.getPassword()) && e.getKeyCode() == KeyEvent.VK_ENTER) {
					actionButton.doClick();
				} else if (checkLoginId() && checkPassword(password.getPassword())) {
					actionButton.setEnabled(true);
				}
				else if(!checkLoginId() || !checkPassword(password.getPassword())){
					actionButton.setEnabled(false);
				}
			}
		});

		// The login field only toggles the button; Enter here does not submit.
		currentLoginId.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (checkLoginId() && checkPassword(password.getPassword())) {
					actionButton.setEnabled(true);
				}
				else if(!checkLoginId() || !checkPassword(password.getPassword())){
					actionButton.setEnabled(false);
				}
			}
		});
		currentLoginId.setColumns(14);
		password.setColumns(14);
	}



	protected boolean checkPassword() {
		return checkPassword(password.getPassword());
	}

	/**
	 * Failing also disables the button as a side effect, but passing never enables it; only the
	 * key listeners do that.
	 */
	protected boolean checkPassword(char[] password) {
		if (password.length < defaultPasswordLength) {
			actionButton.setEnabled(false);
			return false;
		}

		return true;
	}

	/**
	 * Only an empty string fails, so a login of a single space (length 1) passes.
	 */
	public boolean checkLoginId() {
		String loginId = login.getText();
		if (loginId.length() == 0) {
			actionButton.setEnabled(false);
			return false;
		}
		return true;
	}

	public void setEnabled(boolean b) {
		login.setEnabled(b);
		password.setEnabled(b);
	}

	public void setVisible(boolean b) {
		login.setVisible(b);
		password.setVisible(b);
	}

	public String getPassword() {
		return new String(password.getPassword());
	}

	public void clear() {
		login.setText("");
		password.setText("");
	}

	public String getLoginId() {
		return login.getText();
	}

	public void setCredentials(String id, String password) {
		login.setText(id);
		this.password.setText(password);
	}

	public void requestFocusOnLoginID() {
		login.requestFocusInWindow();
	}

	public void requestFocusOnPassword() {
		password.requestFocusInWindow();
	}

	public JTextField getLoginField() {
		return login;
	}

	public Component getPasswordField() {
		return password;
	}

	public void setLoginId(String login) {
		this.login.setText(login);
	}
}
