package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.time.SystemTimeProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the account server, on this machine only: the API over HTTPS on port 443 (the
 * program reaches it through a hosts file and a truststore) and the authorize page of the browser
 * sign-in over HTTP on a free loopback port. Accounts come from a file of lines
 * "id;e-mail;password;name;TOTP secret or nothing"; tokens are random and held in memory, access
 * tokens expire after the given lifetime.
 */
public class SignInServer {

	public static final String PASSWORD = "changeit";
	private static final String CALLBACK = "https://contoso.example/login/callback?code=";
	private final Map<String, String[]> accounts = new HashMap<>();
	private final Map<String, String[]> pending = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final long lifetimeMillis;
	private final SecureRandom random = new SecureRandom();
	private HttpsServer api;
	private HttpServer page;

	private static class Session {

		String[] account;
		String accessToken;
		String refreshToken;
		long expires;
	}

	public SignInServer(Path accountsFile, long lifetimeSeconds) throws IOException {

		for(String line : Files.readAllLines(accountsFile)) {
			String[] account = line.split(";", -1);
			if(account.length == 5) {
				accounts.put(account[1], account);
			}
		}
		lifetimeMillis = lifetimeSeconds * 1000;
	}

	public static void main(String[] args) throws Exception {

		new SignInServer(Path.of(args[0]), Long.parseLong(args[1])).start(Path.of(args[2]));
	}

	/**
	 * Makes a self-signed certificate for marketplace.example with keytool unless the keystore
	 * exists. The same file serves the program as its truststore.
	 */
	public static void createKeystore(Path keystore) throws IOException, InterruptedException {

		if(!Files.exists(keystore)) {
			String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=marketplace.example", "-ext", "SAN=dns:marketplace.example", "-validity", "365", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", PASSWORD).inheritIO().start();
			if(process.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
	}

	public synchronized void start(Path keystore) throws Exception {

		createKeystore(keystore);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream inputStream = Files.newInputStream(keystore)) {
			keyStore.load(inputStream, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(keyStore, PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		api = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		for(HttpServer server : new HttpServer[]{api, page}) {
			server.createContext("/", this::handle);
			server.start();
		}
		System.out.println("Sign-in stand-in: API on https://marketplace.example, authorize page on port " + page.getAddress().getPort());
	}

	public void stop() {

		api.stop(0);
		page.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {

		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		JsonObject request = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
		JsonObject reply = new JsonObject();
		switch(route) {
			case "GET /url/login":
				JsonObject data = new JsonObject();
				data.addProperty("url", "http://localhost:" + page.getAddress().getPort() + "/authorize");
				reply.add("data", data);
				break;
			case "GET /authorize":
				sendPage(exchange, "");
				return;
			case "POST /authorize":
				Map<String, String> form = new HashMap<>();
				for(String pair : body.split("&")) {
					String[] keyValue = pair.split("=", 2);
					form.put(keyValue[0], keyValue.length == 2 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
				}
				String[] account = check(form.get("user"), form.get("password"));
				if(account == null) {
					sendPage(exchange, "<p>Wrong username or password.</p>");
				} else {
					exchange.getResponseHeaders().set("Location", CALLBACK + ticket(account));
					exchange.sendResponseHeaders(302, -1);
					exchange.close();
				}
				return;
			case "POST /api/login":
				account = check(string(request, "user"), string(request, "password"));
				if(account == null) {
					reply.addProperty("error", "Wrong username or password.");
				} else if(!account[4].isEmpty()) {
					reply.addProperty("second_factor", ticket(account));
				} else {
					reply = session(account);
				}
				break;
			case "POST /api/second-factor":
				account = pending.get(string(request, "ticket"));
				if(account == null || !new DefaultCodeVerifier(new DefaultCodeGenerator(), new SystemTimeProvider()).isValidCode(account[4], string(request, "code"))) {
					reply.addProperty("error", "Wrong 2FA code.");
				} else {
					pending.remove(string(request, "ticket"));
					reply = session(account);
				}
				break;
			case "POST /api/token":
				account = pending.remove(string(request, "code"));
				reply = account == null ? error("Unknown authorization code.") : session(account);
				break;
			case "POST /api/refresh":
				Session old = sessions.values().stream().filter(s -> s.refreshToken.equals(string(request, "refresh_token"))).findFirst().orElse(null);
				reply = old == null ? error("Unknown refresh token.") : session(old.account);
				sessions.values().remove(old);
				break;
			case "POST /api/logout":
				sessions.remove(bearer(exchange));
				break;
			case "GET /api/user":
				Session session = sessions.get(bearer(exchange));
				if(session == null || session.expires < System.currentTimeMillis()) {
					reply.addProperty("error", "Access token expired or unknown.");
				} else {
					reply.addProperty("id", Integer.parseInt(session.account[0]));
					reply.addProperty("name", session.account[3]);
					reply.addProperty("email", session.account[1]);
				}
				break;
			default:
				reply.addProperty("error", "Not found.");
		}
		send(exchange, reply.has("error") ? 401 : 200, "application/json", reply.toString());
	}

	private String[] check(String user, String password) {

		String[] account = accounts.get(user);
		return account != null && account[2].equals(password) ? account : null;
	}

	private String ticket(String[] account) {

		String ticket = token();
		pending.put(ticket, account);
		return ticket;
	}

	private JsonObject session(String[] account) {

		Session session = new Session();
		session.account = account;
		session.accessToken = token();
		session.refreshToken = token();
		session.expires = System.currentTimeMillis() + lifetimeMillis;
		sessions.put(session.accessToken, session);
		JsonObject reply = new JsonObject();
		reply.addProperty("access_token", session.accessToken);
		reply.addProperty("refresh_token", session.refreshToken);
		return reply;
	}

	private String token() {

		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	private static JsonObject error(String message) {

		JsonObject reply = new JsonObject();
		reply.addProperty("error", message);
		return reply;
	}

	private static String string(JsonObject request, String key) {

		return request.has(key) ? request.get(key).getAsString() : "";
	}

	private static String bearer(HttpExchange exchange) {

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization == null ? "" : authorization.substring("Bearer ".length());
	}

	private static void sendPage(HttpExchange exchange, String message) throws IOException {

		send(exchange, 200, "text/html", "<html><body><h3>Contoso sign-in</h3>" + message + "<form method=\"post\" action=\"/authorize\">E-mail <input id=\"user\" name=\"user\"><br>Password <input id=\"password\" name=\"password\" type=\"password\"><br><button id=\"js-oauth-authorize-btn\" type=\"submit\" disabled>Authorize</button></form></body></html>");
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {

		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
