/*
 * Signs a user in without a network login by checking two things. First, an RSA signature, the
 * client secret, must verify over the stored user id against a PEM public key. Second, a
 * time-based one-time password must match a secret made from a hardware hash and that same client
 * secret. The constructor reads the user id and the one-time password once from secure storage,
 * and authenticate runs the checks in order. On success it returns a local account with id 0. A
 * failed check either shows an error dialog and returns null, or returns null silently.
 */
package net.sytanix.auth.ui.provider;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.time.SystemTimeProvider;
import dev.samstevens.totp.time.TimeProvider;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import net.sytanix.auth.IAuthenticationProvider;
import net.sytanix.auth.IUserAccount;
import net.sytanix.auth.exceptions.AuthenticationFailedException;
import net.sytanix.auth.id.OperatingSystemHardwareInformation;
import net.sytanix.auth.model.UserDetails;
import net.sytanix.auth.preferences.PreferenceSupplier;
import net.sytanix.auth.ui.preferences.OfflinePreferencePage;
import net.sytanix.auth.ui.preferences.OnlinePreferencePage;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.chemclipse.progress.core.InfoType;
import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class OfflineAuthenticationProvider implements IAuthenticationProvider {

	@Inject
	@Named("activeShell")
	Shell parentShell;
	/**
	 * Public key text in PEM form; authenticate strips the header and footer lines from it in
	 * place.
	 */
	private String publicKey = null;
	/**
	 * Base64 signature over the user id; it is also the salt for the one-time-password secret and
	 * the account's client secret.
	 */
	private String clientSecret = null;
	private static Logger logger = Logger.getLogger(OfflineAuthenticationProvider.class);
	private String userId = "";
	/**
	 * Offline one-time password; the constructor reads this and userId once, and authenticate does
	 * not read storage again.
	 */
	private String token = "";
	private boolean openDialog;

	public OfflineAuthenticationProvider(boolean openDialog) {

		this.openDialog = openDialog;
		ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
		ISecurePreferences secureNode = securePreferences.node(PreferenceSupplier.INSTANCE().getPreferenceNode());
		// On a storage failure both values stay empty, so authenticate returns null without a
		// message.
		try {
			userId = secureNode.get("userId", "");
			token = secureNode.get("userOfflineTOTP", "");
		} catch(StorageException e) {
			logger.warn(e);
		}
	}

	/**
	 * True while either the public key or the client secret is null or empty.
	 */
	public boolean isDisabled() {

		if(this.publicKey == null || this.publicKey.isEmpty() || this.clientSecret == null || this.clientSecret.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getID() {

		return "Offline";
	}

	@Override
	public IUserAccount authenticate() throws AuthenticationFailedException {

		if(openDialog) {
			this.openAuthenticationSettings(this.parentShell);
		}
		// An empty password skips every check and returns null without any message.
		if(!this.token.isEmpty()) {
			if(this.userId.isEmpty()) {
				this.notifyError("Offline authentication requires an e-Mail address.");
				return null;
			} else {
				if(this.clientSecret == null) {
					this.notifyError("No client secret. Please ask for an offline version.");
					return null;
				} else {
					if(this.publicKey == null) {
						this.notifyError("No public key. Please ask for an offline version.");
						return null;
					} else {
						// Only the decoded bytes go to signature checking; the Base64 text in
						// clientSecret is kept as the one-time-password salt.
						byte[] signature = Base64.decodeBase64(this.clientSecret);
						// Replacing the armor lines leaves bare Base64 for the key decoder. The
						// field is overwritten, so a later call finds nothing left to replace.
						this.publicKey = this.publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
						this.publicKey = this.publicKey.replace("-----END PUBLIC KEY-----", "");
						// If the signature does not verify, control falls to the final return null
						// and no message is shown.
						if(OfflineAuthenticationProvider.isVerifiedOfflineAccount(this.userId, signature, this.publicKey)) {
							// Reached only for a non-empty password, so this catches
							// whitespace-only input such as " ".
							if(this.token.isBlank()) {
								this.notifyError("Please enter your Temporary One-Time Password.");
								return null;
							} else {
								// The hardware hash binds the code to this machine: the same
								// password checked on another machine uses a different secret.
								String oshi = OperatingSystemHardwareInformation.getHash();
								if(OfflineAuthenticationProvider.isVerifiedOneTimePassCode(oshi, this.clientSecret, this.token)) {
									StatusLineLogger.setInfo(InfoType.ERROR_MESSAGE, null); // Reset.
									return getUserDetails();
								} else {
									this.notifyError("Invalid Temporary One-Time Password.");
									return null;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	private void notifyError(String message) {

		// The status line is set first, then the modal error dialog blocks until it is dismissed.
		StatusLineLogger.setInfo(InfoType.ERROR_MESSAGE, message);
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				MessageDialog.openError(OfflineAuthenticationProvider.this.parentShell, "Authentication", message);
			}
		});
	}

	private IUserAccount getUserDetails() {

		// The offline account has no server record, so its id is fixed at 0 and the email is the
		// stored user id.
		UserDetails details = new UserDetails();
		details.setEmail(this.userId);
		details.setId(0);
		return buildSytaNixUserAccount(details);
	}

	/**
	 * Validates the time-based one-time password against a secret derived from the hardware hash and the salt.
	 * 
	 * @param oshi
	 * @param salt
	 * @param code
	 * @return true if the code is valid
	 */
	private static boolean isVerifiedOneTimePassCode(String oshi, String salt, String code) {

		Base32 base32 = new Base32();
		// Example: hash "ab" with salt "cd" gives the Base32 text of the bytes of "abcd" as the
		// shared secret; the bytes come from the platform default charset.
		String secret = base32.encodeAsString((oshi + salt).getBytes());
		TimeProvider timeProvider = new SystemTimeProvider();
		DefaultCodeGenerator codeGenerator = new DefaultCodeGenerator();
		DefaultCodeVerifier verifier = new DefaultCodeVerifier(codeGenerator, timeProvider);
		// Each code belongs to one 3600-second window, so a new code becomes current every hour.
		verifier.setTimePeriod(3600); // lifetime.
		// Codes from up to 10 windows before or after the current one are accepted, which is
		// roughly ten hours either way on the system clock.
		verifier.setAllowedTimePeriodDiscrepancy(10); // av. deviation between client and server.
		return verifier.isValidCode(secret, code);
	}

	/**
	 * Verifies a SHA256withRSA signature over the email bytes against an X.509-encoded RSA key;
	 * each checked crypto exception is logged and the result becomes false.
	 */
	private static boolean isVerifiedOfflineAccount(String email, byte[] signature, String publicKey) {

		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
			Signature sha256withRSA = Signature.getInstance("SHA256withRSA");
			sha256withRSA.initVerify(pubKey);
			sha256withRSA.update(email.getBytes());
			return sha256withRSA.verify(signature);
		} catch(NoSuchAlgorithmException e) {
			logger.warn(e);
		} catch(InvalidKeySpecException e) {
			logger.warn(e);
		} catch(InvalidKeyException e) {
			logger.warn(e);
		} catch(SignatureException e) {
			logger.warn(e);
		}
		return false;
	}

	/**
	 * getClientSecret reads the provider field when called instead of a captured copy. Logout only
	 * sets the flag; there is no server session to stop.
	 */
	private IUserAccount buildSytaNixUserAccount(UserDetails details) {

		return new IUserAccount() {

			private boolean loggedOut;

			@Override
			public boolean isLoggedIn() {

				return !loggedOut;
			}

			@Override
			public int getUserId() {

				return details.getId();
			}

			@Override
			public IAuthenticationProvider getProvider() {

				return OfflineAuthenticationProvider.this;
			}

			@Override
			public String getFullName() {

				return "verified offline user";
			}

			@Override
			public String getEmail() {

				return String.valueOf(details.getEmail());
			}

			@Override
			public String getClientSecret() {

				if(loggedOut) {
					return null;
				} else {
					return clientSecret;
				}
			}

			@Override
			public void logout() {

				loggedOut = true;
			}
		};
	}

	/**
	 * Same dialog as the native provider but with the offline page listed first; it blocks until
	 * the dialog is closed.
	 */
	private void openAuthenticationSettings(Shell shell) {

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				PreferenceManager preferenceManager = new PreferenceManager();
				IPreferencePage offlinePreferencePage = new OfflinePreferencePage();
				offlinePreferencePage.setTitle("Offline Authentication");
				preferenceManager.addToRoot(new PreferenceNode("1", offlinePreferencePage));
				IPreferencePage onlinePreferencePage = new OnlinePreferencePage();
				onlinePreferencePage.setTitle("Online Authentication");
				preferenceManager.addToRoot(new PreferenceNode("2", onlinePreferencePage));
				PreferenceDialog preferenceDialog = new PreferenceDialog(shell, preferenceManager);
				preferenceDialog.create();
				preferenceDialog.open();
			}
		});
	}
}
