/*
 * Exercises the UI entry points for signing in: startup, the request-login command, the toolbar
 * login button and the welcome login tile. Each test builds an Eclipse context from the handler
 * bundle's service context and records service change events or status-line messages. Any dialog
 * that will open is scripted with whenShell before the action is triggered. Assertions then check
 * the current user's name, the stored access token and the order of what was recorded.
 */
package net.sytanix.auth.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.sytanix.auth.Activator;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.net.OAuth2;
import net.sytanix.auth.ui.handler.LoginButtonHandler;
import net.sytanix.auth.ui.handler.RequestLoginHandler;
import net.sytanix.auth.ui.toolbar.AuthenticationSupport;
import net.sytanix.auth.ui.welcome.LoginTile;

import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.commands.internal.HandlerServiceImpl;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.internal.webkit.WebKitGTK;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

public class HandlersTest extends Equinox {

	private static final String REQUEST_LOGIN = "net.sytanix.auth.ui.command.requestlogin";
	/**
	 * Shared by all tests; the base's signedOut logs it out before each one.
	 */
	private final IAuthenticationService service = Activator.getAuthenticationService();
	/**
	 * Property names reported to the service's listeners; one test appends canExecute results to
	 * them.
	 */
	private final List<String> events = new ArrayList<>();

	private IEclipseContext context() {

		// A child of the OSGi service context of the handlers' bundle, so injected services
		// resolve from the running framework.
		IEclipseContext context = EclipseContextFactory.getServiceContext(FrameworkUtil.getBundle(LoginButtonHandler.class).getBundleContext()).createChild();
		// A fresh CommandManager, so commands a test defines exist only in this context.
		context.set(CommandManager.class, new CommandManager());
		// The workbench keeps an execution context for commands; here the test gives it.
		HandlerServiceImpl.push(context, null);
		return context;
	}

	private void storeAccount() throws Exception {

		// Puts a known account into the secure node the providers read from.
		secureNode.put("userId", "ada@example.org", true);
		secureNode.put("userPassword", "analytical", true);
	}

	@Test
	public void startupSignsInWithStoredTokensOnly() throws Exception {

		service.addChangeListener(event -> events.add(event.getPropertyName()));
		// signedOut cleared the tokens, and the empty event list shows this call started no
		// attempt.
		new Startup().earlyStartup();
		assertTrue(events.isEmpty());
		// Opening a server session stores fresh tokens; the second earlyStartup then signs in with
		// them.
		OAuth2.startNativeSession("ada@example.org", "analytical");
		new Startup().earlyStartup();
		assertEquals("Ada Lovelace", service.getCurrentUser().getFullName());
	}

