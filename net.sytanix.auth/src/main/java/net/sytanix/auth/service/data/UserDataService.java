package net.sytanix.auth.service.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.sytanix.auth.model.UserDetails;
import net.sytanix.auth.net.Network;
import net.sytanix.auth.net.OAuth2;

import org.eclipse.equinox.security.storage.StorageException;

public class UserDataService {

	private static final String USER_ENDPOINT = "https://marketplace.example/api/user";

	private UserDataService() {

	}

	/**
	 * Returns null when no token is stored or the server accepts none. An expired access token is
	 * renewed once with the refresh token.
	 */
	public static UserDetails getCurrentUserDetails() throws StorageException, IOException {

		if(OAuth2.readAccessToken().isBlank()) {
			return null;
		}
		JsonObject reply = fetch();
		if(reply.has("error") && OAuth2.refreshTokens()) {
			reply = fetch();
		}
		return reply.has("error") ? null : new Gson().fromJson(reply, UserDetails.class);
	}

	private static JsonObject fetch() throws IOException {

		return JsonParser.parseString(Network.get().to(USER_ENDPOINT).bearer(OAuth2.getAccessToken()).request()).getAsJsonObject();
	}
}
