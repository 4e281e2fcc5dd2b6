/*
 * An account as returned by a provider: identity, the provider that issued it, a client secret and
 * logout.
 */
package net.sytanix.auth;

public interface IUserAccount {

	boolean isLoggedIn();

	int getUserId();

	IAuthenticationProvider getProvider();

	String getFullName();

	String getEmail();

	String getClientSecret();

	void logout();
}
