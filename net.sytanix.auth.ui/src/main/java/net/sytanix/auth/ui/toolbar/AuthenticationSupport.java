package net.sytanix.auth.ui.toolbar;

import jakarta.annotation.PostConstruct;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.sytanix.auth.Activator;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.IUserAccount;
import net.sytanix.auth.ui.swt.AuthStatusUI;

import org.eclipse.swt.widgets.Display;

/**
 * Provides added functionalities inside the Eclipse application model and e4 UI toolbar.
 */
public class AuthenticationSupport implements PropertyChangeListener {

	private IAuthenticationService authenticationService;

	@PostConstruct
	public void postConstruct() {

		authenticationService = Activator.getAuthenticationService();
		// From here on, every change event from the service reaches propertyChange.
		authenticationService.addChangeListener(this);
	}

	public void setSytaNixUserAccount(final IUserAccount userAccount) {

		/*
		 * In order to update the GUI, asyncExec is used here.
		 */
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {

				AuthStatusUI.updateUserInfo(userAccount); // Description of User
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

		/*
		 * Set the value from the observered class.
		 */
		// Events whose new value is null or not an account are ignored, so the last shown name
		// stays.
		if(event.getNewValue() instanceof IUserAccount userAccount) {
			setSytaNixUserAccount(userAccount);
		}
	}
}
