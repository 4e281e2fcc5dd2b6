/*
 * Preference page for signing in with an email and password kept in the shared secure preference
 * node. Both text fields write their trimmed content to encrypted entries on every modification
 * and then revalidate the email. Pressing OK clears the cached OAuth tokens and starts a native
 * login in a background job, but only when both stored values are non-empty. Two links below the
 * fields open account pages in the system browser.
 */
package net.sytanix.auth.ui.preferences;

import java.util.regex.Pattern;

import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.net.OAuth2;
import net.sytanix.auth.preferences.PreferenceSupplier;
import net.sytanix.auth.ui.Activator;
import net.sytanix.auth.ui.provider.NativeAuthenticationProvider;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.chemclipse.support.ui.preferences.fieldeditors.SpacerFieldEditor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class OnlinePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final Logger logger = Logger.getLogger(OnlinePreferencePage.class);
	private ISecurePreferences secureNode;

	public OnlinePreferencePage() {

		super(FieldEditorPreferencePage.GRID);
		setDescription("Login with your Examplesoft ID for additional features.");
		ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
		secureNode = securePreferences.node(PreferenceSupplier.INSTANCE().getPreferenceNode());
	}

	@Override
	public void init(IWorkbench workbench) {

		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void createFieldEditors() {

		addField(new SpacerFieldEditor(getFieldEditorParent()));
		createSecureFieldEditor("Email", "userId", "");
		createSecureFieldEditor("Password", "userPassword", "");
		/*
		 * Apply node.
		 */
		try {
			// An encrypted write makes secure storage errors surface as soon as the page opens; on
			// failure the page shows the error and becomes invalid, which keeps OK disabled.
			secureNode.put("dummy", " ", true);
		} catch(StorageException e) {
			logger.error(e);
			setErrorMessage(e.getMessage());
			setValid(false);
		}
		/*
		 * Add links.
		 */
		createLinks();
	}

	@Override
	public boolean performOk() {

		super.performOk();
		/*
		 * Immediately log in.
		 */
		try {
			String user = secureNode.get("userId", "");
			String password = secureNode.get("userPassword", "");
			// The values were trimmed when saved, so whitespace-only input is stored empty and
			// skips the login.
			if(!user.isEmpty() && !password.isEmpty()) {
				// Tokens are cleared before the new login is scheduled, so they are already gone
				// when the job runs.
				OAuth2.clearTokens();
				login();
			}
		} catch(StorageException e) {
			// A storage read failure is only logged; the page still closes because true is
			// returned.
			logger.warn(e);
		}
		/*
		 * Always return true.
		 */
		return true;
	}

	private void login() {

		// Authentication runs in a scheduled background job, so OK returns without waiting for it.
		IAuthenticationProvider provider = new NativeAuthenticationProvider(false);
		Job.create("Perform authentication", new ICoreRunnable() {

			@Override
			public void run(IProgressMonitor monitor) throws CoreException {

				IAuthenticationService authenticationService = net.sytanix.auth.Activator.getAuthenticationService();
				authenticationService.performAuthentication(provider);
			}
		}).schedule();
	}

	private void createSecureFieldEditor(String description, String key, String def) {

		/*
		 * Composite
		 */
		Composite composite = new Composite(getFieldEditorParent(), SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 1;
		composite.setLayoutData(gridData);
		composite.setLayout(new GridLayout(3, false));
		/*
		 * Label
		 */
		Label label = new Label(composite, SWT.NONE);
		label.setText(description + ":");
		/*
		 * Text
		 */
		int style = SWT.BORDER;
		if(key.equals("userPassword")) {
			// Only the password field is masked; the key decides the style.
			style |= SWT.PASSWORD;
		}
		Text text = new Text(composite, style);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		try {
			text.setText(secureNode.get(key, def));
		} catch(StorageException e) {
			logger.error(e);
			text.setText("");
		}
		// Registered after the initial setText, so loading the stored value does not write it
		// back; every later edit, typed or pasted, is saved trimmed and revalidated, and a storage
		// failure skips validation for that edit.
		text.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				try {
					secureNode.put(key, text.getText().trim(), true);
					checkState();
				} catch(StorageException ex) {
					logger.error(ex);
				}
			}
		});
	}

	private void createLinks() {

		Composite c = new Composite(getFieldEditorParent(), SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		c.setLayoutData(gridData);
		c.setLayout(new GridLayout(1, false));
		/*
		 * Link: Forgot password
		 */
		Link link01 = new Link(c, SWT.CENTER);
		// The anchor only marks the clickable text; the selection listener opens the address with
		// the system's default program.
		link01.setText("<a href=\"https://account.examplesoft.example/forgot-password\">Forgot password?</a>");
		link01.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		link01.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				Program.launch("https://account.examplesoft.example/forgot-password");
			}
		});
		/*
		 * Link: Register
		 */
		Link link02 = new Link(c, SWT.CENTER);
		link02.setText("Don\u2019t have an account? <a href=\"https://account.examplesoft.example/register\">Register</a>");
		link02.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		link02.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				Program.launch("https://account.examplesoft.example/register");
			}
		});
	}

	/**
	 * Reads the stored, trimmed email rather than the field text, so it sees the value the
	 * listener saved just before.
	 */
	protected void checkState() {

		boolean valid = true;
		try {
			String user = secureNode.get("userId", "");
			if(!user.isBlank() && !isValidEmail(user)) {
				setErrorMessage(user + " is not a valid e-Mail address.");
				valid = false;
			}
		} catch(StorageException e) {
			logger.error(e);
		}
		/*
		 * State
		 */
		setValid(valid);
		if(valid) {
			setErrorMessage(null);
		}
	}

	private static boolean isValidEmail(String emailAddress) {

		// Allows exactly one @ with the listed characters on each side and needs no dot in the
		// domain, so "user@localhost" also passes.
		return Pattern.compile("^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$").matcher(emailAddress).matches();
	}
}
