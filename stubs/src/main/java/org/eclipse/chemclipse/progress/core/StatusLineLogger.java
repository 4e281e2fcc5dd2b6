package org.eclipse.chemclipse.progress.core;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the ChemClipse host's status line logger: prints each message and shows it in the
 * workbench status line once the stand-in product has handed that in.
 */
public class StatusLineLogger {

	private static IStatusLineManager statusLine;

	private StatusLineLogger() {

	}

	public static void setStatusLine(IStatusLineManager statusLineManager) {

		statusLine = statusLineManager;
	}

	public static void setInfo(InfoType infoType, String message) {

		if(message != null) {
			System.out.println("Status line (" + infoType + "): " + message);
		}
		if(statusLine != null) {
			Display.getDefault().asyncExec(() -> {
				if(infoType == InfoType.ERROR_MESSAGE) {
					statusLine.setErrorMessage(message);
				} else {
					statusLine.setMessage(message);
				}
			});
		}
	}
}
