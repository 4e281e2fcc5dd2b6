/*
 * Calls the native and offline authentication providers directly, with credentials put into the
 * secure node, against the sign-in server started by the base. Dialogs the providers open are
 * answered through whenShell, and each answer appends what it saw to shown, which the tests
 * compare at the end. The cases cover password sign-in and logout, the second-factor dialog, wrong
 * or cancelled codes, a wrong password, no network, an untrusted certificate, token renewal and
 * offline login.
 */
package net.sytanix.auth.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;

import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;


import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.sytanix.auth.IUserAccount;
import net.sytanix.auth.exceptions.AuthenticationFailedException;
import net.sytanix.auth.net.OAuth2;
import net.sytanix.auth.service.data.UserDataService;
import net.sytanix.auth.ui.provider.NativeAuthenticationProvider;
import net.sytanix.auth.ui.provider.OfflineAuthenticationProvider;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class ProvidersTest extends Equinox {

	private final List<String> shown = new ArrayList<>();

	/**
	 * Before answering, it records whether OK is enabled for a 5-digit code and for a 20-letter
	 * recovery code; a null code then cancels, otherwise the code is typed and OK pressed.
	 */
	private void answerTwoFactor(String code) {

		whenShell("2FA Code", shell -> {
			Text text = find(shell, Text.class).get(0);
			text.setText("12345");
			shown.add(shell.getDefaultButton().isEnabled() ? "accepted 5 digits" : "refused 5 digits");
			text.setText("ABCDEFGHIJKLMNOPQRST");
			shown.add(shell.getDefaultButton().isEnabled() ? "accepted recovery code" : "refused recovery code");
			if(code == null) {
				press(shell, "Cancel");
			} else {
				text.setText(code);
				press(shell, "OK");
			}
		});
	}

	private static String currentCode() throws Exception {

		// TOTP from a fixed secret for the current time step: seconds divided by 30, so 90 s gives
		// step 3.
		return new DefaultCodeGenerator().generate("JBSWY3DPEHPK3PXP", new SystemTimeProvider().getTime() / 30);
	}

	private IUserAccount signIn(String user, String password) throws Exception {

		secureNode.put("userId", user, true);
		secureNode.put("userPassword", password, true);
		// authenticate runs on the test thread, so the dialogs it opens are answered by whenShell
		// timers.
		return new NativeAuthenticationProvider(false).authenticate();
	}

	@Test
	public void passwordSignInAndLogoutEndsTheServerSession() throws Exception {

		IUserAccount account = signIn("ada@example.org", "analytical");
		assertEquals("Ada Lovelace", account.getFullName());
		assertEquals("ada@example.org", account.getEmail());
		// The account exposes the stored access token as its client secret until logout.
		assertEquals(OAuth2.getAccessToken(), account.getClientSecret());
		account.logout();
		assertNull(account.getClientSecret());
		// The stored tokens stay, but the server no longer knows them.
		OAuth2.refreshTokens();
		assertNull(UserDataService.getCurrentUserDetails());
	}

	@Test
	public void secondFactorCodeSignsIn() throws Exception {

		answerTwoFactor(currentCode());
		assertEquals("Alan Turing", signIn("alan@example.org", "enigma").getFullName());
		// 5 digits disable OK, while the 20-letter recovery code enables it.
		assertEquals(List.of("refused 5 digits", "accepted recovery code"), shown);
	}

	@Test
	public void wrongOrCancelledSecondFactorSignsNobodyIn() throws Exception {

		// Cancel ends the attempt with null rather than an exception.
		answerTwoFactor(null);
		assertNull(signIn("alan@example.org", "enigma"));
		// Any code but the current one is wrong; if the current one happens to be 000000, 111111
		// is used.
		answerTwoFactor("000000".equals(currentCode()) ? "111111" : "000000");
		whenShell("Authentication failed", shell -> {
			shown.add("error");
			close(shell);
		});
		// Closes the native message box this failure also shows.
		closeMessageBox();
		whenShell("Preferences", shell -> shell.close());
		// After a wrong code the settings open as well, and the Preferences answer closes them.
		assertThrows(AuthenticationFailedException.class, () -> signIn("alan@example.org", "enigma"));
		assertTrue(shown.contains("error"));
	}

	@Test
	public void wrongPasswordRemovesItReopensTheSettingsAndFails() throws Exception {

		whenShell("Authentication failed", shell -> {
			shown.add("error");
			close(shell);
		});
		closeMessageBox();
		whenShell("Preferences", shell -> {
			shown.add("settings");
			shell.close();
		});
		assertThrows(AuthenticationFailedException.class, () -> signIn("ada@example.org", "wrong"));
		assertEquals(List.of("error", "settings"), shown);
		// Only the password is cleared; the user id stays for the next attempt.
		assertEquals("", secureNode.get("userPassword", ""));
		assertEquals("ada@example.org", secureNode.get("userId", ""));
	}

	@Test
	public void unreachableHostAndUntrustedCertificateShowTheirDialogs() throws Exception {

		// Emptying the copied hosts file leaves the server's name unresolvable; failed look-ups
		// are not cached, so restoring the file works at once.
		byte[] hosts = Files.readAllBytes(TARGET.resolve("hosts"));
		Files.writeString(TARGET.resolve("hosts"), "");
		whenShell("Internet connection problems.", shell -> {
			shown.add("no network");
			shell.close();
		});
		AuthenticationFailedException failure = assertThrows(AuthenticationFailedException.class, () -> signIn("ada@example.org", "analytical"));
		// The provider keeps the resolver's exception as the cause.
		assertTrue(failure.getCause() instanceof UnknownHostException);
		Files.write(TARGET.resolve("hosts"), hosts);
		// With the JDK's own trust store, the stand-in's self-signed certificate is refused.
		SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Builds a socket factory that trusts only the JDK's bundled CA certificates instead of
		// the JVM trust store holding the server's key.
		KeyStore cacerts = KeyStore.getInstance("PKCS12");
		try (InputStream inputStream = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib/security/cacerts"))) {
			// A null password loads the store without checking its integrity.
			cacerts.load(inputStream, null);
		}
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(cacerts);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagerFactory.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		whenShell("Certificate chain problem", shell -> {
			shown.add("certificate");
			shell.close();
		});
		try {
			assertThrows(AuthenticationFailedException.class, () -> signIn("ada@example.org", "analytical"));
		} finally {
			// Restored in finally, since the default factory is JVM-wide and later tests need the
			// server trusted.
			HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
		}
		assertEquals(List.of("no network", "certificate"), shown);
	}

	@Test
	public void expiredAccessTokenIsRenewed() throws Exception {

		signIn("ada@example.org", "analytical");
		String accessToken = OAuth2.getAccessToken();
		// After 2.5 s the details call still succeeds and the stored token has changed, showing it
		// was renewed on the way.
		Thread.sleep(2500);
		assertEquals("Ada Lovelace", UserDataService.getCurrentUserDetails().getName());
		assertNotEquals(accessToken, OAuth2.getAccessToken());
	}

	@Test
	public void offlineLoginRefusesWithoutClientSecret() throws Exception {

		secureNode.put("userId", "ada@example.org", true);
		secureNode.put("userOfflineTOTP", "123456", true);
		whenShell("Authentication", shell -> {
			shown.add(find(shell, org.eclipse.swt.widgets.Label.class).get(1).getText());
			shell.close();
		});
		// Without a client secret, the offline provider reports itself disabled, and authenticate
		// shows the message and returns null.
		assertTrue(new OfflineAuthenticationProvider(false).isDisabled());
		assertNull(new OfflineAuthenticationProvider(false).authenticate());
		assertEquals(List.of("No client secret. Please ask for an offline version."), shown);
	}
}
