package net.sytanix.auth;

import net.sytanix.auth.service.AuthenticationService;

/**
 * Holds the one authentication service of the runtime.
 */
public class Activator {

	private static final IAuthenticationService authenticationService = new AuthenticationService();

	private Activator() {

	}

	public static IAuthenticationService getAuthenticationService() {

		return authenticationService;
	}
}
