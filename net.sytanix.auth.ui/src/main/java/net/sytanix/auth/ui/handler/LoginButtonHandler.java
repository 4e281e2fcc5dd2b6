/*
 * Drives a toolbar button that toggles between logging in and logging out, and shows the
 * authentication state in its icon and tooltip. After injection it registers itself as a change
 * listener on the shared authentication service. Events from that service swap the icon, turn the
 * button off while authentication is executing, and turn it back on when the current user changes.
 * A click with no user runs the login request command; a click with a user logs out and clears the
 * cached tokens.
 */
package net.sytanix.auth.ui.handler;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.sytanix.auth.Activator;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.IUserAccount;
import net.sytanix.auth.net.OAuth2;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.chemclipse.progress.core.InfoType;
import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.swt.widgets.Shell;

public class LoginButtonHandler implements PropertyChangeListener {

	private static final String TOOLTIP_LOG_OUT = "Click here to log out.";
	private static final String TOOLTIP_LOG_IN = "Click here to log in.";
	private static final String ICON_LOGGED_OUT = "platform:/plugin/net.sytanix.auth.ui/icons/16x16/loggedout.png";
	private static final String ICON_LOGGED_IN = "platform:/plugin/net.sytanix.auth.ui/icons/16x16/loggedin.png";

	private static final Logger logger = Logger.getLogger(LoginButtonHandler.class);

	/**
	 * Tool item captured by the most recent enablement check; null until the framework first calls
	 * canExecute, and updateModel skips icon changes while it is null.
	 */
	private MDirectToolItem item;
	private IAuthenticationService authenticationService;
	/**
	 * Value returned by canExecute; an executing event clears it and a current user event sets it
	 * again, so the button stays disabled during an authentication attempt.
	 */
	private boolean canExecute = true;

	@Inject
	private IEventBroker eventBroker;

	@PostConstruct
	public void postConstruct() {

		authenticationService = Activator.getAuthenticationService();
		authenticationService.addChangeListener(this);
	}

	@CanExecute
	public boolean canExecute(MDirectToolItem item) {

		// Stored so that listener callbacks, which receive no item, can change its icon later.
		this.item = item;
		return canExecute;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell, ECommandService commandService) throws ExecutionException, NotDefinedException, NotEnabledException, NotHandledException {

		// The icon is refreshed from the current user before acting, so it matches the state the
		// click was based on.
		IUserAccount currentUser = authenticationService.getCurrentUser();
		updateModel(currentUser);
		if(currentUser == null) {
			/*
			 * Request a login dialog.
			 */
			Command command = commandService.getCommand("net.sytanix.auth.ui.command.requestlogin");
			command.executeWithChecks(new ExecutionEvent());
		} else {
			authenticationService.logout();
			try {
				// Tokens are cleared after logout; a storage failure is only logged, which leaves
				// the logout in effect but skips the status message.
				OAuth2.clearTokens();
				StatusLineLogger.setInfo(InfoType.MESSAGE, "Logged out.");
			} catch(StorageException e) {
				logger.error(e);
			}
		}
	}

	private void updateModel(Object currentUser) {

		if(item != null) {
			if(currentUser == null) {
				item.setIconURI(ICON_LOGGED_OUT);
				item.setTooltip(TOOLTIP_LOG_IN);
			} else {
				item.setIconURI(ICON_LOGGED_IN);
				item.setTooltip(TOOLTIP_LOG_OUT);
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

		// Each branch asks the framework to re-evaluate enablement of all elements, so canExecute
		// is queried again with the updated flag; an unknown property name is logged and still
		// triggers that refresh.
		switch(event.getPropertyName()) {
			case "currentUser":
				updateModel(event.getNewValue());
				canExecute = true;
				eventBroker.send(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, UIEvents.ALL_ELEMENT_ID);
				return;
			case "executing":
				canExecute = false;
				eventBroker.send(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, UIEvents.ALL_ELEMENT_ID);
				return;
			default:
				logger.warn("Unexepected event " + event.getPropertyName());
		}
		eventBroker.send(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, UIEvents.ALL_ELEMENT_ID);
	}
}
