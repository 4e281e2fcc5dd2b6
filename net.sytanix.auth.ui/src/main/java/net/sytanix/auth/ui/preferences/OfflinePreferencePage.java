/*
 * Preference page for requesting and entering an offline license. It shows a QR code whose content
 * depends on whether an offline license is already active. Below it are two text fields bound
 * directly to encrypted entries in the shared secure preference node. Each key release writes the
 * trimmed text and revalidates the one-time password, and pressing OK starts an offline login in a
 * background job.
 */
package net.sytanix.auth.ui.preferences;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.regex.Pattern;

import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IAuthenticationService;
import net.sytanix.auth.id.OperatingSystemHardwareInformation;
import net.sytanix.auth.preferences.PreferenceSupplier;
import net.sytanix.auth.ui.Activator;
import net.sytanix.auth.ui.provider.OfflineAuthenticationProvider;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.chemclipse.support.ui.preferences.fieldeditors.LabelFieldEditor;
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
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class OfflinePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final Logger logger = Logger.getLogger(OfflinePreferencePage.class);
	/**
	 * Secure node resolved in the constructor from the preference node name and shared by the text
	 * fields, the validation and the initial write.
	 */
	private ISecurePreferences secureNode;

	public OfflinePreferencePage() {

		super(FieldEditorPreferencePage.GRID);
		setDescription("Alternative login for additional features.");
		ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
		secureNode = securePreferences.node(PreferenceSupplier.INSTANCE().getPreferenceNode());
	}

	@Override
	public void init(IWorkbench workbench) {

		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void createFieldEditors() {

		try {
			// Requested at 192 by 192; a WriterException is logged as a warning and the page is
			// built without the code.
			createQuickResponseCode(192);
		} catch(WriterException e) {
			logger.warn(e);
		}
		addField(new LabelFieldEditor("Please scan the QR code with an internet enabled device\nand ask Examplesoft support for an offline version.", getFieldEditorParent()));
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		createSecureFieldEditor("Email", "userId", "");
		createSecureFieldEditor("Temporary One-Time Password", "userOfflineTOTP", "");
		/*
		 * Apply node.
		 */
		try {
			// An encrypted write makes secure storage problems surface as soon as the page opens:
			// on failure the error is shown and the page is marked invalid, which keeps OK
			// disabled.
			secureNode.put("dummy", " ", true);
		} catch(StorageException e) {
			logger.error(e);
			setErrorMessage(e.getMessage());
			setValid(false);
		}
	}

	@Override
	public boolean performOk() {

		// The store is saved first, then login is scheduled; true is returned whatever the
		// outcome, so the dialog closes even if authentication later fails.
		super.performOk();
		/*
		 * Immediately log in.
		 */
		login();
		return true;
	}

	private void login() {

		IAuthenticationProvider provider = new OfflineAuthenticationProvider(false);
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
		Text text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		try {
			// The stored value is shown when present and the default otherwise; a read failure
			// shows an empty field.
			text.setText(secureNode.get(key, def));
		} catch(StorageException e) {
			logger.error(e);
			text.setText("");
		}
		text.addKeyListener(new KeyAdapter() {

			public void keyReleased(final KeyEvent e) {

				try {
					// Saved on every key release with surrounding whitespace trimmed, so the next
					// validation reads the same value; typing " 123456 " stores "123456".
					secureNode.put(key, text.getText().trim(), true);
					checkState();
				} catch(StorageException ex) {
					logger.error(ex);
				}
			}
		});
	}

	private void createQuickResponseCode(int size) throws WriterException {

		String qrData = "https://account.examplesoft.example/profile/offline-requests";
		OfflineAuthenticationProvider offlineAuthenticationProvider = new OfflineAuthenticationProvider(false);
		if(offlineAuthenticationProvider.isDisabled()) {
			// When no offline license is active, the code carries a hardware hash as device id for
			// registering the device; otherwise it points to the offline requests page.
			String oshi = OperatingSystemHardwareInformation.getHash();
			qrData = "https://account.examplesoft.example/register-device?deviceId=" + oshi;
		}
		/*
		 * QR Code
		 */
		BitMatrix bitMatrix = new MultiFormatWriter().encode(qrData, BarcodeFormat.QR_CODE, size, size);
		/*
		 * Component
		 */
		Composite composite = new Composite(getFieldEditorParent(), SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		composite.setLayoutData(gridData);
		composite.setLayout(new GridLayout(1, false));
		Canvas canvas = new Canvas(composite, SWT.NONE);
		canvas.setLayoutData(gridData);
		/*
		 * Paint
		 */
		canvas.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {

				// Each set module is drawn as one pixel in the current foreground colour, starting
				// at the canvas's top-left corner, so the code covers about the requested 192 by
				// 192 pixels.
				for(int i = 0; i < bitMatrix.getWidth(); i++) {
					for(int j = 0; j < bitMatrix.getHeight(); j++) {
						if(bitMatrix.get(i, j)) {
							e.gc.drawPoint(i, j);
						}
					}
				}
			}
		});
	}

	protected void checkState() {

		boolean valid = true;
		try {
			// Validates the stored value rather than the widget text, so it sees the trimmed text
			// written just before.
			String totp = secureNode.get("userOfflineTOTP", "");
			// Blank is accepted; any other value must be exactly six digits: 123456 passes, while
			// 12345 or 12a456 fails and gets an error message.
			if(!totp.isBlank() && !isPossible(totp)) {
				setErrorMessage(totp + " is not a valid one-time password.");
				valid = false;
			}
		} catch(StorageException e) {
			logger.error(e);
		}
		/*
		 * State
		 */
		setValid(valid);
		// The message is cleared only when the value is valid, so an earlier error does not linger
		// after the user corrects it.
		if(valid) {
			setErrorMessage(null);
		}
	}

	private static boolean isPossible(String token) {

		return Pattern.compile("^\\d{6}$").matcher(token).matches();
	}
}
