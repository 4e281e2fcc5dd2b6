/*
 * Shows a login page in an embedded browser inside a dialog and captures the authorization code
 * from the redirect. The browser loads the given login URL. When a page under the callback prefix
 * loads, the text after the prefix is stored and the dialog closes with OK, and getCodeURL
 * rebuilds the callback address from that code. Registration links are handed to an external
 * program, pop-ups open in separate shells, and a browser that cannot be created cancels the
 * dialog.
 */
package net.sytanix.auth.ui.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class WebOAuthUI extends TrayDialog {

	/**
	 * Shared by the redirect check and getCodeURL, so both agree on where the code starts.
	 */
	private static final String REDIRECT_URL_PREFIX = "https://contoso.example/login/callback?code=";
	private String loginUrl;
	private String code;

	public WebOAuthUI(Shell parentShell, String url) {

		super(parentShell);
		this.loginUrl = url;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Only Cancel is offered, so an OK result comes only from reaching the callback address.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	public String getCodeURL() {

		// For example, a stored code of abc yields the prefix followed by abc. Before any
		// redirect, the null code is appended as the text null.
		return REDIRECT_URL_PREFIX + this.code;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite)super.createDialogArea(parent);
		parent.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {

			}
		});
		try {
			Browser browser = new Browser(composite, SWT.NONE);
			browser.addLocationListener(new LocationAdapter() {

				@Override
				public void changing(final LocationEvent event) {

					// Any address containing register anywhere in the URL is blocked in the
					// embedded browser and handed to Program.launch instead.
					if(event.location.contains("register")) {
						event.doit = false;
						String url = event.location;
						/*
						 * This will open it in a default browser
						 */
						Program.launch(url);
					}
				}
			});
			String url = "https://account.contoso.example";
			// Set before setUrl, so the cookie is already stored when the first page starts
			// loading.
			Browser.setCookie("lablicate_term_accepted=1", url);
			browser.setJavascriptEnabled(true);
			browser.addOpenWindowListener(new OpenWindowListener() {

				@Override
				public void open(WindowEvent event) {

					// Pop-ups get their own shell and browser, shown above this dialog and disposed
					// with it; assigning event.browser makes the new window's content load there.
					Shell shell = new Shell(getShell());
					shell.setText("New Window");
					shell.setLayout(new FillLayout());
					Browser browser = new Browser(shell, SWT.NONE);
					event.browser = browser;
					shell.open();
				}
			});
			browser.addLocationListener(new LocationListener() {

				@Override
				public void changing(LocationEvent event) {

				}

				@Override
				public void changed(LocationEvent event) {

					if(event.location.startsWith(REDIRECT_URL_PREFIX)) {
						// For a location of the prefix plus xyz, code becomes xyz. Any further
						// query text after the code stays part of it.
						code = event.location.substring(REDIRECT_URL_PREFIX.length());
						// Closing is deferred to a later event-loop turn, so the dialog is not
						// closed while the browser is still delivering this event.
						event.display.asyncExec(new Runnable() {

							@Override
							public void run() {

								setReturnCode(TrayDialog.OK);
								close();
							}
						});
					}
				}
			});
			browser.addProgressListener(new ProgressListener() {

				@Override
				public void completed(ProgressEvent event) {

					// Runs after every completed load, not just the login page, and re-enables
					// that button whenever the page has one.
					browser.execute("document.getElementById('js-oauth-authorize-btn').disabled=false");
				}

				@Override
				public void changed(ProgressEvent event) {

				}
			});
			browser.setUrl(this.loginUrl);
			browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		} catch(SWTError e) {
			MultiStatus status = createMultiStatus(e.getMessage(), e);
			ErrorDialog.openError(getParentShell(), "SWT Error", "Failed to start browser.", status);
			// Without a browser the dialog is cancelled right after the error is shown, once it has
			// been built and opened.
			getShell().getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {

					cancelPressed();
				}
			});
		}
		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);
		newShell.setText("Login to your Contoso Account");
	}

	@Override
	protected Point getInitialSize() {

		return new Point(450, 750);
	}

	/**
	 * Child statuses come from the current thread's stack at this call, not from the stack of t.
	 * The top message and exception come from t.
	 */
	private static MultiStatus createMultiStatus(String msg, Throwable t) {

		List<Status> childStatuses = new ArrayList<>();
		StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
		for(StackTraceElement stackTrace : stackTraces) {
			Status status = new Status(IStatus.ERROR, "net.sytanix.auth.ui", stackTrace.toString());
			childStatuses.add(status);
		}
		MultiStatus ms = new MultiStatus("net.sytanix.auth.ui", IStatus.ERROR, childStatuses.toArray(new Status[]{}), t.toString(), t);
		return ms;
	}
}
