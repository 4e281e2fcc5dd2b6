/*
 * Signs a user in through a browser flow. authenticate checks that secure storage can be written
 * and reuses an existing session when one exists. Otherwise it fetches an authorization URL from a
 * fixed endpoint, shows it in an embedded web dialog, and gives the resulting code URL to OAuth2
 * to complete the login. getUserDetails then builds the account. A null result at that point
 * becomes an AuthenticationFailedException. Each failure during the flow is shown in an error
 * dialog and rethrown wrapped.
 */
package net.sytanix.auth.ui.provider;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IUserAccount;
import net.sytanix.auth.exceptions.AuthenticationFailedException;
import net.sytanix.auth.model.UserDetails;
import net.sytanix.auth.net.JsonHandler;
import net.sytanix.auth.net.Network;
import net.sytanix.auth.net.OAuth2;
import net.sytanix.auth.preferences.PreferenceSupplier;
import net.sytanix.auth.service.data.UserDataService;
import net.sytanix.auth.ui.swt.AuthErrorDialog;
import net.sytanix.auth.ui.swt.WebOAuthUI;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.chemclipse.progress.core.InfoType;
import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class WebAuthenticationProvider implements IAuthenticationProvider {

	@Inject
	@Named("activeShell")
	private Shell parentShell;
	/**
	 * Answers with JSON whose data.url field holds the page the user logs in on.
	 */
	private static String authEndpoint = "https://marketplace.example/url/login";
	private static final Logger logger = Logger.getLogger(WebAuthenticationProvider.class);

	@Override
	public String getID() {

		return "Web";
	}

	@Override
	public IUserAccount authenticate() throws AuthenticationFailedException {

		ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
		ISecurePreferences secureNode = securePreferences.node(PreferenceSupplier.INSTANCE().getPreferenceNode());
		try {
			// Unlike the native provider, the storage check comes before reusing a session; if it
			// fails, authenticate returns null without a dialog.
			secureNode.put("dummy", " ", true); // Verify the secure storage is accessible.
		} catch(StorageException e1) {
			/*
			 * It's nothing we can do
			 */
			logger.warn(e1);
			return null;
		}
		IUserAccount userDetails = getUserDetails();
		if(userDetails != null) {
			return userDetails;
		}
		try {
			String urlResponse = Network.get().to(authEndpoint).request();
			// For a response shaped like {"data":{"url":"X"}}, the dotted key path selects X.
			String authorizationUrl = JsonHandler.getByKey(urlResponse, "data.url").getAsString();
			// Null when storage cannot be written or the dialog is cancelled; the value is passed
			// on unchanged.
			String codeUrl = getCodeUrl(parentShell, authorizationUrl);
			OAuth2.loginViaAccountWithMarketplaceCredentials(codeUrl);
			StatusLineLogger.setInfo(InfoType.ERROR_MESSAGE, null); // Reset.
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
		} catch(AuthenticationFailedException e) {
			// Catches login failures raised in this block only; exceptions thrown by the
			// getUserDetails calls outside it go to the caller without this dialog.
			AuthErrorDialog.notifyError(parentShell, "Authentication failed.", e.getMessage(), e);
			throw new AuthenticationFailedException(e);
		}
		userDetails = getUserDetails();
		if(userDetails == null) {
			// After a flow with no errors, missing details still count as failure, and the wrapped
			// NullPointerException names what was absent.
			throw new AuthenticationFailedException(new NullPointerException("userDetails"));
		} else {
			return userDetails;
		}
	}

	/**
	 * The Runnable cannot assign a local variable, so the result is passed out through an
	 * AtomicReference. syncExec blocks until the dialog closes, so the read below sees the value
	 * set on the UI thread.
	 */
	private static String getCodeUrl(final Shell parentShell, final String authorizationUrl) {

		AtomicReference<String> codeUrl = new AtomicReference<>();
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
				ISecurePreferences secureNode = securePreferences.node(PreferenceSupplier.INSTANCE().getPreferenceNode());
				try {
					secureNode.put("dummy", " ", true); // Verify the secure storage is accessible.
				} catch(StorageException e1) {
					/*
					 * It's nothing we can do
					 */
					logger.warn(e1);
					return;
				}
				WebOAuthUI ui = new WebOAuthUI(parentShell, authorizationUrl);
				// Blocking open makes open() return only after the dialog closes, so the return
				// code and code URL are final when read.
				ui.setBlockOnOpen(true);
				// Any return code but Window.OK counts as cancel and leaves the reference null.
				if(ui.open() != Window.OK) {
					return;
				}
				codeUrl.set(ui.getCodeURL());
			}
		});
		return codeUrl.get();
	}

	/**
	 * Storage and certificate errors are thrown. Any other IOException only shows a notice and
	 * returns null, which sends authenticate into a fresh login.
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
	 * The token is captured when the account is built. Logout stops the OAuth2 session and sets
	 * the flag, after which getClientSecret gives null and isLoggedIn is false.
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

				return WebAuthenticationProvider.this;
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