	@Test
	public void requestLoginSignsInWithThePasswordInAJobAndTheStatusLineSaysSo() throws Exception {

		List<String> messages = new ArrayList<>();
		// A dynamic proxy takes the place of the status line and keeps the last argument of each
		// setMessage call, which is the text in both overloads.
		StatusLineLogger.setStatusLine((IStatusLineManager)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IStatusLineManager.class}, (proxy, method, arguments) -> {
			if(method.getName().equals("setMessage")) {
				messages.add((String)arguments[arguments.length - 1]);
			}
			return null;
		}));
		ContextInjectionFactory.make(AuthenticationSupport.class, context());
		storeAccount();
		// Without cached tokens the settings open first; cancelled, the stored password is used.
		whenShell("Preferences", shell -> {
			messages.add("settings");
			press(shell, "Cancel");
		});
		new RequestLoginHandler().execute(null);
		// Waits on the UI thread, since the sign-in runs in a job and its status message arrives
		// later.
		spin(() -> messages.contains("Logged in as Ada Lovelace."));
		// With cached tokens but no session on the server, it signs in again without the settings.
		service.logout();
		new RequestLoginHandler().execute(null);
		// Holds once a second success message follows the first, i.e. lastIndexOf lies after
		// indexOf.
		spin(() -> messages.lastIndexOf("Logged in as Ada Lovelace.") > messages.indexOf("Logged in as Ada Lovelace."));
		// Detached so later tests no longer write into this list.
		StatusLineLogger.setStatusLine(null);
		assertEquals("Ada Lovelace", service.getCurrentUser().getFullName());
		// The "settings" entry shows the Preferences dialog opened during the first attempt only.
		assertEquals(List.of("Logging in...", "settings", "Logged in as Ada Lovelace.", "Logging in...", "Logged in as Ada Lovelace."), messages);
	}

	@Test
	public void loginButtonRequestsLoginThenLogsOut() throws Exception {

		IEclipseContext context = context();
		ECommandService commandService = context.get(ECommandService.class);
		// Defines and activates the command so the button's execute has something to run through
		// commandService.
		commandService.defineCommand(REQUEST_LOGIN, "Request Login", null, commandService.defineCategory("auth", "auth", null), null);
		context.get(EHandlerService.class).activateHandler(REQUEST_LOGIN, new RequestLoginHandler());
		LoginButtonHandler handler = ContextInjectionFactory.make(LoginButtonHandler.class, context);
		MDirectToolItem item = MMenuFactory.INSTANCE.createDirectToolItem();
		// Each event is recorded with the button's canExecute at that moment: false while
		// executing, true again once a user is set.
		service.addChangeListener(event -> events.add(event.getPropertyName() + " " + handler.canExecute(item)));
		assertTrue(handler.canExecute(item));
		storeAccount();
		whenShell("Preferences", shell -> press(shell, "Cancel"));
		handler.execute(window, commandService);
		// execute returns before the sign-in ends, so the test waits for both events.
		spin(() -> events.size() == 2);
		assertEquals(List.of("executing false", "currentUser true"), events);
		assertEquals("Click here to log out.", item.getTooltip());
		// A second press on a signed-in button logs out at once, with no waiting, and switches
		// tooltip and icon.
		handler.execute(window, commandService);
		assertNull(service.getCurrentUser());
		assertEquals("", OAuth2.getAccessToken());
		assertEquals("Click here to log in.", item.getTooltip());
		assertTrue(item.getIconURI().endsWith("loggedout.png"));
	}

	@Test
	public void loginTileSignsInThroughTheBrowser() throws Exception {

		whenShell("Login to your Contoso Account", shell -> {
			Browser browser = find(shell, Browser.class).get(0);
			// The authorize button starts disabled; the dialog enables it once the page has loaded.
			spin(() -> Boolean.FALSE.equals(browser.evaluate("var b = document.getElementById('js-oauth-authorize-btn'); return b == null || b.disabled;")));
			browser.execute("document.getElementById('user').value = 'ada@example.org'; document.getElementById('password').value = 'analytical'; document.getElementById('js-oauth-authorize-btn').click();");
		});
		// Blocks until the tile's dialog finishes, while the whenShell answer fills in the form
		// from the dialog's own event loop.
		new LoginTile().execute(window, context());
		assertEquals("Ada Lovelace", service.getCurrentUser().getFullName());
	}

	@Test
	public void loginTileWithoutABrowserEngineShowsTheErrorAndSignsNobodyIn() throws Exception {

		List<String> shown = new ArrayList<>();
		// Both answers are armed before execute; each closes its shell as soon as it is seen.
		for(String title : new String[]{"SWT Error", "Authentication failed."}) {
			whenShell(title, shell -> {
				shown.add(title);
				shell.close();
			});
		}
		// As on a machine without WebKit.
		WebKitGTK.LibraryLoaded = false;
		try {
			new LoginTile().execute(window, context());
		} finally {
			// Restored in finally so later browser tests still find the engine.
			WebKitGTK.LibraryLoaded = true;
		}
		// The browser creation error comes first, then the authentication failure.
		assertEquals(List.of("SWT Error", "Authentication failed."), shown);
		assertNull(service.getCurrentUser());
	}
}
