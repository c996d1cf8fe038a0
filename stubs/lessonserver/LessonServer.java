/*
 * Stand-in for the lesson server (which can't be had here): a small working replacement
 * for the five endpoints the app posts to, served over HTTPS on 127.0.0.1.  Its users,
 * tokens, subscriber flags and lesson records live in memory, loaded from users.txt beside
 * this file.  subscribeFromInAppPurchase records each request and never makes a user a
 * subscriber: only the data file sets that flag, and the shipped users.txt sets it for no one.
 *
 * Run: java -cp target/classes lessonserver.LessonServer [users file] [port]
 * with -Dlessonserver.keystore=<PKCS12 key pair, password changeit> (made by the build).
 */
package lessonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LessonServer implements HttpHandler {

	static class User {
		int id;
		String name, password, email, facebookID, token;
		boolean subscriber;
		Set<Integer> lessons = new TreeSet<Integer>();
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final List<String> premiumRequests = new ArrayList<String>();
	private HttpsServer server;

	public LessonServer(File usersFile) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(usersFile), "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null;) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t");
				User user = new User();
				user.id = Integer.parseInt(f[0]);
				user.name = f[1];
				user.password = f[2].equals("-") ? null : f[2];
				user.email = f[3];
				user.facebookID = f[4].equals("-") ? null : f[4];
				user.subscriber = f[5].equals("1");
				if (!f[6].equals("-")) {
					for (String lesson : f[6].split(",")) {
						user.lessons.add(Integer.parseInt(lesson));
					}
				}
				users.put(user.id, user);
			}
		} finally {
			reader.close();
		}
	}

	/** Serves on 127.0.0.1:port with the key pair in the PKCS12 keystore (password changeit). */
	public void start(int port, File keystore) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The ids of the lessons recorded as completed for a user. */
	public synchronized Set<Integer> lessonRecords(int userID) {
		return new TreeSet<Integer>(users.get(userID).lessons);
	}

	/** The subscribeFromInAppPurchase requests received: "userid transaction_id receipt". */
	public synchronized List<String> premiumRequests() {
		return new ArrayList<String>(premiumRequests);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, List<String>> form = parseForm(exchange.getRequestBody());
		int status = 200;
		String answer;
		synchronized (this) {
			User user = authenticated(exchange);
			if (path.equals("/mobile_login")) {
				answer = logIn(first(form, "name"), first(form, "password"));
			} else if (path.equals("/mobile_login/facebook")) {
				answer = facebookLogIn(first(form, "fb_id"), first(form, "name"));
			} else if (!path.equals("/services/userdata") && !path.equals("/services/completedLesson")
					&& !path.equals("/mobile_login/subscribeFromInAppPurchase")) {
				status = 404;
				answer = "{\"error\": \"no such service\"}";
			} else if (user == null) {
				status = 401;
				answer = "{\"error\": \"not logged in\"}";
			} else if (path.equals("/services/userdata")) {
				answer = "{\"name\": " + quote(user.name) + ", \"points\": " + user.lessons.size()
						+ ", \"lesson_records\": " + user.lessons + "}";
			} else if (path.equals("/services/completedLesson")) {
				List<String> lessons = form.get("lesson_id");
				for (String lesson : lessons == null ? new ArrayList<String>() : lessons) {
					user.lessons.add(Integer.parseInt(lesson));
				}
				answer = "{\"lesson_records\": " + user.lessons + "}";
			} else {
				premiumRequests.add(user.id + " " + first(form, "transaction_id") + " " + first(form, "receipt"));
				answer = "{\"subscriber\": " + (user.subscriber ? 1 : 0) + "}";
			}
		}
		System.out.println("lesson server: " + path + " -> " + status + " " + answer);
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String logIn(String name, String password) {
		for (User user : users.values()) {
			if (user.name.equals(name) && user.password != null && user.password.equals(password)) {
				return session(user, false);
			}
		}
		return "{\"error\": \"Username or password is incorrect\"}";
	}

	private String facebookLogIn(String facebookID, String name) {
		if (facebookID == null || facebookID.isEmpty()) {
			return "{\"error\": \"no facebook id\"}";
		}
		for (User user : users.values()) {
			if (facebookID.equals(user.facebookID)) {
				return session(user, true);
			}
		}
		User user = new User();
		user.id = users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1;
		user.name = name;
		user.email = "";
		user.facebookID = facebookID;
		users.put(user.id, user);
		return session(user, true);
	}

	/** Gives the user a new token; the answer carries the lesson records for a Facebook log-in. */
	private String session(User user, boolean withLessons) {
		user.token = UUID.randomUUID().toString();
		return "{\"mobileauthtoken\": " + quote(user.token) + ", \"userid\": " + user.id
				+ ", \"subscriber\": " + (user.subscriber ? 1 : 0)
				+ (withLessons ? ", \"lesson_records\": " + user.lessons : "") + "}";
	}

	private User authenticated(HttpExchange exchange) {
		String token = exchange.getRequestHeaders().getFirst("MOBILEAUTHTOKEN");
		String userID = exchange.getRequestHeaders().getFirst("USERID");
		for (User user : users.values()) {
			if (token != null && token.equals(user.token) && String.valueOf(user.id).equals(userID)) {
				return user;
			}
		}
		return null;
	}

	private static Map<String, List<String>> parseForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!form.containsKey(key)) {
				form.put(key, new ArrayList<String>());
			}
			form.get(key).add(value);
		}
		return form;
	}

	private static String first(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null ? null : values.get(0);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/lessonserver/users.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		new LessonServer(data).start(port, new File(System.getProperty("lessonserver.keystore", "target/lessonserver.p12")));
		System.out.println("lesson server: serving on 127.0.0.1:" + port);
	}
}
