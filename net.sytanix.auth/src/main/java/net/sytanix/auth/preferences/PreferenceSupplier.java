package net.sytanix.auth.preferences;

public class PreferenceSupplier {

	private static final PreferenceSupplier INSTANCE = new PreferenceSupplier();

	public static PreferenceSupplier INSTANCE() {

		return INSTANCE;
	}

	/**
	 * Path of the secure storage node that holds credentials and tokens.
	 */
	public String getPreferenceNode() {

		return "net.sytanix.auth";
	}
}
