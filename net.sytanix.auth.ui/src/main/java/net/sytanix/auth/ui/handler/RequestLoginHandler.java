/*
 * Chooses an authentication provider and runs a login attempt off the UI thread. The work is
 * queued on the display thread, which then schedules a background job. That job picks one provider
 * and hands it to the shared authentication service. A latch with count one is returned at once,
 * without waiting for the queued work.
 */
package net.sytanix.auth.ui.handler;

import com.lablicate.dongle.marx.ui.provider.MarxDongleAuthenticationProvider;
import com.lablicate.dongle.marx.web.ui.provider.MarxDongleWebAuthenticationProvider;

import java.util.concurrent.CountDownLatch;

import net.sytanix.auth.Activator;
import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.net.OAuth2;
import net.sytanix.auth.ui.provider.NativeAuthenticationProvider;
import net.sytanix.auth.ui.provider.OfflineAuthenticationProvider;

import org.eclipse.chemclipse.progress.core.InfoType;
import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Display;

public class RequestLoginHandler {

	/*
	 * The first available provider will be chosen. Priority is given to offline, marxdongleweb (for the matching
	 * product), marxdongle and native - in this order.
	 */
	@Execute
	public CountDownLatch execute(IEclipseContext context) {

		CountDownLatch latch = new CountDownLatch(1);
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {

				Job.create("Perform authentication", new ICoreRunnable() {

					@Override
					public void run(IProgressMonitor monitor) throws CoreException {

						// Choice order: an active offline license wins, then one fixed product id
						// gets the web dongle provider, then a valid local dongle, and otherwise
						// the native provider.
						IAuthenticationProvider provider = null;
						// Built with false only to query isDisabled; the offline branch creates a
						// second instance with true for the actual login.
						OfflineAuthenticationProvider offlineProvider = new OfflineAuthenticationProvider(false);
						MarxDongleAuthenticationProvider dongle = new MarxDongleAuthenticationProvider();
						if(!offlineProvider.isDisabled()) {
							provider = new OfflineAuthenticationProvider(true);
						} else if(Platform.getProduct().getId().equals("com.lablicate.compilation.gerstel.ui.product")) {
							provider = new MarxDongleWebAuthenticationProvider();
						} else {
							if(dongle.isValid()) {
								provider = dongle;
							} else {
								// The settings dialog opens when either cached token is blank. With both
								// tokens, the native provider gets false and signs in without it.
								boolean openDialog = OAuth2.getAccessToken().isBlank() || OAuth2.getRefreshToken().isBlank();
								provider = new NativeAuthenticationProvider(openDialog);
							}
						}
						// The status message is set from inside the background job, just before
						// the service is asked to authenticate.
						StatusLineLogger.setInfo(InfoType.MESSAGE, "Logging in...");
						IAuthenticationService authenticationService = Activator.getAuthenticationService();
						authenticationService.performAuthentication(provider);
					}
				}).schedule();
			}
		});
		return latch;
	}
}
