/*
 * Test base that boots one Equinox framework inside the test JVM, installs class-path entries
 * carrying a bundle manifest, starts the sign-in server and opens a main window on the calling
 * thread, which then serves as the SWT UI thread. Before each test, signedOut starts everything
 * once and then logs out, clears the tokens and removes the stored credentials. The static helpers
 * drive the UI from that same thread: spin pumps events until a condition holds, whenShell polls
 * for a titled shell and answers it, and find and press walk the widget tree. getBundle maps a
 * class to its bundle through the code-source path recorded at install time.
 */
package net.sytanix.auth.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.sytanix.auth.Activator;
import net.sytanix.auth.net.OAuth2;
import net.sytanix.auth.preferences.PreferenceSupplier;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.wiring.FrameworkWiring;

import stubs.server.SignInServer;

/**
 * Base of the tests: one Equinox in the test JVM with every bundle of the class path, the stand-in
 * sign-in server on this machine, and the test thread as the UI thread. Also tells the framework
 * which bundle an app-loaded class belongs to.
 */
public class Equinox implements FrameworkUtilHelper {

	/**
	 * Resolved against the working directory once; the hosts copy, key store, keyring, password
	 * file and OSGi areas all live under it.
	 */
	static final Path TARGET = Path.of("target").toAbsolutePath();
	/**
	 * Maps a class-path entry to its installed bundle; filled by start and read by getBundle, so a
	 * class from a skipped entry maps to no bundle.
	 */
	private static final Map<Path, Bundle> bundles = new HashMap<>();
	static Display display;
	static Shell window;
	static ISecurePreferences secureNode;

