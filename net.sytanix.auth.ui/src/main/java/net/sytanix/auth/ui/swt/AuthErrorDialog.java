package net.sytanix.auth.ui.swt;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AuthErrorDialog {

	private AuthErrorDialog() {

	}

	/**
	 * Shows the error on the UI thread and returns once it is closed. The throwable is given as the
	 * dialog's details.
	 */
	public static void notifyError(Shell shell, String title, String message, Throwable throwable) {

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				IStatus status = new Status(IStatus.ERROR, "net.sytanix.auth.ui", String.valueOf(throwable), throwable);
				ErrorDialog.openError(shell, title, message, status);
			}
		});
	}
}
