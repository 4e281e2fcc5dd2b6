/*
 * Opens the online and offline preference pages in bare shells, types into their text fields, and
 * checks validation, what reaches the secure node and what OK does.
 */
package net.sytanix.auth.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sytanix.auth.Activator;
import net.sytanix.auth.ui.preferences.OfflinePreferencePage;
import net.sytanix.auth.ui.preferences.OnlinePreferencePage;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class PreferencePagesTest extends Equinox {

	/**
	 * Initializes the page without a workbench and builds it in a new shell; the fields come back
	 * in widget-tree order, so index 0 is the email and 1 the password or code.
	 */
	private List<Text> open(PreferencePage page) {

		((org.eclipse.ui.IWorkbenchPreferencePage)page).init(null);
		page.createControl(new Shell(display));
		return find((Shell)page.getControl().getShell(), Text.class);
	}

	@Test
	public void onlinePageStoresTypedValuesChecksTheEmailAndSignsInOnOk() throws Exception {

		OnlinePreferencePage page = new OnlinePreferencePage();
		List<Text> texts = open(page);
		texts.get(0).setText("ada");
		assertFalse(page.isValid());
		// Surrounding spaces are given on purpose; the stored id shows they are trimmed.
		texts.get(0).setText(" ada@example.org ");
		texts.get(1).setText("analytical");
		assertTrue(page.isValid());
		// Values reach the secure node while typing, before performOk.
		assertEquals("ada@example.org", secureNode.get("userId", ""));
		assertEquals("analytical", secureNode.get("userPassword", ""));
		page.performOk();
		spin(() -> Activator.getAuthenticationService().getCurrentUser() != null);
		assertEquals("Ada Lovelace", Activator.getAuthenticationService().getCurrentUser().getFullName());
	}

	@Test
	public void offlinePageChecksTheOneTimePasswordAndOkTriesTheOfflineLogin() throws Exception {

		OfflinePreferencePage page = new OfflinePreferencePage();
		List<Text> texts = open(page);
		texts.get(0).setText("ada@example.org");
		// KeyUp is sent by hand because setText alone does not send it.
		texts.get(0).notifyListeners(SWT.KeyUp, new Event());
		texts.get(1).setText("12345");
		texts.get(1).notifyListeners(SWT.KeyUp, new Event());
		// Five digits are refused; six are accepted.
		assertFalse(page.isValid());
		texts.get(1).setText("123456");
		texts.get(1).notifyListeners(SWT.KeyUp, new Event());
		assertTrue(page.isValid());
		assertEquals("123456", secureNode.get("userOfflineTOTP", ""));
		List<String> shown = new ArrayList<>();
		whenShell("Authentication", shell -> {
			// The second label holds the text the assertion expects.
			shown.add(find(shell, Label.class).get(1).getText());
			shell.close();
		});
		page.performOk();
		spin(() -> !shown.isEmpty());
		assertEquals(List.of("No client secret. Please ask for an offline version."), shown);
	}
}
