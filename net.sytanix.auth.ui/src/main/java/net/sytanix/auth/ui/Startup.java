package net.sytanix.auth.ui;

import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.net.OAuth2;
import net.sytanix.auth.ui.provider.NativeAuthenticationProvider;
import net.sytanix.auth.ui.provider.OfflineAuthenticationProvider;

import org.eclipse.chemclipse.progress.core.InfoType;
import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.ui.IStartup;

/**
 * Hook run once the workbench has started. It only tries a login from cached tokens and does
 * nothing when none are stored.
 */
public class Startup implements IStartup {

	@Override
	public void earlyStartup() {

		autoLogin();
	}

	/*
	 * Log in automatically when cached tokens are available.
	 */
	private void autoLogin() {

		StatusLineLogger.setInfo(InfoType.MESSAGE, "Automatic login...");
		OfflineAuthenticationProvider offlineProvider = new OfflineAuthenticationProvider(false);
		if(!offlineProvider.isDisabled()) {
			/*
			 * Don't do anything in case of an activated offline license.
			 */
			return;
		}
		/*
		 * Try to log in with a cached access and refresh token.
		 */
		IAuthenticationProvider provider = null;
		// Both the access and the refresh token must be non-blank. If either is missing, provider
		// stays null and no authentication is started.
		if(!OAuth2.getAccessToken().isBlank() && !OAuth2.getRefreshToken().isBlank()) {
			provider = new NativeAuthenticationProvider(false);
		}
		if(provider != null) {
			IAuthenticationService authenticationService = net.sytanix.auth.Activator.getAuthenticationService();
			authenticationService.performAuthentication(provider);
		}
	}
}
