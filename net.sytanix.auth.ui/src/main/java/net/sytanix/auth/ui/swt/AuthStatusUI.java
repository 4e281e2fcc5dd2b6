/*
 * Shows the logged-in user's full name as an info message on the status line.
 */
package net.sytanix.auth.ui.swt;

import net.sytanix.auth.IUserAccount;

import org.eclipse.chemclipse.progress.core.InfoType;
import org.eclipse.chemclipse.progress.core.StatusLineLogger;

public class AuthStatusUI {

	private AuthStatusUI() {

	}

	public static void updateUserInfo(IUserAccount userAccount) {

		// A null account leaves the status line unchanged.
		if(userAccount != null) {
			StatusLineLogger.setInfo(InfoType.MESSAGE, "Logged in as " + userAccount.getFullName() + ".");
		}
	}
}
