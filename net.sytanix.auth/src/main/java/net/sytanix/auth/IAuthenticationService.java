package net.sytanix.auth;

import java.beans.PropertyChangeListener;

/**
 * Runs authentication attempts and keeps the current user. Listeners get "executing" when an
 * attempt starts and "currentUser" after every attempt and logout.
 */
public interface IAuthenticationService {

	IUserAccount getCurrentUser();

	void performAuthentication(IAuthenticationProvider provider);

	void logout();

	void addChangeListener(PropertyChangeListener listener);
}
