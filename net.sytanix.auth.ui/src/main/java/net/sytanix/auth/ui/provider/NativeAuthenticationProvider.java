/*
 * Signs a user in with a stored username and password and returns an account built from the
 * current user's details. authenticate first reuses an existing session through getUserDetails.
 * Otherwise it may open the settings dialog, reads the credentials from the secure-storage node
 * opened in the constructor, starts a native session, and asks for a second-factor code when the
 * server requires one. It then calls getUserDetails again. Each failure is shown in an error
 * dialog and rethrown as AuthenticationFailedException, and a rejected login also removes the
 * stored password and reopens the settings. Every dialog is run through Display.syncExec, which
 * blocks the calling thread until the dialog closes.
 */
package net.sytanix.auth.ui.provider;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IUserAccount;
import net.sytanix.auth.exceptions.AuthenticationFailedException;
import net.sytanix.auth.model.UserDetails;
import net.sytanix.auth.net.OAuth2;
import net.sytanix.auth.preferences.PreferenceSupplier;
import net.sytanix.auth.service.data.UserDataService;
import net.sytanix.auth.ui.preferences.OfflinePreferencePage;
import net.sytanix.auth.ui.preferences.OnlinePreferencePage;
import net.sytanix.auth.ui.swt.AuthErrorDialog;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.chemclipse.progress.core.InfoType;
import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public final class NativeAuthenticationProvider implements IAuthenticationProvider {

	/**
	 * Injected after construction, so it is still null inside the constructor; every dialog and
	 * error notice uses it as the parent.
	 */
	@Inject
	@Named("activeShell")
	Shell parentShell;
	private ISecurePreferences securePreferences;
	/**
	 * The child node named by the preference supplier, where the credentials sit under the keys
	 * userId and userPassword.
	 */
	private ISecurePreferences secureNode;
	/**
	 * When true, authenticate always shows the settings before reading credentials; when false, it
	 * shows them only if the user or password is missing.
	 */
	private boolean openDialog;
	private static Logger logger = Logger.getLogger(NativeAuthenticationProvider.class);

	public NativeAuthenticationProvider(boolean openDialog) {

		this.openDialog = openDialog;
		securePreferences = SecurePreferencesFactory.getDefault();
		secureNode = securePreferences.node(PreferenceSupplier.INSTANCE().getPreferenceNode());
	}

	@Override
	public String getID() {

		return "Native";
	}

	@Override
	public IUserAccount authenticate() throws AuthenticationFailedException {

		// A session that already yields user details is returned at once, with no dialog and no
		// network login.
		IUserAccount userDetails = getUserDetails();
		if(userDetails != null) {
			return userDetails;
		}
		if(openDialog) {
			try {
				// If the throwaway encrypted write fails, authenticate returns null rather than
				// throwing, so the caller gets no account and sees no error dialog.
				secureNode.put("dummy", " ", true); // Verify the secure storage is accessible.
			} catch(StorageException e1) {
				/*
				 * It's nothing we can do
				 */
				logger.warn(e1);
				return null;
			}
			this.openAuthenticationSettings(this.parentShell);
		}
		try {
			String user = this.secureNode.get("userId", "");
			String password = this.secureNode.get("userPassword", "");
			// A missing user or password opens the settings, unless they were just shown, instead
			// of contacting the server. The method then falls through to getUserDetails, which
			// gives null unless a session already exists.
			if(user == null || user.isEmpty() || password == null || password.isEmpty()) {
				if(!openDialog) {
					this.openAuthenticationSettings(parentShell);
				}
			} else {
				// The returned flag is true when the server asks for a second factor before the
				// session is complete.
				boolean isTwoFactorAuthenticationRequired = OAuth2.startNativeSession(user, password);
				if(isTwoFactorAuthenticationRequired) {
					// A cancelled code dialog gives null, which skips the second step; the closing
					// getUserDetails call then decides the result.
					String code = getTwoFactorCode(parentShell);
					if(code != null) {
						OAuth2.performSecondFactorAuthenticate(code);
					}
				}
			}
		} catch(AuthenticationFailedException e) {
			// Order matters here: the password is removed before the settings reopen, so the page
			// cannot offer the rejected value again, and the original failure becomes the cause of
			// the exception thrown afterwards.
			AuthErrorDialog.notifyError(parentShell, "Authentication failed", e.getMessage(), e);
			this.secureNode.remove("userPassword");
			notifyWrongCredentials(e);
			openAuthenticationSettings(parentShell);
			throw new AuthenticationFailedException(e);
		} catch(StorageException e) {
			AuthErrorDialog.notifyError(parentShell, "Failed to load stored credentials.", "Try clearing your secure storage in preferences.", e);
			throw new AuthenticationFailedException(e);
		} catch(SSLHandshakeException e) {
			AuthErrorDialog.notifyError(parentShell, "Certificate chain problem", "Follow the instructions at faq.example/#ssl-inspection", e);
			throw new AuthenticationFailedException(e);
		} catch(UnknownHostException e) {
			AuthErrorDialog.notifyError(parentShell, "Internet connection problems.", "Please make sure the application has network access.", e);
			throw new AuthenticationFailedException(e);
		} catch(IOException e) {
			AuthErrorDialog.notifyError(parentShell, "Connection problems.", "Please make sure the application has internet access.", e);
			throw new AuthenticationFailedException(e);
		}
		// Clears any earlier status-line error, such as the wrong-credentials text, before the
		// final lookup.
		StatusLineLogger.setInfo(InfoType.ERROR_MESSAGE, null); // Reset.
		// Null here means no session was made, for example when credentials were missing or the
		// code dialog was cancelled.
		return getUserDetails();
	}

	/**
	 * Accepts six digits or a 20-character recovery code: "123456" passes, "12345" gets the
	 * six-digit message, and an empty string also gets it because allMatch is true on an empty
	 * stream. Returns null when the dialog is cancelled.
	 */
	private String getTwoFactorCode(Shell parentShell) {

		InputDialog inputDialog = new InputDialog(parentShell, "2FA Code", "Please enter the 2FA code.", "", new IInputValidator() {

			@Override
			public String isValid(String input) {

				if(input.chars().allMatch(Character::isDigit)) {
					if(input.length() != 6) {
						return "Needs to be six digits.";
					}
				} else {
					if(input.length() != 20) {
						return "Recovery code needs to be 20 characters.";
					}
				}
				return null;
			}
		});
		// syncExec waits for the modal dialog to close, so getValue below reads the value the user
		// confirmed.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				inputDialog.open();
			}
		});
		return inputDialog.getValue();
	}

	/**
	 * Sets the status-line error and shows a modal message box on the UI thread, then logs the
	 * exception after the box is dismissed.
	 */
	private static void notifyWrongCredentials(Exception e) {

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				StatusLineLogger.setInfo(InfoType.ERROR_MESSAGE, "Wrong credentials.");
				MessageBox messageDialog = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_ERROR);
				messageDialog.setText("Authentication failed.");
				messageDialog.setMessage("Wrong username or password.");
				messageDialog.open();
			}
		});
		logger.warn(e);
	}

	/**
	 * Shows the online page first and the offline page second, and blocks until the dialog is
	 * closed, so credentials saved there are in secure storage when authenticate reads them next.
	 */
	private void openAuthenticationSettings(Shell shell) {

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				PreferenceManager preferenceManager = new PreferenceManager();
				IPreferencePage onlinePreferencePage = new OnlinePreferencePage();
				onlinePreferencePage.setTitle("Online Authentication");
				preferenceManager.addToRoot(new PreferenceNode("1", onlinePreferencePage));
				IPreferencePage offlinePreferencePage = new OfflinePreferencePage();
				offlinePreferencePage.setTitle("Offline Authentication");
				preferenceManager.addToRoot(new PreferenceNode("2", offlinePreferencePage));
				PreferenceDialog preferenceDialog = new PreferenceDialog(shell, preferenceManager);
				preferenceDialog.create();
				preferenceDialog.open();
			}
		});
	}

	/**
	 * Storage and certificate errors are thrown. Any other IOException only shows a notice and
	 * leaves details null, so the method returns null and authenticate goes on to a fresh login.
	 */
	private IUserAccount getUserDetails() {

		UserDetails details = null;
		try {
			details = UserDataService.getCurrentUserDetails();
		} catch(StorageException e) {
			AuthErrorDialog.notifyError(parentShell, "Failed to load stored credentials.", "Try clearing your secure storage in preferences.", e);
			throw new AuthenticationFailedException(e);
		} catch(SSLHandshakeException e) {
			AuthErrorDialog.notifyError(parentShell, "Certificate chain problem", "Follow the instructions at faq.example/#ssl-inspection", e);
			throw new AuthenticationFailedException(e);
		} catch(IOException e) {
			AuthErrorDialog.notifyError(parentShell, "Connection problems", "Please make sure the application has internet access.", e);
		}
		String token = OAuth2.getAccessToken();
		if(details != null) {
			return buildSytaNixUserAccount(token, details);
		} else {
			return null;
		}
	}

	/**
	 * The token is captured when the account is built. After logout, which also stops the OAuth2
	 * session, isLoggedIn is false and getClientSecret gives null. A null email comes back as the
	 * text null.
	 */
	private IUserAccount buildSytaNixUserAccount(String accessToken, UserDetails details) {

		return new IUserAccount() {

			private boolean loggedOut;

			@Override
			public boolean isLoggedIn() {

				return !loggedOut;
			}

			@Override
			public int getUserId() {

				return details.getId();
			}

			@Override
			public IAuthenticationProvider getProvider() {

				return NativeAuthenticationProvider.this;
			}

			@Override
			public String getFullName() {

				return details.getName();
			}

			@Override
			public String getEmail() {

				return String.valueOf(details.getEmail());
			}

			@Override
			public String getClientSecret() {

				if(loggedOut) {
					return null;
				} else {
					return accessToken;
				}
			}

			@Override
			public void logout() {

				OAuth2.stopSession();
				loggedOut = true;
			}
		};
	}
}