	@Override
	public Optional<Bundle> getBundle(Class<?> clazz) {

		try {
			// Any failure on the way, such as a null code source or a bad URI, yields an empty
			// Optional instead of an exception.
			return Optional.ofNullable(bundles.get(Path.of(clazz.getProtectionDomain().getCodeSource().getLocation().toURI())));
		} catch(Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * The first call boots everything; then every test begins with no current user, empty tokens
	 * and no stored id, password or offline code.
	 */
	@BeforeEach
	public void signedOut() throws Exception {

		start();
		Activator.getAuthenticationService().logout();
		OAuth2.clearTokens();
		for(String key : new String[]{"userId", "userPassword", "userOfflineTOTP"}) {
			secureNode.remove(key);
		}
	}

	private static synchronized void start() throws Exception {

		// display doubles as the started flag, and synchronized keeps two callers from booting
		// twice; display is set only after the bundles are started.
		if(display != null) {
			return;
		}
		// No cached failed look-up, so that a test can take the host away from the hosts file and back.
		Security.setProperty("networkaddress.cache.negative.ttl", "0");
		// Copied fresh on each boot because a test empties this copy and then restores it.
		Files.copy(Path.of("../stubs/hosts"), TARGET.resolve("hosts"), StandardCopyOption.REPLACE_EXISTING);
		// The server gets the accounts file and writes to server.p12, which the next two lines
		// make the JVM trust store so HTTPS to it is accepted.
		new SignInServer(Path.of("../stubs/accounts.txt"), 2).start(TARGET.resolve("server.p12"));
		System.setProperty("javax.net.ssl.trustStore", TARGET.resolve("server.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", SignInServer.PASSWORD);
		System.setProperty("swt.library.path", Files.createDirectories(TARGET.resolve("swt")).toString());
		Map<String, String> properties = new HashMap<>();
		// Bundles use the application class loader as parent and boot-delegate every package to
		// it, so classes already on the class path are shared with the framework.
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("eclipse.product", "stubs.product");
		// Each OSGi area, for example osgi.install.area, gets its own directory under target/osgi.
		for(String area : new String[]{"install", "configuration", "instance", "user"}) {
			properties.put("osgi." + area + ".area", TARGET.resolve("osgi/" + area).toUri().toString());
		}
		EclipseStarter.setInitialProperties(properties);
		// The keyring is deleted before each boot and its master password is read from this file,
		// so no secure entries survive from earlier runs.
		Files.writeString(TARGET.resolve("password"), "test");
		Files.deleteIfExists(TARGET.resolve("keyring"));
		// -clean discards the cached framework state in the configuration area.
		BundleContext context = EclipseStarter.startup(new String[]{"-clean", "-eclipse.keyring", TARGET.resolve("keyring").toString(), "-eclipse.password", TARGET.resolve("password").toString()}, null);
		List<Bundle> installed = new ArrayList<>();
		// Each entry with a Bundle-SymbolicName is installed in place by reference; entries whose
		// name starts with org.eclipse.osgi are skipped.
		for(String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path path = Path.of(entry).toAbsolutePath();
			Manifest manifest = manifest(path);
			String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			if(name != null && !name.startsWith("org.eclipse.osgi")) {
				Bundle bundle = context.installBundle("reference:" + path.toUri());
				bundles.put(path, bundle);
				installed.add(bundle);
			}
		}
		// Resolves every installed bundle together before any is started.
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
		for(Bundle bundle : installed) {
			// Fragments are not started, since they attach to a host; a bundle that fails to start
			// is reported on stderr and the rest still start.
			if(bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				try {
					bundle.start();
				} catch(BundleException e) {
					System.err.println(e.getMessage());
				}
			}
		}
		// Created on the calling thread, which makes that thread the UI thread for all later SWT
		// calls.
		display = Display.getDefault();
		window = new Shell(display);
		window.setText("Tests");
		window.open();
		// The same secure node OAuth2 keeps its tokens in, so tests can set and clear credentials
		// directly.
		secureNode = SecurePreferencesFactory.getDefault().node(PreferenceSupplier.INSTANCE().getPreferenceNode());
	}

	/**
	 * A directory without META-INF/MANIFEST.MF yields null; for a jar, getManifest returns null
	 * when it has none.
	 */
	private static Manifest manifest(Path path) throws Exception {

		if(Files.isDirectory(path)) {
			Path file = path.resolve("META-INF/MANIFEST.MF");
			if(!Files.exists(file)) {
				return null;
			}
			try (InputStream inputStream = Files.newInputStream(file)) {
				return new Manifest(inputStream);
			}
		}
		try (JarFile jarFile = new JarFile(path.toFile())) {
			return jarFile.getManifest();
		}
	}

	/**
	 * Runs the event loop until the condition holds; fails after 30 seconds.
	 */
	static void spin(BooleanSupplier condition) {

		// Pumps events rather than sleeping, because dialogs, timers and job results reach the
		// test only while this thread dispatches.
		long end = System.currentTimeMillis() + 30000;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) {
				fail("Timed out");
			}
			// With an empty queue, a 50 ms no-op timer makes sure sleep wakes up, so the condition
			// is re-checked at least that often even when nothing else posts an event.
			if(!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}

	/**
	 * Answers the next shell with this title, as a user would, once it opens.
	 */
	static void whenShell(String title, Consumer<Shell> answer) {

		// Re-arms itself every 100 ms with no limit until a visible shell with exactly this title
		// exists; the timers also fire inside a dialog's own modal loop.
		display.timerExec(100, () -> {
			for(Shell shell : display.getShells()) {
				if(shell.isVisible() && title.equals(shell.getText())) {
					// Answered a moment later, once the dialog runs its own event loop.
					display.timerExec(300, () -> answer.accept(shell));
					return;
				}
			}
			whenShell(title, answer);
		});
	}

	/**
	 * Closes a dialog after making the main window active again, as the user's focus would.
	 */
	static void close(Shell shell) {

		// Waits until the main window is really active before closing the dialog.
		window.forceActive();
		spin(() -> display.getActiveShell() == window);
		shell.close();
	}

	/**
	 * Closes the next native message box, which is no SWT shell and has no window name here, with
	 * Escape from xdotool.
	 */
	static void closeMessageBox() throws Exception {

		// Polls up to 100 times, 0.3 s apart, for visible SWT-class windows with an empty name and
		// presses Escape on them; once one has been seen, the first poll finding none ends the
		// script.
		String script = "for i in $(seq 100); do w=$(for w in $(xdotool search --onlyvisible --class SWT); do [ -z \"$(xdotool getwindowname $w)\" ] && echo $w; done); if [ -n \"$w\" ]; then seen=1; xdotool windowfocus $w key Escape; elif [ -n \"$seen\" ]; then exit; fi; sleep 0.3; done";
		// Runs in the background and is not waited for; it needs bash, xdotool and an X display.
		new ProcessBuilder("bash", "-c", script).inheritIO().start();
	}

	/**
	 * Depth-first, each parent before its children, so index 0 is the first match in child order.
	 */
	static <T extends Control> List<T> find(Composite parent, Class<T> type) {

		List<T> found = new ArrayList<>();
		for(Control control : parent.getChildren()) {
			if(type.isInstance(control)) {
				found.add(type.cast(control));
			}
			if(control instanceof Composite) {
				found.addAll(find((Composite)control, type));
			}
		}
		return found;
	}

	static void press(Shell shell, String label) {

		for(Button button : find(shell, Button.class)) {
			// Mnemonic ampersands are stripped so "&OK" matches "OK"; only the first match gets a
			// synthesized Selection event rather than a real click.
			if(button.getText().replace("&", "").equals(label)) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("No button " + label);
	}
}
