package net.sytanix.auth;

import net.sytanix.auth.exceptions.AuthenticationFailedException;

public interface IAuthenticationProvider {

	String getID();

	/**
	 * Returns the account, or null when no account could be signed in.
	 */
	IUserAccount authenticate() throws AuthenticationFailedException;
}
