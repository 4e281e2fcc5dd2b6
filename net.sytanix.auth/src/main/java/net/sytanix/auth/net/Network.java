package net.sytanix.auth.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client. The reply body is returned for every status, since the server explains its errors
 * in it. Connection errors such as UnknownHostException or SSLHandshakeException are thrown as
 * they come.
 */
public class Network {

	private final String body;
	private String url;
	private String accessToken;

	private Network(String body) {

		this.body = body;
	}

	public static Network get() {

		return new Network(null);
	}

	/**
	 * A POST request with a JSON body.
	 */
	public static Network post(String json) {

		return new Network(json);
	}

	public Network to(String url) {

		this.url = url;
		return this;
	}

	public Network bearer(String accessToken) {

		this.accessToken = accessToken;
		return this;
	}

	public String request() throws IOException {

		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		if(accessToken != null) {
			connection.setRequestProperty("Authorization", "Bearer " + accessToken);
		}
		if(body != null) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream outputStream = connection.getOutputStream()) {
				outputStream.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream inputStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		try (inputStream) {
			return inputStream == null ? "" : new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}
}
