/*
 * Holds the signed-in account and tells registered listeners when it changes.
 * performAuthentication fires "executing", then asks the provider for an account and stores it;
 * the stored value is null when the provider throws AuthenticationFailedException, which is
 * logged. logout first lets the current account log itself out, then clears it. Every change of
 * the account goes through setCurrentUser.
 */
package net.sytanix.auth.service;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.IUserAccount;
import net.sytanix.auth.exceptions.AuthenticationFailedException;

import org.eclipse.core.runtime.Platform;

public class AuthenticationService implements IAuthenticationService {

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private IUserAccount currentUser;

	@Override
	public IUserAccount getCurrentUser() {

		return currentUser;
	}

	@Override
	public void performAuthentication(IAuthenticationProvider provider) {

		changeSupport.firePropertyChange("executing", false, true);
		IUserAccount userAccount = null;
		try {
			userAccount = provider.authenticate();
		} catch(AuthenticationFailedException e) {
			Platform.getLog(getClass()).error(provider.getID() + " authentication failed", e);
		}
		setCurrentUser(userAccount);
	}

	@Override
	public void logout() {

		if(currentUser != null) {
			currentUser.logout();
		}
		setCurrentUser(null);
	}

	@Override
	public void addChangeListener(PropertyChangeListener listener) {

		changeSupport.addPropertyChangeListener(listener);
	}

	private void setCurrentUser(IUserAccount userAccount) {

		IUserAccount oldUser = currentUser;
		currentUser = userAccount;
		// PropertyChangeSupport drops the event only when the old and new values are equal and
		// non-null. So a change from null to null still reaches listeners, as after a failed
		// sign-in while signed out.
		changeSupport.firePropertyChange("currentUser", oldUser, userAccount);
	}
}
