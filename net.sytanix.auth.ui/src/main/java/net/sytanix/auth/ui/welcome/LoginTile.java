/*
 * Registers a welcome-screen tile that starts web-based authentication. The authentication service
 * is fetched once, at construction. Each execution checks for a current user and, only when there
 * is none, runs a new WebAuthenticationProvider through that service. The icon image is loaded on
 * first request.
 */
package net.sytanix.auth.ui.welcome;

import jakarta.inject.Named;

import net.sytanix.auth.Activator;
import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.ui.provider.WebAuthenticationProvider;

import org.eclipse.chemclipse.ux.extension.ui.definitions.TileDefinition;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.component.annotations.Component;

@Component(service = {TileDefinition.class})
public class LoginTile implements TileDefinition {

	private IAuthenticationService authenticationService;
	private Image icon;

	public LoginTile() {

		authenticationService = Activator.getAuthenticationService();
	}

	@Override
	public String getTitle() {

		return "Login";
	}

	@Override
	public String getDescription() {

		return "Authenticate with Contoso.";
	}

	@Execute
	public void execute(@Named("activeShell") Shell shell, IEclipseContext eclipseContext) {

		// With a user already logged in, running the tile does nothing.
		if(authenticationService.getCurrentUser() == null) {
			IAuthenticationProvider authenticationProvider = new WebAuthenticationProvider();
			authenticationService.performAuthentication(authenticationProvider);
		}
	}

	@Override
	public Image getIcon() {

		if(icon == null) {
			// Created once and kept in the field, so later calls return the same Image.
			icon = ImageDescriptor.createFromURL(this.getClass().getResource("/icons/48x48/user.png")).createImage();
		}
		return icon;
	}

	@Override
	public boolean isDefaultShow(String subContext) {

		return true;
	}
}
