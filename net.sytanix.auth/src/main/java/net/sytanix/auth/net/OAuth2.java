package net.sytanix.auth.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.sytanix.auth.exceptions.AuthenticationFailedException;
import net.sytanix.auth.preferences.PreferenceSupplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Session with the account server. Access and refresh token are kept encrypted in the secure
 * storage node. A reply carrying "error" ends in an AuthenticationFailedException with the
 * server's message.
 */
public class OAuth2 {

	private static final String API = "https://marketplace.example/api/";
	private static final String ACCESS_TOKEN = "accessToken";
	private static final String REFRESH_TOKEN = "refreshToken";
	/*
	 * Handed out by the server when the password was right but a second factor is required.
	 */
	private static String secondFactorTicket;

	private OAuth2() {

	}

	/**
	 * Returns true when the account requires a second factor.
	 */
	public static boolean startNativeSession(String user, String password) throws IOException, StorageException {

		JsonObject request = new JsonObject();
		request.addProperty("user", user);
		request.addProperty("password", password);
		JsonObject reply = post("login", request);
		if(reply.has("second_factor")) {
			secondFactorTicket = reply.get("second_factor").getAsString();
			return true;
		}
		storeTokens(reply);
		return false;
	}

	public static void performSecondFactorAuthenticate(String code) throws IOException, StorageException {

		JsonObject request = new JsonObject();
		request.addProperty("ticket", secondFactorTicket);
		request.addProperty("code", code);
		storeTokens(post("second-factor", request));
	}

	/**
	 * Exchanges the code of the callback URL (...?code=...) for tokens.
	 */
	public static void loginViaAccountWithMarketplaceCredentials(String codeUrl) throws IOException, StorageException {

		if(codeUrl == null) {
			throw new AuthenticationFailedException("No authorization code.");
		}
		JsonObject request = new JsonObject();
		request.addProperty("code", codeUrl.substring(codeUrl.indexOf("code=") + 5).split("&")[0]);
		storeTokens(post("token", request));
	}

	/**
	 * Renews the tokens with the refresh token. Returns false when the server refuses it.
	 */
	public static boolean refreshTokens() throws IOException, StorageException {

		JsonObject request = new JsonObject();
		request.addProperty("refresh_token", getRefreshToken());
		JsonObject reply = post("refresh", request);
		if(reply.has("error")) {
			return false;
		}
		storeTokens(reply);
		return true;
	}

	/**
	 * Ends the session on the server. The stored tokens stay until clearTokens.
	 */
	public static void stopSession() {

		try {
			Network.post("{}").to(API + "logout").bearer(getAccessToken()).request();
		} catch(IOException e) {
			Platform.getLog(OAuth2.class).warn("Failed to end the session.", e);
		}
	}

	public static String readAccessToken() throws StorageException {

		return getSecureNode().get(ACCESS_TOKEN, "");
	}

	public static String getAccessToken() {

		return read(ACCESS_TOKEN);
	}

	public static String getRefreshToken() {

		return read(REFRESH_TOKEN);
	}

	public static void clearTokens() throws StorageException {

		storeTokens("", "");
	}

	private static String read(String key) {

		try {
			return getSecureNode().get(key, "");
		} catch(StorageException e) {
			Platform.getLog(OAuth2.class).warn("Failed to read " + key, e);
			return "";
		}
	}

	private static JsonObject post(String path, JsonObject request) throws IOException {

		return JsonParser.parseString(Network.post(request.toString()).to(API + path).request()).getAsJsonObject();
	}

	private static void storeTokens(JsonObject reply) throws StorageException {

		if(reply.has("error")) {
			throw new AuthenticationFailedException(reply.get("error").getAsString());
		}
		storeTokens(reply.get("access_token").getAsString(), reply.get("refresh_token").getAsString());
	}

	private static void storeTokens(String accessToken, String refreshToken) throws StorageException {

		ISecurePreferences secureNode = getSecureNode();
		secureNode.put(ACCESS_TOKEN, accessToken, true);
		secureNode.put(REFRESH_TOKEN, refreshToken, true);
		try {
			secureNode.flush();
		} catch(IOException e) {
			Platform.getLog(OAuth2.class).warn("Failed to save the tokens.", e);
		}
	}

	private static ISecurePreferences getSecureNode() {

		return SecurePreferencesFactory.getDefault().node(PreferenceSupplier.INSTANCE().getPreferenceNode());
	}
}
